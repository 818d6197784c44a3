package app.recvqueue;

import com.hihonor.torrinia.torrinia.media.recvqueue.PesPacket;

/**
 * Receiver stream buffer queue, divided into audio_recvqueue and video_recvqueue
 */
public interface RecvQueue {

    /**
     * Set video fps.
     */
    void setVideoFps(int fps);

    /**
     * TorriNiaRecvQueue only logs this call; the flag and the time value do not change its
     * behaviour.
     */
    void notifyNeedCached(boolean isNeedCache, long timeUs);

    /**
     * Get the buffered time
     *
     * @return Buffered time in microseconds
     */
    long getCacheTimeUs(long defaultCacheTimeLength);

    /**
     * Clear receiver queue
     */
    void clear();

    /**
     * Update the average video decode time.
     */
    void updateAvgVideoDecoderTime(long decodeTimeUs);

    /**
     * Insert frames in stream buffer queue
     */
    int putFrame(PesPacket packet);

    /**
     * TorriNiaRecvQueue only logs this call and drops its backlog itself in putVideoFrame when a
     * key frame arrives.
     */
    void seekToKeyFrame();

    void enableReceiverSpeed(boolean enable);

    /**
     * Notify whether buffering is needed.
     */
    void notifyNeedCache(boolean needCache);

    /**
     * Take frames in stream buffer queue
     */
    PesPacket takeFrame();

    void addCallback(RecvQueue recvQueue);

    /**
     * In TorriNiaRecvQueue, stop empties the queue.
     */
    void stop();
}
