package com.hihonor.torrinia.torrinia.media.decoder.audio;

import cast.MediaManager;

import com.hihonor.torrinia.torrinia.media.recvqueue.PesPacket;

/**
 * Each public method forwards to exactly one native method, with no checks in Java.
 */
class NativeAudioDecoder {
    static {
        System.loadLibrary("jniNativeAudioDecoder");
    }

    private native boolean createStreamingMediaPlayer(int sampleRate, int channels,
                                                      byte[] csd0);

    private native void setup(boolean activity);

    private native long getPositionUs();

    private native void write(PesPacket pesPacket);

    private native void shutdown();
    private native void seek();

    private native void slow();

    private native void updateVideoLatency(long time);

    public NativeAudioDecoder()
    {
        // Reads the "debug.torrinia.performance" property, defaulting to false, and passes it to
        // native setup before any player is created.
        boolean activitySwitch = MediaManager.getBooleanProperty("debug.torrinia.performance", false);
        setup(activitySwitch);
    }
    /**
    * Creates a player
    *
    * @param sampleRate the sample rate
    * @param channels the channel count
    * @param csd0 the codec specific data
    */
    public boolean createPlayer(int sampleRate, int channels, byte[] csd0) {
        // Returns false when the native player cannot be created. AudioDecoder then discards this
        // instance.
        return createStreamingMediaPlayer(sampleRate, channels, csd0);
    }
    public void slowDown() {
        slow();
    }

    /**
    * Release context
    */
    public void release() {

        shutdown();
    }

    /**
    * Query play position.
    *
    * @return pos
    */
    public long queryPositionUs() {
       // Returns the position in microseconds, as reported by the native side.
       return getPositionUs();
    }

    /**
    * Write one PesPacket to native
    *
    * @param pesPacket the packet to write
    */
    public void writePacket(PesPacket pesPacket) {
        write(pesPacket);
    }

    /**
    * Seek in the native player
    */
    public void seekPosition() {
        seek();
    }

    public void setVideoLatency(long videoLatency) {
        updateVideoLatency(videoLatency);
    }
}
