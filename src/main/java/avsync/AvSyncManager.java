/*
 * Holds the latest audio and video sync figures, each under its own lock so audio writers and
 * video writers do not block each other. Audio arrays are stored as given, and video arrays are
 * built from each pair of consecutive writeVideoData calls.
 */
package avsync;

import app.log.Logger;

/**
 * AvSyncManager
 */
public class AvSyncManager {
    private final static String TAG = "TorriNia-M-MsdpAvSyncManager";

    public final Object audioLock = new Object();
    public final Object videoLock = new Object();

    public long[] audioData;
    public long[] videoData;
    public long lastAudioPts = -1;
    public long lastVideoPts = -1;

    public long[] getAudioData() {
        synchronized (audioLock) {
            return audioData;
        }
    }

    /**
     * Only type 1 is served; any other type logs and returns null, and type 1 also returns null
     * until writeVideoData has been called twice.
     */
    public long[] getVideoData(final int type) {
        synchronized (videoLock) {
            if (type == 1) {
                return videoData;
            }
            Logger.error(TAG, "ERROR : getVideoData fail, illegal type : " + type);
            return null;
        }
    }

    public boolean writeAudioData(final int type, final long[] buffers) {
        synchronized (audioLock) {
            String errorMsg = null;
            // Only type 0 with exactly three values is kept, and it replaces the previous audio
            // array.
            if (type != 0) {
                errorMsg = "ERROR : writeAudioData fail, because of illegal type";
            } else if (buffers.length != 3) {
                errorMsg = "ERROR : writeAudioData fail, because of illegal buffers length";
            } else {
                audioData = buffers;
                return true;
            }

            Logger.error(TAG, errorMsg);
        }

        return false;
    }

    public void writeVideoData(final long decodeTime, final long pts, final long tranmissionTime,
        final int decodeSpan, final int renderSpan) {
        synchronized (videoLock) {
            // The first call only records a baseline. Each later call stores the pts step minus
            // the decodeTime step: previous (1000, 900) and now (1040, 933) give
            // (933-900)-(1040-1000) = -7. It also stores the mean of the two spans, e.g. (10+6)>>1
            // = 8.
            if (lastAudioPts != -1 && lastVideoPts != -1) {
                long diffTime = (pts - lastVideoPts) - (decodeTime - lastAudioPts);
                videoData = new long[]{decodeTime, pts, tranmissionTime, diffTime, (decodeSpan + renderSpan) >> 1};
            }
            // lastAudioPts holds the previous decodeTime, not an audio pts.
            lastAudioPts = decodeTime;
            lastVideoPts = pts;
        }
    }
}
