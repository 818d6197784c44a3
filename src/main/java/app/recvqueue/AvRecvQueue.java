/*
 * Buffers received audio or video PES packets between a producer that calls putFrame and a
 * consumer that calls takeFrame, with one instance per media type linked to its peer through
 * callback. Puts record arrival timing, may throttle early video, drop the backlog at a video key
 * frame and wake waiting takers. Takes return EMPTY_PACKET while caching or empty, and otherwise
 * pop the head and may sleep to pace output. Queue state is guarded by lock, and the
 * unsynchronized helpers expect the caller to hold it. The 1 and 2 bits of a packet's stream id
 * carry marks between the two queues and downstream.
 */
package app.recvqueue;

import android.annotation.SuppressLint;

import app.log.Logger;

import com.hihonor.torrinia.torrinia.media.recvqueue.PesPacket;

import java.util.ArrayList;

/**
 * Receive queue of audio/video packets.
 */
public class AvRecvQueue implements RecvQueue {
    private static final String TAG = "TorriNia-M-AvRecvQueue";

    /**
     * Packets in arrival order; index 0 is the next one taken. Guarded by lock.
     */
    public final ArrayList<PesPacket> packets;
    /**
     * Monitor for the queue: puts call notifyAll after adding, and takers wait on it for up to
     * SLEEP_TIME ms.
     */
    public final Object lock;
    /**
     * Audio samples per second; getCacheTimeUs counts each audio packet as 1024 samples against
     * this rate.
     */
    public final long sampleRate;
    public final boolean isAudio;

    // max cache time of packets
    public long cacheLimitUs;

    // whether need to cache packets, such as enter into cache mode
    public boolean needCaching;

    // cache time to reach before caching ends
    public long cachingThresholdUs;

    // total duration dropped by seekToKeyFrame
    public long latencyUs;

    // the peer queue
    public RecvQueue callback;
    /**
     * Milliseconds an empty or caching taker waits on lock before returning EMPTY_PACKET.
     */
    private static final long SLEEP_TIME = 500;
    /**
     * Arrival clock and capture timestamp of the previous packet, used to measure arrival jitter;
     * the video queue reuses them for its own packets in putVideoFrame.
     */
    public long lastAudioArrivalUs = 0;
    public long lastAudioTimestamp = 0;
    private static final long CACHE_TIME_HIGH = 1000 * 1000;

    // Warning cache time
    private static final long CACHE_TIME_WARNING = 150 * 1000;
    /**
     * One second in microseconds; the timing fields here are microseconds from
     * System.nanoTime()/1000.
     */
    private static final long SECOND = 1000 * 1000;
    private static final long MIN_WAIT_US = 30 * 1000;
    private static final long NET_DELAY_WARNING_US = 50 * 1000;
    /**
     * About 66_666 us; if frames are spaced further apart than this, checkLongVideoGap ignores a
     * stall.
     */
    private static final long DURATION_15FPS_US = SECOND / 15;
    private static final long LONG_GAP_MS = 120;
    /**
     * Scaled in checkLongVideoGap to a 300 s spacing between threshold resets and to a 400 ms
     * threshold step.
     */
    private static final long UNSTABLE_WAIT_MS = 1000;

    // Caching mode flag
    public boolean active;

    /**
     * Shared sentinel returned instead of null when no packet is ready; its timestamp is -1.
     */
    public static final PesPacket EMPTY_PACKET = new PesPacket(null, -1L);
    public long frameRate;
    /**
     * Upper bound on the average video arrival interval that still allows speedEnabled, i.e. the
     * frame interval at 110% of frameRate.
     */
    public long frameIntervalLimitUs;
    public boolean speedEnabled;

    /**
     * Start of the current one-second measuring window and the number of video packets received
     * since then.
     */
    public long lastVideoArrivalUs = 0;
    public long avgVideoDecoderTimeUs;
    public long videoFrameCount = 0;
    private static final long LOCAL_FRAME_INTERVAL_PERCENT = 110; // 110% of sample frame-interval
    private static final long SYNC_AUDIO_THRESHOLD_US = 30 * 1000; // 30ms

    /**
     * Clock time of the last threshold reset in checkLongVideoGap.
     */
    public long lastUnstableUs = 0;
    /**
     * Clock time the last pacing wait ended; waitFor sleeps only for what remains of waitUs since
     * this moment.
     */
    public long lastWaitEndUs = 0;
    /**
     * Timestamp distance between the two latest video packets put.
     */
    public long videoIntervalUs;
    public long lastVideoTimestamp = 0;
    /**
     * Timestamp of the last video packet taken, or of the tail dropped by clear; pacing of the
     * next take is measured from it.
     */
    public long lastPacketTimestamp = 0;
    public boolean lastAudioSilent = false;
    public boolean cachingStartPending = false; // mark the queue head with flag 2 when caching starts
    /**
     * Set by clear; while set, takeVideoFrame paces at one nominal frame interval instead of the
     * timestamp distance.
     */
    public boolean pendingReset = false;

    /**
     * The constructor for the AvRecvQueue.
     *
     * @param isAudio  is audio
     * @param videoFps video frame rate
     * @param audioFps audio sample rate
     */
    public AvRecvQueue(boolean isAudio, int videoFps, int audioFps) {
        Logger.info(TAG, "AvRecvQueue Constructor in");
        this.lock = new Object();
        this.isAudio = isAudio;
        this.speedEnabled = false;
        this.frameRate = videoFps;
        this.sampleRate = audioFps;
        if (this.frameRate > 0) {
            // Example: 30 fps gives SECOND / 33 = 30303 us. With frameRate 0 or less the limit
            // stays 0, so speedEnabled can never turn on.
            this.frameIntervalLimitUs =
                (long) (SECOND / (this.frameRate * (double) LOCAL_FRAME_INTERVAL_PERCENT / 100));
        }
        this.needCaching = false;
        this.latencyUs = 0;
        this.packets = new ArrayList<PesPacket>(200);
        this.active = false;

        if (this.active) {
            this.cacheLimitUs = isAudio ? (2 * CACHE_TIME_HIGH) : (2 * CACHE_TIME_HIGH + 1);
        } else {
            // active was just set false, so audio starts at 4 × 150 ms = 600 ms and video at 150
            // ms.
            this.cacheLimitUs =
                isAudio ? (4 * CACHE_TIME_WARNING) : CACHE_TIME_WARNING;
        }
    }

    /**
     * The method for set videoFramRate for packets in queue.
     *
     * @param fps the frame per second for video.
     */
    @Override
    public void setVideoFps(int fps) {
        this.frameRate = fps;
        // For fps of 0 or less, frameRate is still updated but the interval limit keeps its old
        // value.
        if (this.frameRate > 0) {
            this.frameIntervalLimitUs =
                (long) (SECOND / (this.frameRate * (double) LOCAL_FRAME_INTERVAL_PERCENT / 100));
        }
    }

    @Override
    public void notifyNeedCached(boolean active, long cachingTime) {
        synchronized (this.lock) {
            this.active = active;
            // Active mode raises the limits to 2 s for audio and 2 s plus 1 us for video; inactive
            // mode restores 600 ms and 150 ms.
            this.cacheLimitUs = active ? isAudio ? (2 * CACHE_TIME_HIGH) : (
                2 * CACHE_TIME_HIGH + 1) : isAudio ? (4 * CACHE_TIME_WARNING)
                : CACHE_TIME_WARNING;
            // Caching state and threshold change only on a real transition, so a repeated call
            // with the same flag keeps cachingThresholdUs as checkLongVideoGap adjusted it.
            if (needCaching != active) {
                cachingStartPending = active;
                needCaching = active;
                cachingThresholdUs = cachingTime;
            }
        }
    }

    /**
     * get how far a timestamp is ahead of the queue head, in microseconds
     *
     * @param start timestamp in us
     */
    @Override
    public long getCacheTimeUs(long start) {
        synchronized (lock) {
            if (!packets.isEmpty()) {
                PesPacket head = packets.get(0);
                // Example: head at 1_000_000 and start 1_040_000 gives 40_000; a start at or
                // before the head, or an empty queue, gives 0. The peer uses this to learn how far
                // its packet runs ahead.
                return start > head.getTimestampUs() ? start - head.getTimestampUs() : 0;
            }
            return 0;
        }
    }

    /**
     * The method simply clears packet buffer.
     */
    @Override
    public void clear() {
        synchronized (lock) {
            Logger.info(TAG, "clear in");
            if (!packets.isEmpty()) {
                // The tail timestamp is kept so the first packet taken after the flush is paced
                // relative to the dropped data.
                PesPacket pesPkt = packets.get(packets.size() - 1);
                lastPacketTimestamp = pesPkt.getTimestampUs();
                packets.clear();
            }
            // Resetting the arrival pair makes the next put start a fresh jitter measurement.
            lastAudioTimestamp = 0;
            lastAudioArrivalUs = 0;
            pendingReset = true;
        }
    }

    /**
     * update avgvideo decoder time .
     *
     * @param avgVideoDecoderTimeUs video decoder time
     */
    @Override
    public void updateAvgVideoDecoderTime(long avgVideoDecoderTimeUs) {
        synchronized (lock) {
            this.avgVideoDecoderTimeUs = avgVideoDecoderTimeUs;
        }
    }

    @Override
    public int putFrame(PesPacket packet) {
        return isAudio ? putAudioPacket(packet) : putVideoPacket(packet);
    }

    /**
     * Drops backlog up to a resync point and adds the skipped media time to latencyUs. Video keeps
     * everything from the first key frame after the head; audio discards every packet. The video
     * queue calls this on its peer when it drops frames, and takeAudioFrame calls it on overflow.
     */
    @Override
    @SuppressLint("ObsoleteSdkInt")
    public void seekToKeyFrame() {
        synchronized (lock) {
            if (!packets.isEmpty()) {
                int pendingFlushSize = packets.size();
                if (!isAudio) {
                    int keyFrameIndex = 0;
                    long headPts = -1;
                    long lastKeyFramePts = -1;
                    // Index 0 is skipped so a key frame already at the head does not count; with
                    // no later key frame nothing is removed.
                    for (int i = 0; i < pendingFlushSize; i++) {
                        PesPacket packet = packets.get(i);
                        byte[] data = packet.getData();
                        if (headPts < 0) {
                            headPts = packet.getTimestampUs();
                        }
                        if (i > 0 && data != null && isKeyFrame(data[4])) {
                            keyFrameIndex = i;
                            lastKeyFramePts = packet.getTimestampUs();
                            break;
                        }
                    }
                    if (keyFrameIndex > 0) {
                        // Example: head pts 2_000_000 and key frame pts 2_400_000 add 400_000 us;
                        // a non-positive pts adds nothing.
                        if (headPts > 0 && lastKeyFramePts > 0) {
                            latencyUs += lastKeyFramePts - headPts;
                        }
                        for (int i = 0; i < keyFrameIndex; i++) {
                            packets.remove(0);
                        }

                        PesPacket newHead = packets.get(0);
                        // The 1 bit marks the new head as a restart point, which takeVideoFrame
                        // reads to skip timestamp pacing.
                        newHead.setStreamId(newHead.getStreamId() | 1);
                        Logger.debug(TAG, "seekToKeyFrame keyFrameIndex =" + keyFrameIndex);
                    }
                } else {
                    packets.clear();
                    // Example: 5 packets at 48000 Hz add 5 × 1024 × 1_000_000 / 48000 = 106_666
                    // us.
                    latencyUs += pendingFlushSize * 1024L * SECOND / sampleRate;
                }
                Logger.debug(TAG,
                    "seekToKeyFrame " + (isAudio ? "Audio" : "video") + " latencyUs = " + latencyUs);
            }
        }
    }

    @Override
    public void enableReceiverSpeed(boolean enable) {
        synchronized (lock) {
            Logger.debug(TAG, "enableReceiverSpeed " + enable);
            this.speedEnabled = enable;
        }
    }

    @Override
    public void notifyNeedCache(boolean bNeed) {
        synchronized (lock) {
            Logger.info(TAG, "IsNeedCaching = " + bNeed);
            // Sets both flags with no transition check; the video queue calls this on its audio
            // peer, and isCaching then marks the audio head with the 2 bit once.
            this.needCaching = bNeed;
            this.cachingStartPending = bNeed;
        }
    }

    @Override
    public PesPacket takeFrame() {
        return isAudio ? takeAudioFrame() : takeVideoFrame();
    }

    @Override
    public void addCallback(RecvQueue queue) {
        // Links the peer queue: the video side drives the peer's caching and seeks through it, and
        // the audio side reads the peer's head timing.
        callback = queue;
    }

    // Tracks arrival time of packets against their timestamps
    public final void putAudioFrame(long networkDelay, long timeStamp) {
        // Logs the current time minus the first argument, which putAudioPacket passes as the
        // packet's send time.
        Logger.debug(TAG, "putAudioFrame recv delayUs = " + (System.nanoTime() / 1000 - networkDelay));

        long diff;
        if (lastAudioArrivalUs > 0 && lastAudioTimestamp > 0) {
            // Jitter is arrival spacing minus capture spacing. Example: packets 21_333 us apart in
            // capture time that arrive 30_000 us apart give 8_667; the value is only logged.
            diff = System.nanoTime() / 1000 - lastAudioArrivalUs - (timeStamp - lastAudioTimestamp);
            lastAudioTimestamp = timeStamp;
            lastAudioArrivalUs = System.nanoTime() / 1000;
            Logger.debug(TAG, "putAudioFrame diff = " + diff + " Us");
        } else {
            lastAudioTimestamp = timeStamp;
            lastAudioArrivalUs = System.nanoTime() / 1000;
        }
    }

    // Tracks arrival time of packets and slows down video frames that arrive early
    public final void putVideoFrame(long networkDelay, long timeStamp) throws InterruptedException {
        long diff;
        Logger.debug(TAG, "putVideoFrame recv delayUs = " + (System.nanoTime() / 1000 - networkDelay));
        // The first packet opens the one-second measuring window.
        if (lastVideoArrivalUs <= 0) {
            lastVideoArrivalUs = System.nanoTime() / 1000;
            ++videoFrameCount;
        } else {
            ++videoFrameCount;
            diff = System.nanoTime() / 1000 - lastVideoArrivalUs;
            
            // 每1秒钟评估一次，看看是不是需要进入加速状态
            if (diff >= SECOND) {
                // Average arrival interval over the window. Example: 31 frames in 1_020_000 us
                // give 32_903 us, above the 30303 us limit at 30 fps, so speed turns off.
                diff = diff / videoFrameCount;
                Logger.debug(TAG, "putVideoFrame perFrameUs = " + diff + ", avgVideoDecoderTimeUs = "
                    + avgVideoDecoderTimeUs);

                // Speed needs frames arriving at no more than the 110% interval and a known
                // average decode time of at most 30 ms.
                speedEnabled = diff <= frameIntervalLimitUs && avgVideoDecoderTimeUs <= 30 * 1000
                    && avgVideoDecoderTimeUs > 0;

                lastVideoArrivalUs = System.nanoTime() / 1000;
                videoFrameCount = 0;
            } 
        }

        if (lastAudioArrivalUs > 0 && lastAudioTimestamp > 0) {
            diff = System.nanoTime() / 1000 - lastAudioArrivalUs - (timeStamp - lastAudioTimestamp);
            lastAudioTimestamp = timeStamp;
            lastAudioArrivalUs = System.nanoTime() / 1000;

            // A negative diff means this frame arrived sooner than its capture spacing; outside
            // active mode and with speed on, the producer sleeps the gap rounded up, capped at 30
            // ms. Example: diff -12_500 sleeps 13 ms. This runs under lock, so takers wait
            // meanwhile.
            if (!active && speedEnabled && diff < 0) {
                Logger.debug(TAG, "putVideoFrame diff = " + diff + " Us");
                long sleepTime = (-diff) / 1000L + 1; // ms
                Thread.sleep(sleepTime > SYNC_AUDIO_THRESHOLD_US / 1000 ?
                    SYNC_AUDIO_THRESHOLD_US / 1000 : sleepTime);
            }
        } else {
            lastAudioTimestamp = timeStamp;
            lastAudioArrivalUs = System.nanoTime() / 1000;
        }
    }

    /**
     * Caller must hold lock. Caching is reported only in active mode while needCaching is set and
     * no queued packet has the 1 bit; the first such result after caching starts marks the head
     * with the 2 bit and clears cachingStartPending.
     */
    public final boolean isCaching() {
        if (!active) {
            return false;
        }
        if (needCaching && !hasSilentAudio()) {
            if (cachingStartPending && !packets.isEmpty()) {
                cachingStartPending = false;
                PesPacket pkt = packets.get(0);
                pkt.setStreamId(pkt.getStreamId() | 2);
                Logger.error(TAG, "audio set flag AUDIO_CACHING_START_FLAG");
            }
            return true;
        }
        return false;
    }

    /**
     * Headroom below cacheLimitUs. Example: limit 2_000_000 with 500_000 queued gives 1_500_000;
     * the result is 0 when full or when sampleRate is 0.
     */
    public final long getCachingDeficitUs() {
        long current = getCacheTimeUs();
        return (current < cacheLimitUs && sampleRate > 0) ? cacheLimitUs - current : 0;
    }

    /**
     * Estimates the queued duration from the packet count, not from timestamps. Example: 10 audio
     * packets at 48000 Hz give 213_333 us, and 10 video packets at 30 fps give 333_333 us. Caller
     * must hold lock.
     */
    public final long getCacheTimeUs() {
        if (!packets.isEmpty()) {
            int len = packets.size();
            return isAudio ? (len * 1024L * SECOND) / sampleRate : (
                len * SECOND) / frameRate;
        } else {
            return 0;
        }
    }

    /**
     * True if any queued packet carries the 1 bit, which the audio path treats as silent;
     * isCaching then reports no caching.
     */
    public final boolean hasSilentAudio() {
        for (PesPacket pesPkt : packets) {
            if ((pesPkt.getStreamId() & 1) != 0) {
                Logger.debug(TAG, "have audio silent");
                return true;
            }
        }
        return false;
    }

    // only support for h264 and h265
    public final boolean isKeyFrame(byte data) {
        // Splits the byte at index 4 into two fields, the low four bits and bits 1 to 6. A value
        // of 1 in either field rejects the byte first; then the listed values in either field
        // count as a key frame.
        int nIdc =  (data & 0x0F);
        int nType =  (data & 0x7E) >> 1;
        if (nIdc == 1 || nType == 1) {
            return false;
        }

        if (nIdc == 5 || nIdc == 7) {
            return true;
        }

        if ((nType == 16 || nType == 17 || nType == 18
            || nType == 19 || nType == 20 || nType == 21)
            || (nType == 32 || nType == 33 || nType == 34)) {
            return true;
        }
        return false;
    }

    /**
     * Runs after an empty wait. In active mode, if the wait took over 120 ms, a packet arrived
     * meanwhile and frames are at most about 66 ms apart, it turns caching on and raises
     * cachingThresholdUs by 400 ms up to 1 s. At most once per 300 s it first resets the threshold
     * to 150_001. Example: a reset then a step gives 550_001, the next call 950_001, then the cap
     * of 1_000_000.
     */
    public final void checkLongVideoGap(long loopStartUs, long timeUs) {
        if (!active) {
            return;
        }
        if (timeUs - loopStartUs > LONG_GAP_MS * 1000) {
            if (packets.isEmpty() || videoIntervalUs > DURATION_15FPS_US) {
                Logger.error(TAG, "ignore : long time none video");
                return;
            }
            if (timeUs - lastUnstableUs > UNSTABLE_WAIT_MS * 1000 * 300) {
                lastUnstableUs = timeUs;
                cachingThresholdUs = CACHE_TIME_WARNING + 1;
                Logger.error(TAG, "UnSable interval timeUs > " + UNSTABLE_WAIT_MS * 1000 * 300);
            }

            needCaching = true;
            if (cachingThresholdUs < SECOND) {
                cachingThresholdUs += (UNSTABLE_WAIT_MS * 1000) * 4 / 10;
            }
            if (cachingThresholdUs > SECOND) {
                cachingThresholdUs = SECOND;
            }
            Logger.error(TAG, "mIsNeedCaching true");
        }
    }

    /**
     * Sleeps only for the part of waitUs not yet elapsed since lastWaitEndUs, in whole ms plus
     * one. Example: waitUs 40_000 with 10_000 elapsed sleeps 31 ms. It is called without holding
     * lock; an interrupt ends the wait and leaves lastWaitEndUs unchanged.
     */
    public final void waitFor(long waitUs) {
        try {
            Logger.debug(TAG, (isAudio ? "audio" : "video") + " waiting start waitTimeUs = " + waitUs);
            long time = System.nanoTime() / 1000;
            if (time - lastWaitEndUs >= waitUs) {
                lastWaitEndUs = time;
            } else {
                Thread.sleep((waitUs - (time - lastWaitEndUs)) / 1000 + 1);
                lastWaitEndUs = System.nanoTime() / 1000;
            }
            Logger.debug(TAG, (isAudio ? "audio" : "video") + " waiting end");
        } catch (InterruptedException e) {
            Logger.debug(TAG, (isAudio ? "audio" : "video") + " waiting end");
        }
    }

    /**
     * The method simply clears packet buffer.
     */
    @Override
    public void stop() {
        synchronized (lock) {
            Logger.info(TAG, "stop in");
            packets.clear();
        }
    }

    // Simple judge cache time method
    public final boolean handleCaching() {
        // Caller must hold lock, since this waits on it. Below cachingThresholdUs it tells the
        // audio peer to cache and waits up to 500 ms, returning true so the taker yields
        // EMPTY_PACKET; once the threshold is reached it ends caching on both queues.
        if (!active) {
            return false;
        }

        if (needCaching) {
            if (getCacheTimeUs() < cachingThresholdUs) {
                try {
                    if (!isAudio && callback != null) {
                        callback.notifyNeedCache(true);
                    }
                    lock.wait(SLEEP_TIME);
                } catch (InterruptedException e) {
                    // still caching
                }
                return true;
            }

            Logger.error(TAG, "mIsNeedCaching false");
            needCaching = false;
            if (!isAudio && callback != null) {
                callback.notifyNeedCache(false);
            }
        }
        return false;
    }

    public final int putAudioPacket(PesPacket packet) {
        long delayUs = packet.getNetworkDelayUs();
        // A delay over 50 ms is only logged; the packet is still queued.
        if (delayUs > NET_DELAY_WARNING_US) {
            Logger.error(TAG, "putAudioFrame net delayUs = " + delayUs);
        }

        synchronized (lock) {
            putAudioFrame(packet.getSendTimeUs(), packet.getCaptureTimeUs());

            // After a packet with the 1 bit, the next packet without it is discarded rather than
            // queued, and the flag resets so the packets after it are kept.
            if (lastAudioSilent && ((packet.getStreamId() & 1) == 0)) {
                Logger.debug(TAG, "ignore silent audio frame");
                lastAudioSilent = false;
            } else {
                lastAudioSilent = (packet.getStreamId() & 1) != 0;
                packets.add(packet);
                Logger.debug(TAG,
                    "putAudioFrame done, timestamp = " + packet.getTimestampUs() + ", size = "
                        + packet.getData().length + ", net delayUs = " + delayUs
                        + ", decrypt timeUs = " + packet.getAckTimeUs() + ", RecvQueueSize = "
                        + packets.size() + ", CacheTimeUs = " + getCacheTimeUs());
                // Wakes takers blocked on lock, including one waiting in handleCaching.
                lock.notifyAll();
            }
        }
        return 0;
    }

    /**
     * Returns 1 for a payload of 4 bytes or fewer or on interrupt. Otherwise it returns the queue
     * size before insertion when this is a key frame and the cache then exceeds 150 ms, and 0 in
     * every other case.
     */
    public final int putVideoPacket(PesPacket packet) {
        long delayUs = packet.getNetworkDelayUs();
        if (delayUs > NET_DELAY_WARNING_US) {
            Logger.warn(TAG, "putVideoFrame net delayUs = " + delayUs);
        }
        int keyFrameQueueSize = 0;

        synchronized (lock) {
            byte[] data = packet.getData();
            // isKeyFrame reads index 4, so payloads of 4 bytes or fewer are rejected.
            if (data == null || data.length <= 4) {
                Logger.error(TAG, "ERROR : putVideoFrame with illegal byte array");
                return 1;
            }
            boolean isKeyFrame = isKeyFrame(data[4]);
            // on a key frame, drop the queue if it holds more than cacheLimitUs
            if (isKeyFrame) {
                int len = packets.size();
                keyFrameQueueSize = len;
                long cacheTime = getCacheTimeUs();
                Logger.info(TAG, "put in Key Frame, current RecvQueueSize is : "
                    + len + ", CacheTimeUs is : " + cacheTime);
                // A backlog over cacheLimitUs at a key frame is dropped: clear keeps the last
                // timestamp, this key frame gets the 1 bit as a restart point, and the peer is
                // told to seek as well.
                if (cacheTime > cacheLimitUs) {
                    Logger.debug(TAG, "dropFrame, current RecvQueueSize is : "
                        + len + ", CacheTimeUs is : " + cacheTime);
                    clear();
                    packet.setStreamId(packet.getStreamId() | 1);
                    if (callback != null) {
                        callback.seekToKeyFrame();
                    }
                }
            }
            // checkLongVideoGap reads this interval to decide whether a stall matters.
            videoIntervalUs = packet.getTimestampUs() - lastVideoTimestamp;
            lastVideoTimestamp = packet.getTimestampUs();
            try {
                // This may sleep under lock, and the packet is queued only after it returns, so an
                // interrupt leaves the packet out.
                putVideoFrame(packet.getSendTimeUs(), packet.getCaptureTimeUs());
                packet.setKeyFrame(isKeyFrame);
                packets.add(packet);
                long tmpCacheTime = getCacheTimeUs();
                Logger.debug(TAG,
                    "putVideoFrame done, timestamp = " + packet.getTimestampUs() + ", size = "
                        + packet.getData().length + ", net delayUs = " + delayUs
                        + ", decrypt timeUs = " + packet.getAckTimeUs()
                        + ", MediaCodecBufferInfoFlag = " + packet.getFlags() + ", RecvQueueSize = "
                        + packets.size() + ", CacheTimeUs = " + tmpCacheTime);
                lock.notifyAll();
                if (tmpCacheTime > CACHE_TIME_WARNING) {
                    return keyFrameQueueSize;
                }
                return 0;
            } catch (InterruptedException e) {
                Logger.error(TAG, "ERROR : putVideoFrame InterruptedException : " + e.toString());
                lock.notifyAll();
                return 1;
            }
        }
    }

    public final PesPacket takeAudioFrame() {
        long waitTimeUs = 0;
        PesPacket packet;
        long bufferDuration = 0;
        synchronized (lock) {
            // Caching audio returns EMPTY_PACKET at once, without the wait used in the empty case
            // below.
            if (isCaching()) {
                return EMPTY_PACKET;
            }
            if (packets.isEmpty()) {
                try {
                    lock.wait(SLEEP_TIME);
                } catch (InterruptedException e) {
                    Logger.error(TAG, "ERROR : AudioFrameBuffer InterruptedException : " + e.toString());
                }
                return EMPTY_PACKET;
            }

            long cacheTimeUs = getCacheTimeUs();

            // too much cached: flush the queue
            if (cacheTimeUs > cacheLimitUs) {
                // For audio, seekToKeyFrame empties the whole queue and counts the dropped time in
                // latencyUs.
                seekToKeyFrame();
                return EMPTY_PACKET;
            }
    
            Logger.debug(TAG, "takeAudioFrame in, RecvQueueSize is " + packets.size()
                + ", CacheTimeUs is " + cacheTimeUs);
            packet = packets.remove(0);
            // Headroom is read under this queue's lock; the peer's head is queried after releasing
            // it, so the two locks are not held together here.
            if (callback != null && active) {
                bufferDuration = getCachingDeficitUs();
            }
        }
        // wait while this packet is ahead of the peer queue's head
        if (callback != null && active) {
            waitTimeUs = callback.getCacheTimeUs(packet.getTimestampUs());
        }
        // Waits only if the packet is more than 30 ms ahead of the video head and that lead is
        // less than the headroom. Example: a lead of 50_000 with headroom 1_500_000 waits, and a
        // lead of 20_000 does not. Resetting lastWaitEndUs makes waitFor sleep the full lead (51
        // ms here), and the packet then gets the 2 bit.
        if (waitTimeUs > MIN_WAIT_US && waitTimeUs < bufferDuration) {
            lastWaitEndUs = System.nanoTime() / 1000;
            waitFor(waitTimeUs);
            packet.setStreamId(packet.getStreamId() | 2);
        }
        return packet;
    }

    public final PesPacket takeVideoFrame() {
        long waitTimeUs = 0;
        PesPacket packet = EMPTY_PACKET;
        boolean shouldWait = false;
        synchronized (lock) {
            try {
                // While caching, handleCaching has already waited, so EMPTY_PACKET is returned.
                if (handleCaching()) {
                    return packet;
                }
                if (packets.isEmpty()) {
                    long loopStartUs = System.nanoTime() / 1000;
                    lock.wait(SLEEP_TIME);
                    // A long empty wait can switch caching on for the next call.
                    checkLongVideoGap(loopStartUs, System.nanoTime() / 1000);
                    return packet;
                }
                Logger.debug(TAG, "takeVideoFrame in, RecvQueueSize is " + packets.size()
                    + ", CacheTimeUs is " + getCacheTimeUs());
                packet = packets.remove(0);
                int flags = packet.getStreamId() & 1;
                // Pacing follows the timestamp distance from the previous take unless the packet
                // has the 1 bit; with no previous timestamp, pendingReset is cleared.
                if (lastPacketTimestamp > 0 && flags == 0) {
                    waitTimeUs = packet.getTimestampUs() - lastPacketTimestamp;
                } else if (lastPacketTimestamp <= 0) {
                    pendingReset = false;
                }
                // After clear, pacing uses one frame interval (33_333 us at 30 fps) until a packet
                // without the 1 bit comes more than 500 ms in timestamp after the previous one
                // taken.
                if (pendingReset) {
                    if (waitTimeUs > 500 * 1000) {
                        pendingReset = false;
                    }
                    waitTimeUs = 1 * SECOND / this.frameRate;
                }
                lastPacketTimestamp = packet.getTimestampUs();
                long cacheTimeUs = getCacheTimeUs();
                // Waits only in active mode with packets still queued and no more than
                // cachingThresholdUs buffered; otherwise the pacing clock restarts now.
                if (active && !packets.isEmpty() && cacheTimeUs <= cachingThresholdUs) {
                    shouldWait = true;
                }
            } catch (InterruptedException e) {
                Logger.error(TAG, "ERROR : takeVideoFrame InterruptedException : " + e.toString());
            }
        }
        // The sleep happens after leaving lock, so producers can keep adding meanwhile.
        if (shouldWait) {
            waitFor(waitTimeUs);
        } else {
            lastWaitEndUs = System.nanoTime() / 1000;
        }
        return packet;
    }
}
