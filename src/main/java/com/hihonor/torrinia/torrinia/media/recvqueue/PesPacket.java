/*
 * Holds one received media payload with its presentation timestamp. When the longer constructor is
 * used, it also holds capture, send, network-delay and acknowledgement times. AudioDecoder reads
 * the data, timestamp, send time and network delay from it.
 */
package com.hihonor.torrinia.torrinia.media.recvqueue;

public class PesPacket {
    /**
     * Pes Packet Data.
     */
    public byte[] data;

    /**
     * Presentation timestamp in microseconds.
     */
    public long ptsUs;

    /**
     *  Stream id.
     */
    public int streamId = 0;

    /**
     *  Flags.
     */
    public int flags = 0;

    /**
     * Keyframe flag.
     */
    public boolean keyFrame = false;

    /**
     * These timing fields stay 0 when the two-argument constructor is used.
     */
    public long captureTimeUs = 0;

    public long sendTimeUs = 0;
    public long networkDelayUs = 0;

    public long ackTimeUs = 0;

    public PesPacket(byte[] rtpPacketBytes, long ptsUs) {
        this.data = rtpPacketBytes;
        this.ptsUs = ptsUs;
        keyFrame = false;
    }

    /**
     * Delegates to the two-argument constructor first, so data and timestamp are set before the
     * timing fields; keyFrame ends false with either constructor.
     */
    public PesPacket(byte[] rtpPacketBytes, long ptsUs,
                     long captureTimeUs, long sendTimeUs, long networkDelayUs, long ackTimeUs) {
        this(rtpPacketBytes, ptsUs);
        this.captureTimeUs = captureTimeUs;
        this.sendTimeUs = sendTimeUs;
        this.networkDelayUs = networkDelayUs;
        keyFrame = false;
        this.ackTimeUs = ackTimeUs;
    }

    public int getFlags() {
        return flags;
    }

    public long getAckTimeUs() {
        return ackTimeUs;
    }

    public int getStreamId() {
        return streamId;
    }

    public long getNetworkDelayUs() {
        return networkDelayUs;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are seen by every holder of
     * this packet.
     */
    public byte[] getData() {
        return data;
    }

    public long getSendTimeUs() {
        return sendTimeUs;
    }

    public long getCaptureTimeUs() {
        return captureTimeUs;
    }

    public long getTimestampUs() {
        return ptsUs;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public void setKeyFrame(boolean keyFrame) {
        this.keyFrame = keyFrame;
    }

}
