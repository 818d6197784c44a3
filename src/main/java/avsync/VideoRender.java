/*
 * Decides, for each decoded video output buffer, whether to show it now, show it at a scheduled
 * time, or drop it, by comparing its timestamp with the audio decoder's position.
 * processOutputBuffer reads the audio clock and handles frames outside the audio range.
 * checkAvSync works out how early the frame is and applies the force-render rules, scheduleRelease
 * refines the release time through the frame timing helper, and decideBufferAction picks the
 * action using 100 ms and 500 ms thresholds. The rendered, dropped and early frame counters feed
 * later decisions, such as the drop-rate check and the forced render after recent drops.
 */
package avsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.os.SystemClock;

import com.hihonor.torrinia.torrinia.media.decoder.audio.AudioDecoder;
import app.log.Logger;

/**
 * Renders decoded video frames in sync with the audio position
 */
public class VideoRender {
    private static final String TAG = "MediaCodecVideoRender";

    /**
     * Thresholds in microseconds for earlyUs, which is the frame time minus the audio position. A
     * frame 100 ms or more ahead is scheduled, one more than 100 ms behind is dropped, and one
     * more than 500 ms behind also resets the receive queue.
     */
    private static final long TIMESTAMP_EARLY_SYNC_THRES = 100000L;

    private static final long TIMESTAMP_LATE_SYNC_THRES = -100000L;

    private static final long TIMESTAMP_VERY_LATE_SYNC_THRES = -500000L;

    /**
     * Length of the window in which a single new drop makes shouldForceRender show the next frame.
     */
    private static final long LATE_CHECK_DROP_COUNT_DURATION_US = 300000L;

    private static final long FORCE_RENDER_THRES_US = 100000L;

    /**
     * Minimum gap between calls to updateVideoLatency in maybeUpdateAudio.
     */
    private static final long TIMESTAMP_AUDIO_LATENCY_UPDATE_THRES = 300000L;

    public final VideoFrameReleaseTimeHelper renderTimer;

    /**
     * Sentinel meaning no audio position has been recorded yet; checkAvSync stores the first
     * position it sees and compares later positions with it.
     */
    public long initialPositionUs = -9223372036854775807L;

    public long droppedFrames = 0;

    public long renderedFrames = 0;

    public long earlyFrames = 0;

    public AudioDecoder audioSync;

    public VideoDecoder listener;

    public boolean running = false;

    public boolean started;

    /**
     * Presentation time of the first frame since start, used as the zero point for video pts; a
     * value of zero or less means unset.
     */
    public long firstFrameTimeUs = -1;

    public long lastCheckUs = -1;

    public long droppedFramesSnapshot = 0;

    /**
     * Time the last frame was shown, on the elapsedRealtime clock in microseconds; checkAvSync
     * compares it with now to spot long gaps.
     */
    public long lastRenderTimeUs;

    public long lastUpdateUs = 0;

    /**
     * VideoRender
     *
     * @param context context
     */
    public VideoRender(Context context) {
        renderTimer = new VideoFrameReleaseTimeHelper(context);
    }

    public static boolean isLate(long earlyUs) {
        return earlyUs < TIMESTAMP_LATE_SYNC_THRES;
    }

    public static boolean isVeryLate(long earlyUs) {
        return earlyUs < TIMESTAMP_VERY_LATE_SYNC_THRES;
    }

    public final void scheduleRelease(MediaCodec mediaCodec, int outputIndex, long presentationTimeUs,
        long earlyUs) {
        long preadjustReleaseTimeNs = System.nanoTime();
        // earlyUs is converted to nanoseconds and added to the current System.nanoTime, the clock
        // MediaCodec uses for timed releases; earlyUs 20,000 gives a target 20,000,000 ns from
        // now.
        long unadjustedFrameReleaseTimeNs = preadjustReleaseTimeNs + earlyUs * 1000;
        long adjustStart = System.nanoTime();
        long adjustedReleaseTimeNs =
            renderTimer.adjustFrameTime(presentationTimeUs, unadjustedFrameReleaseTimeNs);
        Logger.debug(TAG, "adjustReleaseTime cost time = " + (System.nanoTime() - adjustStart) / 1000 + "Us");
        // earlyUs is recomputed from the adjusted target against the same start time, so the
        // thresholds in decideBufferAction see the helper's correction.
        earlyUs = (adjustedReleaseTimeNs - preadjustReleaseTimeNs) / 1000;
        Logger.debug(TAG, "adjustedReleaseTimeNs = " + adjustedReleaseTimeNs + ",unadjustedFrameReleaseTimeNs = "
            + unadjustedFrameReleaseTimeNs + ", earlyUs = " + earlyUs);

        decideBufferAction(mediaCodec, outputIndex, presentationTimeUs, earlyUs, adjustedReleaseTimeNs);
    }

    public final void dropOutputBuffer(MediaCodec mediaCodec, int outputIndex) {
        droppedFrames++;
        Logger.debug(TAG, "render frames = " + renderedFrames + ", dropframe = " + droppedFrames
            + ", videoEarlyFrames = " + earlyFrames);
        mediaCodec.releaseOutputBuffer(outputIndex, false);
    }

    public final void markFirstFrameRendered() {
        if (!started) {
            started = true;
        }
    }

    /**
     * process output buffer
     * 
     * @param mediaCodec mediaCodec
     * @param outputIndex outputIndex
     * @param bufferPresentationTimeUs bufferPresentationTimeUs
     * @param presentationTimeUs presentationTimeUs
     */
    public void processOutputBuffer(MediaCodec mediaCodec, int outputIndex, long bufferPresentationTimeUs,
        long presentationTimeUs) {
        // When the first audio frame time is known, frames before audio starts are rendered
        // immediately. So are frames further past the audio start than the audio clock has run.
        // All other frames go through the sync check. Until play attaches the audio decoder there
        // is no audio clock, and frames the decoder gives out before then are shown at once.
        if (audioSync == null) {
            renderOutputBuffer(mediaCodec, outputIndex);
            return;
        }
        // elapsedRealtimeUs is captured here so checkAvSync can subtract the time this buffer
        // spent being checked before it is scheduled.
        long positionUs = audioSync.getPositionUs();
        long firstAudioFrameTimeUs = audioSync.getFirstTimeUs();
        long elapsedRealtimeUs = SystemClock.elapsedRealtime() * 1000;
        // The first frame after start fixes the video time base.
        if (firstFrameTimeUs <= 0) {
            firstFrameTimeUs = presentationTimeUs;
        }

        if (firstAudioFrameTimeUs > 0) {
            if (presentationTimeUs < firstAudioFrameTimeUs
                && bufferPresentationTimeUs < firstAudioFrameTimeUs) {
                Logger.error(TAG, "firstFramePresentationTimeUs < firstAudioFrameTimeUs");
                renderOutputBuffer(mediaCodec, outputIndex);
                return;
            } else if (firstAudioFrameTimeUs < presentationTimeUs
                && positionUs < presentationTimeUs - firstAudioFrameTimeUs) {
                Logger.error(TAG, "firstAudioFrameTimeUs < firstFramePresentationTimeUs");
                renderOutputBuffer(mediaCodec, outputIndex);
                return;
            }
            // Shifts the audio position by the gap between the first audio frame and this frame.
            // With first audio at 2,000,000 us, the frame at 2,100,000 us and position 300,000 us,
            // the early-render test fails because 300,000 is not below 100,000, and the position
            // becomes 200,000.
            positionUs += (firstAudioFrameTimeUs - presentationTimeUs);
        }
        checkAvSync(mediaCodec, outputIndex, positionUs, elapsedRealtimeUs, bufferPresentationTimeUs);
    }

    public final void checkAvSync(MediaCodec mediaCodec, int outputIndex, long positionUs,
        long elapsedRealtimeUs, long bufferPresentationTimeUs) {
        if (initialPositionUs == -9223372036854775807L) {
            initialPositionUs = positionUs;
        }

        // A negative clock cannot be compared, so the frame is shown instead of held.
        if (positionUs < 0 || elapsedRealtimeUs < 0) {
            Logger.error(TAG,
                "processOutputBuffer positionUs < 0 || elapsedRealtimeUs < 0 bufferPresentationTimeUs = "
                    + bufferPresentationTimeUs);
            renderOutputBuffer(mediaCodec, outputIndex);
            return;
        }

        // With the first frame at 1,000,000 us, the buffer at 1,500,000 us and position 450,000
        // us, pts is 500,000 and earlyUs is 50,000. That is under the 100 ms early threshold, so
        // decideBufferAction would show the frame at once.
        long pts = bufferPresentationTimeUs - firstFrameTimeUs;
        long earlyUs = pts - positionUs;
        long elapsedTimeUs = SystemClock.elapsedRealtime() * 1000;
        Logger.debug(TAG, "presentationTimeUs = " + pts + ", positionUs = " + positionUs + ", earlyUs = "
            + earlyUs);
        // Every frame is shown at once until one has been rendered; after that, frames may still
        // be forced by shouldForceRender.
        if (!started || shouldForceRender(earlyUs, elapsedTimeUs - lastRenderTimeUs)) {
            Logger.debug(TAG, "processOutputBuffer shouldForceRenderOutputBuffer bufferPresentationTimeUs = "
                + bufferPresentationTimeUs);
            renderOutputBuffer(mediaCodec, outputIndex);
            return;
        }

        // A position equal to the first one seen means the audio clock has not moved yet, so there
        // is nothing to sync against.
        if (positionUs == initialPositionUs) {
            // Force render first frame.
            Logger.debug(TAG, "processOutputBuffer positionUs == initialPositionUs");
            renderOutputBuffer(mediaCodec, outputIndex);
            return;
        }

        // account for the time spent since the loop started
        long elapsedSinceStartOfLoopUs = elapsedTimeUs - elapsedRealtimeUs;
        Logger.debug(TAG, "elapsedSinceStartOfLoopUs = " + elapsedSinceStartOfLoopUs + ", elapsedRealtimeNowUs = "
            + elapsedTimeUs + ", elapsedRealtimeUs = " + elapsedRealtimeUs);
        // Subtracts the time spent since processOutputBuffer read the clock, so the lateness
        // reflects now rather than that earlier moment.
        earlyUs -= elapsedSinceStartOfLoopUs;
        scheduleRelease(mediaCodec, outputIndex, bufferPresentationTimeUs, earlyUs);
    }

    public final void decideBufferAction(MediaCodec mediaCodec, int outputIndex, long bufferPresentationTimeUs,
        long earlyUs, long adjustedReleaseTimeNs) {
        // The 500 ms test must come before the 100 ms test, because any very late frame is also
        // late. Both late branches fall through to the drop at the end.
        if (shouldDropToKeyframe(earlyUs)) {
            Logger.error(TAG, "processOutputBuffer shouldDropBuffersToKeyframe earlyUs = " + earlyUs
                + ", bufferPresentationTimeUs = " + bufferPresentationTimeUs);
            // drop it if frame to keyframe, when late, lateness > with 500ms
            if (listener != null) {
                listener.resetRecvQueue();
            }
        } else if (shouldDropOutputBuffer(earlyUs)) {
            // if late, lateness > with 100ms
            if (audioSync != null) {
                // Once more than 100 frames have been shown, a drop rate above 2% triggers
                // slowDecode; for example, 200 shown and 5 dropped give 0.025.
                if (renderedFrames > 100 && droppedFrames * 1.0 / renderedFrames > 0.02f) {
                    // slow down if drop frames over the threshold
                    audioSync.slowDecode();
                    if (listener != null) {
                        listener.setRecvQueuePaused(false);
                    }
                }
            }
            Logger.error(TAG, "processOutputBuffer shouldDropOutputBuffer earlyUs = " + earlyUs
                + ", bufferPresentationTimeUs = " + bufferPresentationTimeUs);
        } else if (earlyUs < TIMESTAMP_EARLY_SYNC_THRES) {
            // early by less than 100ms: render right away
            renderOutputBuffer(mediaCodec, outputIndex);
            Logger.debug(TAG, "processOutputBuffer earlyUs renderOutputBuffer bufferPresentationTimeUs = "
                + bufferPresentationTimeUs);
            return;
        } else {
            // early by 100ms or more: release the buffer at the adjusted time
            Logger.error(TAG, "processOutputBuffer should delay showing earlyUs = " + earlyUs
                + ", bufferPresentationTimeUs = " + bufferPresentationTimeUs);
            // The frame is queued for display at the adjusted nanoTime instead of being dropped,
            // and the receive queue gets setRecvQueuePaused(true).
            renderOutputBufferAtTime(mediaCodec, outputIndex, adjustedReleaseTimeNs);
            if (audioSync != null) {
                audioSync.seek();
            }
            if (listener != null) {
                listener.setRecvQueuePaused(true);
            }
            return;
        }
        dropOutputBuffer(mediaCodec, outputIndex);
    }

    public void release() {
        renderTimer.release();
    }

    public final void renderOutputBuffer(MediaCodec mediaCodec, int outputIndex) {
        renderedFrames++;
        Logger.debug(TAG, "render frames : " + renderedFrames + ", dropframe : " + droppedFrames
            + ", videoEarlyFrames : " + earlyFrames);
        // true sends the buffer to the codec's output surface now; dropOutputBuffer passes false,
        // which returns the buffer without showing it.
        mediaCodec.releaseOutputBuffer(outputIndex, true);
        lastRenderTimeUs = SystemClock.elapsedRealtime() * 1000;
        markFirstFrameRendered();
    }

    public final boolean shouldDropToKeyframe(long earlyUs) {
        return isVeryLate(earlyUs);
    }

    public final boolean shouldDropOutputBuffer(long earlyUs) {
        return isLate(earlyUs);
    }

    public final boolean shouldForceRender(long earlyUs, long elapsedSinceLastRenderUs) {
        long nowUs = System.nanoTime() / 1000;
        // Within 300 ms of the last snapshot, any drop since that snapshot forces this frame;
        // otherwise a new window starts from the current drop count.
        if (lastCheckUs > 0 && nowUs - lastCheckUs <= LATE_CHECK_DROP_COUNT_DURATION_US) {
            if (droppedFrames - droppedFramesSnapshot >= 1) {
                return true;
            }
        } else {
            lastCheckUs = nowUs;
            droppedFramesSnapshot = droppedFrames;
        }
        // A late frame is also forced when more than 100 ms have passed since the last shown
        // frame, for example earlyUs -150,000 with a 120,000 us gap.
        return isLate(earlyUs) && elapsedSinceLastRenderUs > FORCE_RENDER_THRES_US;
    }

    /**
     * start rendering
     */
    public void start() {
        if (!running) {
            // Clearing the time base makes the next frame after a restart the new zero point.
            firstFrameTimeUs = -1;
            running = true;
            renderTimer.resume();
        }
    }

    /**
     * stop
     */
    public void stop() {
        if (running) {
            running = false;
            renderTimer.pause();
        }
    }

    /**
     * maybeUpdateAudio
     *
     * @param positionUs positionUs
     */
    public void maybeUpdateAudio(long positionUs) {
        long currentUs = System.nanoTime() / 1000;
        if (null != audioSync) {
            // Limits latency updates to one per 300 ms; calls in between are ignored.
            if (currentUs - lastUpdateUs > TIMESTAMP_AUDIO_LATENCY_UPDATE_THRES) {
                lastUpdateUs = currentUs;
                audioSync.updateVideoLatency(positionUs);
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public final void renderOutputBufferAtTime(MediaCodec mediaCodec, int outputIndex, long adjustedReleaseTimeNs) {
        // Render the frame at the given release time instead of immediately
        earlyFrames++;
        Logger.debug(TAG, "render frames = " + renderedFrames + ", dropframe = " + droppedFrames
            + ", videoEarlyFrames = " + earlyFrames);
        // This overload takes an absolute release time in System.nanoTime nanoseconds, which
        // scheduleRelease produced.
        mediaCodec.releaseOutputBuffer(outputIndex, adjustedReleaseTimeNs);
        lastRenderTimeUs = SystemClock.elapsedRealtime() * 1000;
        markFirstFrameRendered();
    }

    public void setFrameListener(VideoDecoder frameListener) {
        this.listener = frameListener;
    }

    public void setAudioSync(AudioDecoder audioSink) {
        this.audioSync = audioSink;
    }
}
