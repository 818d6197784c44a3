/*
 * Plays a received audio stream through a native player: prepare() creates the player, start()
 * launches a thread that takes PesPackets from the receive queue and writes each one to it, and
 * stop() ends that loop and releases the player. The player reference is shared between that
 * thread and callers, so each access goes through mLock. prepare() must come before start(),
 * because queuePacket fails while no player exists and that ends the loop.
 */
package com.hihonor.torrinia.torrinia.media.decoder.audio;

import android.content.Context;
import android.media.AudioManager;

import app.log.Logger;
import app.recvqueue.RecvQueue;

import com.hihonor.torrinia.torrinia.media.recvqueue.PesPacket;

public class AudioDecoder {
    private static final String TAG = "TorriNia-M-DecoderAudio";

    /**
     * Volatile so the decode thread sees stop(); it is checked only between packets.
     */
    public volatile boolean mRunning = false;

    public RecvQueue mRecvQueue = null;

    public NativeAudioDecoder mNativeAudioDecoder;

    /**
     * Presentation timestamp of the first packet queued since the last start(); zero or less means
     * it is unset.
     */
    public long mFirstTimeUs = 0;

    public AudioManager mAudioManager = null;

    public final Object mLock = new Object();

    public final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = focusChange -> Logger.debug(TAG, "onAudioFocusChange " + focusChange);

    public AudioDecoder(Context context, RecvQueue recvQueue) {
        Logger.info(TAG, "AudioDecoder Constructor in");
        /* Audio Decoder */
        if (null != recvQueue) {
            mRecvQueue = recvQueue;
        } else {
            Logger.error(TAG, "ERROR : AudioDecoder in, but RecvQueue is null");
        }
        if (context != null) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    public static void runDecodeLoop(AudioDecoder decoder) {
        decoder.decodeLoop();
    }

    public final void decodeLoop() {
        while (mRunning) {
            byte[] rtpPacketData = null;
            PesPacket pesPacket = this.mRecvQueue.takeFrame();
            if (null != pesPacket) {
                rtpPacketData = pesPacket.getData();
            }
            // Null packets and packets with no data are skipped, and the loop keeps running.
            if (rtpPacketData == null) {
                continue;
            }

            // False means no native player exists, so the decode thread ends.
            if (!queuePacket(pesPacket)) {
                break;
            }
        }
    }

    public void slowDecode() {
        synchronized (mLock) {
            if (mNativeAudioDecoder != null) {
                mNativeAudioDecoder.slowDown();
            }
        }
    }

    public long getFirstTimeUs() {
        return mFirstTimeUs;
    }

    public long getPositionUs() {
        synchronized (mLock) {
            if (mNativeAudioDecoder != null) {
                return mNativeAudioDecoder.queryPositionUs();
            }
        }
        // -1 means there is no player: before prepare(), after prepare() fails, or after stop().
        return -1;
    }

    public boolean prepare() {
        boolean isSucc;
        synchronized (mLock) {
            mNativeAudioDecoder = new NativeAudioDecoder();
            byte[] csd0 = new byte[]{0x11, (byte) 0x90};
            // Fixed format of 48000 Hz and two channels, with a two-byte codec-specific data block
            // passed unchanged to native code.
            isSucc = mNativeAudioDecoder.createPlayer(48000, 2, csd0);
            if (!isSucc) {
                // Cleared on failure so other methods see no player.
                mNativeAudioDecoder = null;
            }
        }
        Logger.info(TAG, "prepare mNativeAudioDecoder createAudioDecoder isSucc = " + isSucc);
        return isSucc;
    }

    public void seek() {
        synchronized (mLock) {
            if (mNativeAudioDecoder != null) {
                mNativeAudioDecoder.seekPosition();
            }
        }
    }

    public final boolean queuePacket(PesPacket pesPacket) {
        final long AUDIO_TIMESTAMP_UNIT = 1000;

        // nanoTime divided by 1000 gives microseconds, and the send time is subtracted from that.
        // For example, nanoTime 5,000,000,000 gives 5,000,000, and a send time of 4,990,000 yields
        // 10,000. The result is only logged.
        long recvDelayUs = (System.nanoTime() / AUDIO_TIMESTAMP_UNIT) - pesPacket.getSendTimeUs();

        Logger.debug(TAG, "mNativeAudioDecoder queueInputBuffer timeUs = " + pesPacket.getTimestampUs()
                + ", net work delayUs = " + pesPacket.getNetworkDelayUs()
                + ", recv delayUs = " + recvDelayUs);

        // Only the first packet after start() sets this, since start() zeroes it.
        if (mFirstTimeUs <= 0) {
            mFirstTimeUs = pesPacket.getTimestampUs();
        }
        synchronized (mLock) {
            if (mNativeAudioDecoder != null) {
                mNativeAudioDecoder.writePacket(pesPacket);
                return true;
            }
        }
        return false;
    }

    public boolean start() {
        mFirstTimeUs = 0;
        mRunning = true;
        new Thread("AudioDecoder") {
            @Override
            public void run() {
                AudioDecoder.runDecodeLoop(AudioDecoder.this);
            }
        }.start();
        if (mAudioManager != null) {
            // Requests transient focus on the music stream; stop() abandons it with the same
            // listener.
            mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        return true;
    }

    public void stop() {
        Logger.warn(TAG, "stop in");

        // Cleared before the player is released so the loop stops at its next check; a packet
        // already taken finds no player and ends the loop.
        mRunning = false;
        synchronized (mLock) {
            if (mNativeAudioDecoder != null) {
                mNativeAudioDecoder.release();
                mNativeAudioDecoder = null;
            }
        }
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    public void updateVideoLatency(long time) {
        synchronized (mLock) {
            if (null != mNativeAudioDecoder) {
                mNativeAudioDecoder.setVideoLatency(time);
            }
        }
    }
}
