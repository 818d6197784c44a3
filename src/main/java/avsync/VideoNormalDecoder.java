/*
 * Feeds compressed frames from RecvQueue into MediaCodec on a dedicated decode thread and starts a
 * second thread that runs renderLoop, which subclasses override. prepareVideoDecoder starts a
 * once-per-second timer that logs and resets the decoded-frame count. stop cancels that timer.
 * Each queued input records a FrameTiming in frameMap keyed by pts, so the render side can look up
 * and complete the timing for the same frame. The first rendered frame triggers event 4008 and a
 * success report through notifyFirstFrameRendered.
 */
package avsync;

import android.media.MediaCodec;
import android.view.Surface;

import app.recvqueue.RecvQueue;
import cast.CastMediaFormats;
import torrinia.callback.CallbackManager;
import zenravik.report.ProcessReportUtil;
import app.log.Logger;

import com.hihonor.torrinia.torrinia.media.recvqueue.PesPacket;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Normal Decoder: decodes input frames on its own thread and starts a render thread.
 */
public class VideoNormalDecoder extends VideoDecoder {

    private static final String TAG = "TorriNia-M-DecoderNormal";
    /**
     * Created lazily by startDecodeStatsTimer and nulled by stopDecodeStatsTimer, so a restart
     * builds a new Timer.
     */
    public Timer statsTimer = null;
    public TimerTask statsTask = null;

    public VideoNormalDecoder(RecvQueue recvQueue, AvSyncManager avsyncManager, AvSyncCallbackManager avSyncCallbackMgr, int decoderId, CallbackManager callbackManager) {
        super(recvQueue, avsyncManager, avSyncCallbackMgr, decoderId, callbackManager);
        Logger.debug(TAG, "VideoNormalDecoder out");
    }

    public final void recordInputTiming(PesPacket pesPacket) {
        // 计算处理延迟时间
        long processLatencyUs = System.nanoTime() / 1000 - pesPacket.getSendTimeUs();
        Logger.verbose(TAG, "queueInputBuffer before, timeStamp: " + pesPacket.getTimestampUs()
                + ", process delayUs = " + processLatencyUs
                + ", net delayUs = " + pesPacket.getNetworkDelayUs());
        // 是否是第一帧，用来计算首帧起始时间
        if (mBaseTimestamp <= 0) mBaseTimestamp = pesPacket.getTimestampUs();
    }

    /**
     * Notify the decoded frame
     */
    public synchronized void countDecodedFrame() {
        // Synchronized on the decoder so it cannot interleave with the stats task that logs and
        // zeroes the same counter.
        sequenceNumber += 1;
    }

    /**
     * 首帧渲染时通知回调 Render 事件
     */
    public void notifyFirstFrameRendered() {
        // resetFlag is cleared only after the event is sent. If decoderCallback is null, the
        // report is retried on the next rendered frame.
        if (resetFlag) {
            if (decoderCallback != null) {
                decoderCallback.sendEvent(appId, 4008,
                        "frames rending on surface", mDebugTag);
                ProcessReportUtil.getEntry().setFirstFrameRenderEndTime(System.currentTimeMillis());
                ProcessReportUtil.getEntry().setRendingEndTime(System.currentTimeMillis());
                ProcessReportUtil.reportSuccess();
                resetFlag = false;
                Logger.error(TAG, "onFirstFrameRendered");
            }
        }
    }

    public final void startDecodeStatsTimer() {
        Logger.debug(TAG, "startFrameDecodeStatisticsTimer");
        if (statsTimer == null) {
            statsTimer = new Timer();
        }
        if (statsTask == null) {
            statsTask = new TimerTask() {
                @Override
                public void run() {
                    // 每1秒统计一次，重置计数
                    synchronized (VideoNormalDecoder.this) {
                        // Counts frames seen in the output loop since the last tick, not input
                        // packets.
                        Logger.info(TAG, "We have Decoded " + sequenceNumber + " frames.");
                        sequenceNumber = 0;
                    }
                }
            };
        }
        try {
            // Throws IllegalStateException if the task is already scheduled or the timer was
            // cancelled, and that case is only logged.
            statsTimer.schedule(statsTask, 0, 1000);
        } catch (IllegalStateException e) {
            Logger.error(TAG, "mFrameDecodeStatisticsTimer has been started and has not been cancelled.");
        }
    }

    public void renderLoop() {
        // subclasses implement the render loop
        throw null;
    }

    /**
     * 声明循环解码函数
     */
    public final void decodeLoop() {
        // packet and sampleData survive across passes, so a frame that could not be queued is
        // retried on the next pass instead of being lost.
        byte[] sampleData = null;
        PesPacket packet = null;
        while (mDecoding) {
            if (mediaCodec == null) {
                return;
            }
            if (packet == null) packet = mRecvQueue.takeFrame();
            if (packet != null && sampleData == null) sampleData = packet.getData();
            // A null packet or null data skips ahead to the next takeFrame call.
            if (sampleData == null) {
                packet = null;
                continue;
            }
            try {
                ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                // Waits up to 0.5 s, given in microseconds, for a free input buffer. On timeout
                // the same packet is kept for the next pass.
                int inputBufferIndex = mediaCodec.dequeueInputBuffer(500000L);
                if (inputBufferIndex >= 0) {
                    int sampleLength = sampleData.length;
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    if (isNeedKeyFrame) {
                        // Until a key frame arrives, non-key packets are discarded. An empty
                        // buffer is queued so the dequeued input slot goes back to the codec.
                        if (!packet.isKeyFrame()) {
                            Logger.error(TAG, "Notice : drop H264 P-frame!");
                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
                            // take the next packet
                            packet = null;
                            sampleData = null;
                            continue;
                        }
                        Logger.error(TAG, "Notice : we find first H264 IDR-frame!");
                        isNeedKeyFrame = false;
                    }
                    if (inputBuffer != null) {
                        // clear() resets position and limit so the sample is written from offset 0
                        // over any earlier contents.
                        inputBuffer.clear();
                        inputBuffer.put(sampleData, 0, sampleLength);
                        Logger.verbose(TAG, "queueInputBuffer before, index : " + inputBufferIndex
                                + ", Vcts : " + packet.getTimestampUs()
                                + ", currentTime(ns):" + System.nanoTime() + ", Video Frame Length is " + sampleLength);
                        // 记录输入时间和 latency
                        recordInputTiming(packet);

                        if (ProcessReportUtil.getEntry().getFirstFrameReceiveEndTime() == 0) {
                            ProcessReportUtil.getEntry().setFirstFrameReceiveEndTime(System.currentTimeMillis());
                            ProcessReportUtil.getEntry().setFirstFrameDecodeStartTime(System.currentTimeMillis());
                        }
                        // Packet flags reach the codec only in low-latency mode. Otherwise the
                        // flags are 0.
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleLength, packet.getTimestampUs(),
                                mIsLowLatency ? packet.getFlags() :
                                        0
                        );
                        // 将input buffer的处理时间、入队列时间都记录
                        frameMap.put(packet.getTimestampUs(),
                                new FrameTiming(System.nanoTime(), packet.getSendTimeUs(),
                                        packet.getNetworkDelayUs()));
                        // take the next packet
                        packet = null;
                        sampleData = null;
                    } else {
                        Logger.error(TAG, "ERROR : decodeVideoFrame, but inputBuffer is null");
                        // The slot is returned empty, but packet and sampleData are kept, so this
                        // frame is tried again.
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
                    }
                } else {
                    Logger.debug(TAG, "Notice : unable to dequeueInputBuffer");
                }
            } catch (IllegalStateException e) {
                Logger.error(TAG, "ERROR : decodeVideoFrame Exception : " + e.toString());
                break;
            } catch (MediaCodec.CryptoException e) {
                Logger.error(TAG, "ERROR : decodeVideoFrame Exception : " + e.toString());
                break;
            }
        }
    }

    /**
     * Static entry point the decode thread uses to run decodeLoop on a given decoder.
     */
    public static void runDecodeLoop(VideoNormalDecoder that) {
        that.decodeLoop();
    }

    /**
     * Cancels and nulls both the timer and the task, so the next startDecodeStatsTimer starts
     * fresh.
     */
    public final void stopDecodeStatsTimer() {
        Logger.debug(TAG, "stopFrameDecodeStatisticsTimer");
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (statsTask != null) {
            statsTask.cancel();
            statsTask = null;
        }
    }

    @Override
    public boolean prepareVideoDecoder(Surface surface, CastMediaFormats formats, int deviceType) {
        boolean ret = super.prepareVideoDecoder(surface, formats, deviceType);
        // The stats timer starts even if the superclass preparation fails, and ret is returned
        // unchanged.
        startDecodeStatsTimer();
        return ret;
    }

    /**
     * 启动解码线程和渲染线程
     *
     * @return True is successful, other is false.
     */
    @Override
    public boolean startVideoDecode() {
        Logger.info(TAG, "startVideoDecode");
        // Both threads start only after the superclass start succeeds and a codec exists.
        if (!super.startVideoDecode()) {
            return false;
        }
        if (mediaCodec != null) {
            Thread decodeVideoFrameThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If setting the priority fails, the error is logged and the loop still
                        // runs at the thread's current priority.
                        android.os.Process.setThreadPriority(-14);
                    } catch (IllegalArgumentException | SecurityException e) {
                        Logger.error(TAG, "ERROR : setThreadPriority Exception : " + e.toString());
                    }
                    Logger.info(TAG, "decodeVideoFrame in");
                    runDecodeLoop(VideoNormalDecoder.this);
                    Logger.info(TAG, "decodeVideoFrame out");
                }
            }, "DecodeVideoFrameThread");
            decodeVideoFrameThread.start();

            Thread startRenderVideoFrameThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(-14);
                    } catch (IllegalArgumentException | SecurityException e) {
                        Logger.error(TAG, "ERROR : setThreadPriority Exception : " + e.toString());
                    }
                    Logger.info(TAG, "startRenderVideoFrame in");
                    renderLoop();
                    Logger.info(TAG, "startRenderVideoFrame out");
                }
            }, "StartRenderVideoFrame");
            // Decode and render run on separate threads, which share the codec and frameMap.
            startRenderVideoFrameThread.start();
        } else {
            Logger.error(TAG, "ERROR : startVideoDecode, but MediaCodec is null");
            return false;
        }
        return true;
    }

    @Override
    public void stop() {
        super.stop();
        // Stops the decode stats timer after the superclass stop, so no more per-second decode
        // logs appear.
        stopDecodeStatsTimer();
    }

}
