/*
 * Computes video frame release times that are smoothed against frame pts and snapped to the
 * display's VSync grid. A DisplayListener keeps the frame interval in step with the default
 * display's refresh rate. A ChoreographerOwner thread samples VSync timestamps into a volatile
 * field that the decoder thread reads. Callers construct the helper, call resume() to start the
 * sampling, listener and refresh-rate read, call adjustFrameTime once per frame, then pause() and
 * finally release() to quit both helper threads.
 */
package avsync;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Choreographer;
import android.view.Display;
import android.view.WindowManager;

import app.log.Logger;

/**
 * Class VideoFrameReleaseTimeHelper
 * 1、同步显示设备刷新率
 * 2、对齐 Choreographer 的 VSync 时间，调整视频帧渲染输出时间
 */
public final class VideoFrameReleaseTimeHelper {

    private static final String TAG = "TorriNia-M-VideoFrameReleaseTimeHelper";

    /**
     * Equals Long.MIN_VALUE + 1 and marks the interval, the offset and the sampled VSync time as
     * not yet known.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    /**
     * Number of distinct frames that must be tracked before the averaged pts spacing replaces the
     * raw release time.
     */
    private static final long CHOREOGRAPHER_SAMPLES = 6;

    /**
     * doFrame reposts itself with this delay, so the VSync sample refreshes roughly every half
     * second rather than every frame.
     */
    private static final long CHOREOGRAPHER_TIMEOUT_MS = 500;

    /**
     * A 20 ms gap between elapsed pts and elapsed release time makes adjustFrameTime drop its
     * tracking and rebase.
     */
    private static final long MAX_ALLOWED_DRIFT_NS = 20000000;

    /**
     * Release happens this fraction of a frame interval before the target VSync. At 60 Hz that is
     * 0.8 × 16,666,666 = 13,333,332 ns.
     */
    private static final double MAX_AHEAD_FRAME_INTERVAL_RATIO = 0.8;

    public final WindowManager mWindowManager;

    public final DisplayListenerHelper mDisplayHelper;

    public final ChoreographerOwner mChoreographerOwner;

    public boolean mIsTracking;

    public long mFrameIntervalNs;

    public long mLastFrameTimeUs;

    /**
     * mLastAdjustedTimeNs and mPrevAdjustedTimeNs are pts-based nanosecond times. Prev holds the
     * adjusted time of the previous distinct frame and is the base for the next smoothed step.
     */
    public long mLastAdjustedTimeNs;

    public long mPrevAdjustedTimeNs;

    public long mReleaseOffsetNs;

    public long mBaseTimeNs;

    /**
     * Despite the name, it holds the nanosecond release time captured at the last rebase.
     * mBaseTimeNs holds the pts, in ns, from that same frame.
     */
    public long mOffsetUs;

    public long mSampleCount;

    public VideoFrameReleaseTimeHelper(Context windowContext) {
        mWindowManager = (WindowManager) windowContext.getSystemService(
                Context.WINDOW_SERVICE);
        mDisplayHelper = createDisplayHelper(windowContext);
        mChoreographerOwner = new ChoreographerOwner();
        mFrameIntervalNs = TIME_UNSET;
        mReleaseOffsetNs = TIME_UNSET;
    }

    public static void refreshOnDisplayChange(VideoFrameReleaseTimeHelper helper) {
        helper.updateRefreshRate();
    }

    /**
     * Returns whichever grid point base + k·interval is closest to timeNs, with ties going to the
     * earlier one. Example: base 0, interval 16 ms, time 40 ms gives val 32, so the candidates are
     * 32 and 48 and the tie returns 32. A time of 45 ms returns 48.
     */
    public static long alignToVsync(long timeNs, long baseTimeNs, long frameIntervalNs) {
        // Integer division truncates toward zero, so for timeNs before baseTimeNs val lands at or
        // after timeNs. The first branch then handles it: with base 100, time 90 and interval 16,
        // the result is 84.
        long val = baseTimeNs + ((timeNs - baseTimeNs) / frameIntervalNs) * frameIntervalNs;
        long nescTimeNs;
        long prevTimeNs;
        if (timeNs <= val) {
            nescTimeNs = val;
            prevTimeNs = val - frameIntervalNs;
        } else {
            nescTimeNs = val + frameIntervalNs;
            prevTimeNs = val;
        }
        long dt1 = nescTimeNs - timeNs;
        long dt2 = timeNs - prevTimeNs;
        return dt1 >= dt2 ? prevTimeNs : nescTimeNs;
    }

    /**
     * 返回调整后的VSync对齐时间
     *
     * @param frameTimeUs frame presentation time in us
     * @param unadjustedTimeNs unadjusted release time in ns
     * @return adjusted vsync align Time ns
     */
    public long adjustFrameTime(long frameTimeUs, long unadjustedTimeNs) {
        // Pts in microseconds becomes nanoseconds, so it can be compared with the nanosecond base
        // and adjusted times.
        long curUnadjustTimeNs = frameTimeUs * 1000;
        long curAdjustTimeNs;
        long reNs;
        if (mIsTracking) {
            // Repeated calls for the same pts neither advance the sample count nor shift the
            // previous adjusted time.
            if (frameTimeUs != mLastFrameTimeUs) {
                mSampleCount += 1;
                mPrevAdjustedTimeNs = mLastAdjustedTimeNs;
            }
            if (mSampleCount >= CHOREOGRAPHER_SAMPLES) {
                // The average pts spacing since rebase is projected one step past the previous
                // frame. With 6 samples spanning 200 ms of pts, each step is about 33.3 ms.
                long averageDurationNs = (curUnadjustTimeNs - mBaseTimeNs) / mSampleCount;
                curAdjustTimeNs = mPrevAdjustedTimeNs + averageDurationNs;
                if (!isOffsetDrifted(curAdjustTimeNs, unadjustedTimeNs)) {
                    // Converts the smoothed pts back onto the release clock: the release time at
                    // rebase plus the smoothed pts elapsed since then.
                    reNs = mOffsetUs + curAdjustTimeNs - mBaseTimeNs;
                } else {
                    mIsTracking = false;
                    reNs = unadjustedTimeNs;
                    curAdjustTimeNs = curUnadjustTimeNs;
                }
            } else {
                // During warm-up the raw release time is returned, but drift is still checked so a
                // jump rebases at once.
                if (isOffsetDrifted(curUnadjustTimeNs, unadjustedTimeNs)) {
                    mIsTracking = false;
                }
                reNs = unadjustedTimeNs;
                curAdjustTimeNs = curUnadjustTimeNs;
            }
        } else {
            reNs = unadjustedTimeNs;
            curAdjustTimeNs = curUnadjustTimeNs;
        }
        // Also runs on the first call after resume() or a drift. The current frame becomes the new
        // base with zero samples.
        if (!mIsTracking) {
            mBaseTimeNs = curUnadjustTimeNs;
            mOffsetUs = unadjustedTimeNs;
            mSampleCount = 0;
            mIsTracking = true;
        }
        mLastFrameTimeUs = frameTimeUs;
        mLastAdjustedTimeNs = curAdjustTimeNs;

        // Snapping happens only once both a refresh rate and a VSync sample exist. Example: VSync
        // 1,000,000,000, interval 16,666,666 and reNs 1,020,000,000 snap to 1,016,666,666 and
        // return 1,003,333,334.
        if (mChoreographerOwner != null && mFrameIntervalNs != TIME_UNSET) {
            long sampledVsyncTimeNs = ChoreographerOwner.getLastFrameTime(mChoreographerOwner);
            if (sampledVsyncTimeNs == TIME_UNSET) {
                return reNs;
            }
            return alignToVsync(reNs, sampledVsyncTimeNs, mFrameIntervalNs) - mReleaseOffsetNs;
        }
        return reNs;
    }

    /**
     * 暂停：解注册监听器，停止Choreographer回调
     */
    public void pause() {
        if (mWindowManager != null) {
            if (mDisplayHelper != null) {
                // Both helpers are skipped when mWindowManager is null, which makes pause a no-op.
                mDisplayHelper.unregister();
            }
            if (mChoreographerOwner != null) {
                mChoreographerOwner.requestStop();
            }
        }
    }

    /**
     * 重启：启动Choreographer回调，注册监听器，重新获取屏幕刷新率
     */
    public void resume() {
        // Forces a rebase on the next adjustFrameTime, so the gap while paused is not averaged in.
        mIsTracking = false;
        if (mWindowManager != null) {
            if (mChoreographerOwner != null) {
                mChoreographerOwner.requestStart();
            }
            if (mDisplayHelper != null) {
                mDisplayHelper.register();
            }
            updateRefreshRate();
        }
    }

    /**
     * Whether the frame time has drifted too far from the release time.
     */
    public final boolean isOffsetDrifted(final long adjustedFrameTimeNs, final long vsyncTimeNs) {
        // The second argument receives the unadjusted release time from adjustFrameTime. The check
        // compares pts elapsed since rebase with release time elapsed since rebase.
        long frameTimeNs = adjustedFrameTimeNs - mBaseTimeNs;
        long vsyncToFrameNs = Math.abs(vsyncTimeNs - mOffsetUs - frameTimeNs);
        return vsyncToFrameNs > MAX_ALLOWED_DRIFT_NS;
    }

    public final DisplayListenerHelper createDisplayHelper(Context context) {
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // A null helper is tolerated by pause, resume and release, which all check for it.
        if (manager == null) {
            return null;
        }
        return new DisplayListenerHelper(manager);
    }

    /**
     * 方法让上层主动调用，释放VideoFrameReleaseTimeHelper持有的资源
     * 包含 DisplayManager 监听器 和 Choreographer 消息线程
     */
    public void release() {
        // Quits the listener and Choreographer threads. After this, resume no longer receives
        // display changes or fresh VSync samples.
        if (mWindowManager != null) {
            if (mDisplayHelper != null) {
                mDisplayHelper.unregister();
                mDisplayHelper.release();
            }
            if (mChoreographerOwner != null) {
                mChoreographerOwner.release();
            }
        }
    }

    public final void updateRefreshRate() {
        Display display = mWindowManager.getDefaultDisplay();

        if (display != null) {
            double refreshRate = display.getRefreshRate();
            // A 60 Hz display gives 1e9 / 60 = 16,666,666 ns after the cast truncates.
            mFrameIntervalNs = (long) (1E09 / refreshRate);
            mReleaseOffsetNs = (long) (mFrameIntervalNs * MAX_AHEAD_FRAME_INTERVAL_RATIO);
        }
    }

    /**
     * An inner class, because onDisplayChanged refreshes the enclosing helper's interval and
     * offset.
     */
    public final class DisplayListenerHelper implements DisplayManager.DisplayListener {
        public final DisplayManager displayManager;

        public final Handler listenerHandler;

        public final HandlerThread listenerThread;

        public DisplayListenerHelper(DisplayManager manager) {
            displayManager = manager;
            // The listener thread starts in the constructor, so display callbacks are delivered
            // off the caller's thread for the helper's whole lifetime.
            listenerThread = new HandlerThread("DisplayListener:thread");
            listenerThread.start();
            listenerHandler = new Handler(listenerThread.getLooper());
        }

        public void register() {
            displayManager.registerDisplayListener(this, listenerHandler);
        }

        public void unregister() {
            displayManager.unregisterDisplayListener(this);
        }

        public void release() {
            Logger.debug(TAG, "release in");
            Logger.debug(TAG, (listenerThread != null) ? ("DisplayListener thread quit returns : " + listenerThread.quit()) : "handlerThread is null");
            if (listenerHandler != null) {
                listenerHandler.removeCallbacksAndMessages(null);
            } else {
                Logger.error(TAG, "ERROR : release in, but DisplayListener thread is null");
            }
        }

        @Override
        public void onDisplayAdded(int displayId) {
            Logger.verbose(TAG, "onDisplayAdded");
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Only default-display changes matter, because updateRefreshRate reads the default
            // display.
            if (displayId == Display.DEFAULT_DISPLAY) {
                refreshOnDisplayChange(VideoFrameReleaseTimeHelper.this);
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Logger.verbose(TAG, "onDisplayRemoved");
        }
    }

    /**
     * Owns a Looper thread on which the Choreographer is obtained and callbacks are added or
     * removed. Messages are handled in send order, so initialization precedes any start or stop
     * request.
     */
    public static final class ChoreographerOwner implements Handler.Callback, Choreographer.FrameCallback {
        private static final int MSG_ADD_CALLBACK = 1;

        private static final int MSG_INIT = 0;

        private static final int MSG_REMOVE_CALLBACK = 2;

        /**
         * 持有 Choreographer 的 Looper 线程，初始化和回调注册都在该线程中按序执行。
         */
        public final HandlerThread ownerThread;

        public final Handler handler;

        public Choreographer choreographer;

        public int callbackCount;

        /**
         * Volatile because doFrame writes it on the owner thread while adjustFrameTime reads it on
         * the caller's thread.
         */
        public volatile long lastFrameTimeNs = TIME_UNSET;

        public ChoreographerOwner() {
            ownerThread = new HandlerThread("ChoreographerOwner:Handler");
            ownerThread.start();
            handler = new Handler(ownerThread.getLooper(), this);
            // Choreographer.getInstance() needs a thread with a Looper, so initialization is
            // queued onto ownerThread instead of running here.
            handler.sendEmptyMessage(MSG_INIT);
        }

        public static long getLastFrameTime(ChoreographerOwner owner) {
            return owner.lastFrameTimeNs;
        }

        public void requestStart() {
            handler.sendEmptyMessage(MSG_ADD_CALLBACK);
        }

        /**
         * 自增 CallbackCount，注册回调
         */
        public final void addFrameCallback() {
            // Reference-counted: only the transition to 1 posts the frame callback, so repeated
            // starts do not stack callbacks.
            callbackCount++;
            if (callbackCount == 1) {
                choreographer.postFrameCallback(this);
            }
        }

        /**
         * 在 ownerThread 中获取 Choreographer
         */
        public final void initChoreographer() {
            choreographer = Choreographer.getInstance();
        }

        /**
         * 获取时间戳
         */
        @Override
        public void doFrame(long frameTimeNanos) {
            lastFrameTimeNs = frameTimeNanos;
            // Reposting keeps sampling alive. Each sample is a VSync time, so alignToVsync can
            // extend its grid from any of them.
            choreographer.postFrameCallbackDelayed(this, CHOREOGRAPHER_TIMEOUT_MS);
        }

        /**
         * 自减 CallbackCount；
         * 计数归零时注销回调并重置 VSync 时间
         */
        public final void removeFrameCallback() {
            callbackCount--;
            if (callbackCount == 0) {
                choreographer.removeFrameCallback(this);
                // Resetting the sample makes adjustFrameTime skip VSync snapping until a new frame
                // arrives after a later start.
                lastFrameTimeNs = TIME_UNSET;
            }
        }

        /**
         * 退出 ownerThread 并清空消息
         */
        public void release() {
            Logger.debug(TAG, "release in");
            // quit() drops pending messages, and the handler queue is cleared as well, so no
            // queued add or remove runs after release.
            Logger.debug(TAG, (ownerThread != null) ? ("ChoreographerOwner thread quit returns : " + ownerThread.quit()) : "choreographerOwnerThread is null");
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            } else {
                Logger.error(TAG, "ERROR : release in, but ChoreographerOwner thread is null");
            }
        }

        public void requestStop() {
            handler.sendEmptyMessage(MSG_REMOVE_CALLBACK);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    initChoreographer();
                    return true;
                case MSG_ADD_CALLBACK:
                    addFrameCallback();
                    return true;
                case MSG_REMOVE_CALLBACK:
                    removeFrameCallback();
                    return true;
                default:
                    break;
            }
            return false;
        }
    }

}
