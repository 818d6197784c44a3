/*
 * Buffers received PES packets in one bounded blocking queue, as either an audio or a video
 * receive queue depending on isAudio. putFrame and takeFrame dispatch to the audio or video
 * variants, which use timed offer and poll so neither producer nor consumer blocks indefinitely.
 * The video path marks each packet as key frame or not, and discards the backlog when a key frame
 * arrives behind more than five queued frames. The audio path discards the backlog on the consumer
 * side once more than thirty packets are waiting. Most other RecvQueue methods only log their
 * arguments.
 */
package app.recvqueue;

import app.log.Logger;
import com.hihonor.torrinia.torrinia.media.recvqueue.PesPacket;
import perf.radar.RadarReporter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Default TorriNia recvQueue
 */
public class TorriNiaRecvQueue implements RecvQueue {
    private static final String TAG = "TorriNia-M-TorriNiaRecvQueue";
    /**
     * Shared by every timed wait here: offers wait up to 300 ms and polls up to 50 ms.
     */
    public static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    /**
     * Fixed at construction and selects the audio or video branch in putFrame and takeFrame.
     */
    public final boolean isAudio;
    /**
     * cacheSize and cacheTime are stored from the constructor but not read by this class.
     */
    public final long cacheSize;
    public final long cacheTime;
    public final LinkedBlockingQueue<PesPacket> frameQueue;

    public TorriNiaRecvQueue(boolean isAudio, int queueSize, int cacheTime) {
        Logger.info(TAG, "TorriNiaRecvQueue Constructor in");
        this.isAudio = isAudio;
        this.cacheSize = queueSize;
        this.cacheTime = cacheTime;
        // Capacity is fixed at 100 whatever queueSize is, so a put into a full queue waits up to
        // 300 ms and then fails with result 1.
        this.frameQueue = new LinkedBlockingQueue<>(100);
    }

    @Override
    public void setVideoFps(int fps) {
        Logger.info(TAG, "setVideoFps in, fps is " + fps);
    }

    @Override
    public void notifyNeedCached(boolean needCached, long size) {
        Logger.info(TAG, "notifyNeedCached in, isNeedCache is " + needCached + ", cacheSize is " + size);
    }

    @Override
    public long getCacheTimeUs(long timeUs) {
        Logger.info(TAG, "getCacheTimeUs in, timeUs is " + timeUs);
        // Always reports zero buffered time; the argument only appears in the log.
        return 0;
    }

    @Override
    public void clear() {
        Logger.info(TAG, "clear in");
        // clear, clearAudio, clearVideo and stop all empty the same single queue, and differ only
        // in their log text.
        if (frameQueue != null) {
            frameQueue.clear();
        } else {
            Logger.error(TAG, "ERROR : clear in, VideoFrameBuffer is null");
        }
    }

    @Override
    public void updateAvgVideoDecoderTime(long timeUs) {
        Logger.info(TAG, "updateAvgVideoDecoderTime in, timeUs is " + timeUs);
    }

    @Override
    public int putFrame(PesPacket packet) {
        // Returns 0 on success and a non-zero code otherwise; see putAudioFrame and putVideoFrame
        // for the exact values.
        return isAudio ? putAudioFrame(packet) : putVideoFrame(packet);
    }

    @Override
    public void seekToKeyFrame() {
        Logger.info(TAG, "seekToKeyFrame in");
    }

    @Override
    public void enableReceiverSpeed(boolean enable) {
        Logger.info(TAG, "enableReceiverSpeed in, isEnable is " + enable);
    }

    @Override
    public void notifyNeedCache(boolean enable) {
        Logger.info(TAG, "notifyNeedCached in, isNeedCache is " + enable);
    }

    @Override
    public PesPacket takeFrame() {
        // May return null when nothing arrives within the 50 ms wait or the wait is interrupted,
        // so callers must check for null.
        return isAudio ? takeAudioFrame() : takeVideoFrame();
    }

    @Override
    public void addCallback(RecvQueue recvQueue) {
        Logger.info(TAG, "addCallback in, RecvQueue is " + recvQueue);
    }

    public final void clearAudio() {
        Logger.info(TAG, "clearAudio in");
        if (frameQueue != null) {
            frameQueue.clear();
        } else {
            Logger.error(TAG, "ERROR : clearAudio in, AudioFrameBuffer is null");
        }
    }

    public final void clearVideo() {
        Logger.info(TAG, "clearVideo in");
        if (frameQueue != null) {
            frameQueue.clear();
        } else {
            Logger.error(TAG, "ERROR : clearVideo in, VideoFrameBuffer is null");
        }
    }

    /**
     * Checks the NAL unit header byte for H.264 or H.265 key frame types.
     */
    public final boolean isKeyFrame(final byte headerByte) {
        // Two readings of the same byte are tried. Example: 0x65 gives naluType 0x65 & 0x0F = 5
        // and hevcNaluType (0x64 >> 1) = 0x32, so the naluType test matches and the result is
        // true.
        final int naluType = headerByte & 0x0F;
        final int hevcNaluType = (headerByte & 0x7E) >> 1;
        // If either reading equals 1 the result is false before the key frame list is checked; for
        // example 0x41 gives naluType 1 and returns false.
        if (naluType != 0x01 && hevcNaluType != 0x01) {
            if (naluType == 0x05 || naluType == 0x07 || hevcNaluType == 0x10 || hevcNaluType == 0x11 ||
                    hevcNaluType == 0x12 || hevcNaluType == 0x13 || hevcNaluType == 0x14 || hevcNaluType == 0x15 ||
                    hevcNaluType == 0x20 || hevcNaluType == 0x21 || hevcNaluType == 0x22) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int putAudioFrame(PesPacket pesPacket) {
        int result = 0;
        String msg = "";

        if (frameQueue != null) {
            try {
                // Waits up to 300 ms for space; on timeout the packet is not queued and the caller
                // gets 1.
                if (frameQueue.offer(pesPacket, 300, timeUnit)) {
                    Logger.debug(TAG, "putAudioFrame done, timestamp = " + pesPacket.getTimestampUs() + ", size = "
                            + pesPacket.getData().length + ", net delayUs = " + pesPacket.getNetworkDelayUs()
                            + ", decrypt timeUs = " + pesPacket.getAckTimeUs()
                            + ", RecvQueueSize = " + frameQueue.size());
                } else {
                    msg = "ERROR : putAudioFrame offer timed out, frame dropped";
                    result = 1;
                }
            } catch (final InterruptedException exp) {
                msg = "ERROR : putAudioFrame InterruptedException : " + exp.toString();
                // Returns 1 when the offer is interrupted or times out or the queue is missing,
                // and 0 otherwise.
                result = 1;
            }
        } else {
            msg = "ERROR : AudioFrameBuffer == null";
            result = 1;
        }

        if (!msg.isEmpty()) {
            Logger.error(TAG, msg);
        }

        return result;
    }

    public final int putVideoFrame(PesPacket pesPacket) {
        int result = 0;
        String msg = "";
        int remainSize = 0;

        if (frameQueue == null) {
            msg = "ERROR : mVideoFrameBuffer == null";
            result = 1;
        } else {
            // Packets with null data or four bytes or fewer are rejected with result 1 and never
            // queued.
            final byte[] data = pesPacket.getData();
            if (data != null && data.length > 4) {
                // The byte at index 4 is the one classified; the flag is also stored on the packet
                // before queuing.
                final boolean keyFrame = isKeyFrame(data[4]);

                //Drop buffered frame when key frame received
                if (keyFrame) {
                    remainSize = frameQueue.size();
                    Logger.info(TAG, "recv Key Frame, current RecvQueueSize is : " + remainSize);
                    // A key frame arriving behind more than five queued frames drops them all, so
                    // the decoder restarts from this key frame; with five or fewer the backlog is
                    // kept.
                    if (remainSize > 5) {
                        Logger.info(TAG, "dropFrame, now RecvQueueSize is : " + remainSize);
                        // Reports how many frames are about to be discarded, before the queue is
                        // emptied.
                        RadarReporter.sendReport(remainSize);
                        //Clear buffered frame
                        clearVideo();
                    }
                }
                try {
                    pesPacket.setKeyFrame(keyFrame);
                    if (frameQueue.offer(pesPacket, 300, timeUnit)) {
                        Logger.debug(TAG, "putVideoFrame done, timestamp = " + pesPacket.getTimestampUs() + ", size = "
                                + pesPacket.getData().length + ", net delayUs = " + pesPacket.getNetworkDelayUs()
                                + ", decrypt timeUs = " + pesPacket.getAckTimeUs()
                                + ", MediaCodecBufferInfoFlag = " + pesPacket.getFlags()
                                + ", RecvQueueSize = " + frameQueue.size());
                    } else {
                        msg = "ERROR : putVideoFrame offer timed out, frame dropped";
                        result = 1;
                    }
                } catch (final InterruptedException exp) {
                    msg = "ERROR : putVideoFrame InterruptedException : " + exp.toString();
                    result = 1;
                }
            } else {
                msg = "ERROR : putVideoFrame with illegal byte array";
                result = 1;
            }
        }

        if (!msg.isEmpty()) {
            Logger.error(TAG, msg);
        }

        // Returns the number of dropped frames, 0 if none were dropped
        return result > 0 ? result : (remainSize > 5 ? remainSize : 0);
    }

    public final PesPacket takeAudioFrame() {
        PesPacket audioPesPacket = null;
        final long TAKE_WAIT_TIME = 50;
        String msg = "";

        if (frameQueue != null) {
            // More than thirty waiting audio packets are all discarded, so the poll below then
            // waits for a fresh packet rather than playing stale audio.
            if (frameQueue.size() > 30) {
                clearAudio();
            }

            try {
                Logger.debug(TAG, "takeAudioFrame in, RecvQueueSize is " + frameQueue.size());
                // Returns null when the queue stays empty for 50 ms or the wait is interrupted.
                audioPesPacket = frameQueue.poll(TAKE_WAIT_TIME, timeUnit);
            } catch (final InterruptedException exp) {
                msg = "ERROR : AudioFrameBuffer InterruptedException : " + exp.toString();
            }
        } else {
            msg = "ERROR : AudioFrameBuffer == null";
        }

        if (!msg.isEmpty()) {
            Logger.error(TAG, msg);
        }

        return audioPesPacket;
    }

    public final PesPacket takeVideoFrame() {
        PesPacket videoPesPacket = null;
        final long TAKE_WAIT_TIME = 50;
        String msg = "";

        if (frameQueue != null) {
            try {
                Logger.debug(TAG, "takeVideoFrame in, RecvQueueSize is " + frameQueue.size());
                // Unlike the audio path, video never drops on take; backlog is only trimmed in
                // putVideoFrame.
                videoPesPacket = frameQueue.poll(TAKE_WAIT_TIME, timeUnit);
            } catch (final InterruptedException exp) {
                msg = "ERROR : takeVideoFrame InterruptedException : " + exp.toString();
            }
        } else {
            msg = "ERROR : VideoFrameBuffer == null";
        }

        if (!msg.isEmpty()) {
            Logger.error(TAG, msg);
        }

        return videoPesPacket;
    }

    @Override
    public void stop() {
        Logger.info(TAG, "stop in");
        if (frameQueue != null) {
            frameQueue.clear();
        } else {
            Logger.error(TAG, "ERROR : stop in, VideoFrameBuffer is null");
        }
    }
}
