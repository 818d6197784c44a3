/*
 * Pulls decoded frames from MediaCodec on a render thread and schedules each one for display at a
 * computed System.nanoTime-based release time. When the Pad FPS optimization is on, it limits
 * renders to three per mPadFpsOptimizationOffset window. It also registers an
 * OnFrameRenderedListener whose callbacks feed A/V sync and a per-second rendered-frame count.
 * prepareVideoDecoder must succeed before renderLoop runs, because it wires the listener and
 * starts the stats timer. stop() stops both the decode and render stats timers.
 */
package avsync;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import app.recvqueue.RecvQueue;
import cast.CastMediaFormats;
import torrinia.callback.CallbackManager;
import zenravik.report.ProcessReportUtil;
import app.log.Logger;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fast Decoder uses the FrameRendered callback of MediaCodec.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class VideoFastDecoder extends VideoNormalDecoder {

    private static final String TAG = "TorriNia-M-DecoderFast";
    /**
     * Created lazily by startRenderStatsTimer and set back to null by stopRenderStatsTimer, so a
     * stop followed by a start builds a fresh Timer.
     */
    public Timer renderStatsTimer = null;
    public TimerTask renderStatsTask = null;
    /**
     * Holds the System.nanoTime values of up to three of the most recent Pad-FPS-path renders,
     * oldest first; it is only touched from renderVideoFrame.
     */
    public LinkedList<Long> recentRenderTimes = new LinkedList<>();

    @RequiresApi(api = Build.VERSION_CODES.M)
    public VideoFastDecoder(RecvQueue recvQueue, AvSyncManager avsyncManager, AvSyncCallbackManager avSyncCallbackManager,
                     int decoderId, CallbackManager callbackManager) {
        super(recvQueue, avsyncManager, avSyncCallbackManager, decoderId, callbackManager);
        Logger.info(TAG, "VideoFastDecoder out");
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void renderLoop() {
        Logger.debug(TAG, "startRenderVideoFrame in");

        // Each pass handles at most one output buffer. The loop exits when mDecoding clears, when
        // mediaCodec becomes null, or on a codec IllegalStateException or CryptoException.
        while (mDecoding) {
            if (mediaCodec == null) {
                return;
            }
            try {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The timeout is in microseconds, so 500000 waits at most 0.5 s. That lets the
                // loop recheck mDecoding even when no frames arrive.
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 500000L);
                if (outputBufferIndex >= 0) {
                    countDecodedFrame();
                    // A true result skips all further handling of this buffer in this pass.
                    if (onOutputBufferAvailable(outputBufferIndex, bufferInfo)) {
                        continue;
                    }

                    // get pts from decoder
                    long currTimeStamp = bufferInfo.presentationTimeUs;
                    // 计算是否需要丢帧
                    long res = handleFrameSpeed(currTimeStamp);
                    // if drop, we still need to release the decoder output buffer
                    if (res == -1) {
                        // A dropped frame must still hand its buffer back, or the codec runs out
                        // of output buffers and stalls. Removing its frameMap entry stops timing
                        // data piling up for frames that are never rendered.
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        // remove frame timing data.
                        frameMap.remove(currTimeStamp);
                        continue;
                    }
                    // Only the first rendered frame stamps these report times, because a non-zero
                    // decode-end time blocks the branch afterwards.
                    if (ProcessReportUtil.getEntry().getFirstFrameDecodeEndTime() == 0) {
                        ProcessReportUtil.getEntry().setFirstFrameDecodeEndTime(System.currentTimeMillis());
                        ProcessReportUtil.getEntry().setFirstFrameRenderStartTime(System.currentTimeMillis());
                    }
                    // res is treated as a microsecond delay, since renderVideoFrame multiplies it
                    // by 1000 before adding it to nanoTime.
                    long shouldRenderTime = renderVideoFrame(outputBufferIndex, currTimeStamp, res, mIsPadFpsOptimization);
                    // A zero result means renderVideoFrame dropped the frame under the Pad FPS
                    // window, so no timestamp or timing is recorded.
                    if (shouldRenderTime != 0) {
                        // if it is render, we update Render Timestamp.
                        if (mMediaListener != null) mMediaListener.onTimestamp(currTimeStamp);
                        notifyFirstFrameRendered();
                        Logger.verbose(TAG, "releaseOutputBuffer, index : " + outputBufferIndex
                                + ", timeStamp : " + bufferInfo.presentationTimeUs + ", nanoTime(ns):" + System.nanoTime()
                                + ", ShouldRenderTime(ns) : " + shouldRenderTime + ", res = " + res);
                        // save frame out ts
                        FrameTiming frameTiming = frameMap.get(currTimeStamp);
                        // The entry may be absent, for example if no input was recorded under this
                        // pts, so this only updates existing timings.
                        if (frameTiming != null) {
                            frameTiming.setOutputTimes(System.nanoTime(), shouldRenderTime);
                            frameMap.put(currTimeStamp, frameTiming);
                        }
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    onOutputFormatChanged(mediaCodec.getOutputFormat());
                } else {
                    Logger.debug(TAG, "Notice : unable to dequeueOutputBuffer");
                }
            } catch (IllegalStateException e) {
                Logger.error(TAG, "ERROR : startRenderVideoFrame mediaCodec Exception : " + e.toString());
                break;
            } catch (MediaCodec.CryptoException e) {
                Logger.error(TAG, "ERROR : startRenderVideoFrame mediaCodec Exception : " + e.toString());
                break;
            }
        }
    }

    /**
     * Returns the scheduled render time in nanoseconds, or 0 when the Pad FPS window drops the
     * frame. Every path releases the output buffer exactly once.
     */
    public final long renderVideoFrame(int outputBufferIndex, long currTimeStamp, long res, boolean isPadFpsOk) {
        long currRenderTime = 0L;
        if (isPadFpsOk) {
            Logger.verbose(TAG, "renderVideoFrame, PadFpsOptimization in.");
            long currentTimeNs = System.nanoTime();
            // Until three renders are recorded, each frame is accepted without a window check.
            if (recentRenderTimes.size() < 3) {
                Logger.verbose(TAG, "renderVideoFrame, add frame to queue");
            } else {
                long firstRenderInWindow = recentRenderTimes.getFirst();
                // Sliding window: with renders at 0, 10 and 20 ms and an offset of 50 ms, a frame
                // at 30 ms is dropped (30−0 < 50). A frame at 55 ms evicts the 0 ms entry and is
                // kept.
                if (currentTimeNs - firstRenderInWindow < mPadFpsOptimizationOffset) {
                    // just ignored
                    Logger.debug(TAG, "renderVideoFrame, drop this frame");
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    frameMap.remove(currTimeStamp);
                    return 0;
                } else {
                    Logger.verbose(TAG, "renderVideoFrame, add new frame to queue, remove the old one.");
                    recentRenderTimes.remove();
                }
            }
            recentRenderTimes.add(currentTimeNs);
            // On this path lastRenderTime is neither read nor updated.
            currRenderTime = currentTimeNs + res * 1000;
            // A zero delay renders immediately through the boolean overload. The returned value is
            // still currentTimeNs, so the caller treats it as rendered.
            if (res == 0) {
                mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            } else {
                // renderOffsetUs is in microseconds and is scaled to nanoseconds like res.
                currRenderTime += (renderOffsetUs.get() * 1000L);
                mediaCodec.releaseOutputBuffer(outputBufferIndex, currRenderTime);
            }
        } else {
            Logger.verbose(TAG, "renderVideoFrame, no Optimization.");
            long timestamp = System.nanoTime();
            // Example: res 5000 µs and a renderOffsetUs of 2000 µs schedule the frame 7,000,000 ns
            // after now.
            timestamp = timestamp + res * 1000 + renderOffsetUs.get() * 1000L;
            // On these devices, frames are spaced at least 1e9/60 = 16,666,666 ns apart by integer
            // division, so release times never come closer than one 60 Hz period.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && liteDevice) {
                if ((timestamp - lastRenderTime) < (1000000000 / 60)) {
                    timestamp = lastRenderTime + (1000000000 / 60);
                }
            }

            currRenderTime = timestamp;
            Logger.verbose(TAG, "render vcts: " + currTimeStamp
                    + ", mRenderTimeDiffUs: " + renderOffsetUs.get()
                    + ", currRenderTime: " + currRenderTime
                    + ", diff: " + (currRenderTime - lastRenderTime));

            // Keeps release times strictly increasing even when the computed time is not after the
            // previous one.
            if (currRenderTime <= lastRenderTime) {
                currRenderTime = lastRenderTime + 1;
            }
            // The long overload schedules rendering at this System.nanoTime-based time rather than
            // immediately.
            mediaCodec.releaseOutputBuffer(outputBufferIndex, currRenderTime);
            lastRenderTime = currRenderTime;
        }
        return currRenderTime;
    }

    /**
     * Schedules a task every 1000 ms, first run immediately, that logs and zeroes resetCount. It
     * locks the same monitor as onFrameRendered, so increments are not lost during the reset.
     */
    public final void startRenderStatsTimer() {
        Logger.debug(TAG, "startFrameRenderStatisticsTimer");
        if (renderStatsTimer == null) {
            renderStatsTimer = new Timer();
        }
        if (renderStatsTask == null) {
            renderStatsTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (VideoFastDecoder.this) {
                        Logger.info(TAG, "We have rendered " + resetCount + " frames to surface.");
                        resetCount = 0;
                    }
                }
            };
        }
        try {
            // Timer.schedule throws IllegalStateException if the task is already scheduled or the
            // timer was cancelled. That case is only logged.
            renderStatsTimer.schedule(renderStatsTask, 0, 1000);
        } catch (IllegalStateException e) {
            Logger.error(TAG, "mFrameRenderStatisticsTimer has been started and has not been cancelled.");
        }
    }

    /**
     * Cancels both the timer and the task and nulls them, so the next startRenderStatsTimer
     * creates new ones.
     */
    public final void stopRenderStatsTimer() {
        Logger.debug(TAG, "stopFrameRenderStatisticsTimer");
        if (renderStatsTimer != null) {
            renderStatsTimer.cancel();
            renderStatsTimer = null;
        }
        if (renderStatsTask != null) {
            renderStatsTask.cancel();
            renderStatsTask = null;
        }
    }

    /**
     * Prepare Video Decoder
     *
     * @param surface   Surface to render
     * @param formats   Video Info from cast
     * @param deviceType Get from cast
     * @return True is successful, other is false.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public boolean prepareVideoDecoder(Surface surface, CastMediaFormats formats, int deviceType) {
        // The fps is read before the prepared check, so formats is dereferenced even when
        // preparation fails.
        boolean prepared = super.prepareVideoDecoder(surface, formats, deviceType);
        int frameCountPer1Sec = formats.getVideoFps();
        if (!prepared) {
            return false;
        }
        // Shifting left by one doubles the fps, so 30 fps gives 60.
        mMediaCodecVideoRenderCount = frameCountPer1Sec << 1;
        try {
            // The render HandlerThread is created once and reused across later prepare calls.
            if (mRenderThread == null) {
                // Priority -14 is an Android thread priority and is more urgent than the default
                // of 0.
                mRenderThread = new HandlerThread("TorriNiaRenderHandler", -14);
                mRenderThread.start();
            }
            Handler renderHandler = new Handler(mRenderThread.getLooper());
            // Frame-rendered callbacks arrive on the render HandlerThread's looper, not on the
            // decode or render-loop threads.
            mediaCodec.setOnFrameRenderedListener(frameRenderedListener, renderHandler);
            // Start the timer that logs the rendered frames every second
            startRenderStatsTimer();
        } catch (IllegalThreadStateException e) {
            Logger.error(TAG, "ERROR : prepareVideoDecoder, IllegalThreadStateException : " + e.toString());
            return false;
        } catch (IllegalStateException e) {
            Logger.error(TAG, "ERROR : prepareVideoDecoder, IllegalStateException : " + e.toString());
            return false;
        }
        return true;
    }

    // Callback to be invoked when a new output frame has been rendered on the output surface
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final MediaCodec.OnFrameRenderedListener frameRenderedListener = new MediaCodec.OnFrameRenderedListener() {
        @Override
        public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
            Logger.verbose(TAG, "onFrameRendered, Vcts : " + presentationTimeUs + ", FrameRenderTime(ns):" + nanoTime);

            // nanoTime is the system time at which the frame was rendered. The difference from
            // now, divided by 1000, gives microseconds, and it is usually negative because the
            // render has already happened.
            updateAvSync((nanoTime - System.nanoTime()) / 1000, presentationTimeUs);
            totalFrameCount.incrementAndGet();
            handleFrameRendered(presentationTimeUs, nanoTime);
            // Shares the decoder's monitor with the stats task that resets resetCount every
            // second.
            synchronized (VideoFastDecoder.this) {
                resetCount++;
            }
        }
    };

    @Override
    public void stop() {
        // The superclass stop also stops the decode stats timer, so after this call neither stats
        // timer remains scheduled.
        super.stop();
        stopMsgThread();
        stopRenderStatsTimer();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void releaseResources() {
        Logger.debug(TAG, "stopMediaCodec in");
        try {
            if (mediaCodec != null) {
                // reset() returns the codec to its uninitialized state. It throws
                // IllegalStateException if the codec is already released, which is logged here.
                mediaCodec.reset();
            } else {
                Logger.error(TAG, "ERROR : stopMediaCodec, but MediaCodec is null");
            }
        } catch (IllegalStateException e) {
            Logger.error(TAG, "ERROR : stopMediaCodec IllegalStateException : " + e.toString());
        }
    }

}
