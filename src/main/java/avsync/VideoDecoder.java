/*
 * Decodes a video stream with MediaCodec onto a Surface and paces each frame against audio timing
 * read from an AvSyncManager. Setup runs createDecoderByType, then prepareVideoDecoder (which
 * checks the codec under mLock, recreates it if the negotiated mime type differs, builds the
 * format with initMediaFormat and configures it), then startVideoDecode, which resets every
 * counter and starts the render object and the codec. Per frame, handleFrameSpeed asks
 * computeSpeedDelay whether to render now, wait or drop, and updateDropStatistics keeps a rolling
 * window of those results that switches pacing off when waits or drops pile up.
 * onOutputBufferAvailable and handleFrameRendered read and remove FrameTiming entries from
 * frameMap, keyed by presentation time, to track decoder cost and lost frames and to tune
 * renderOffsetUs.
 */
package avsync;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import torrinia.callback.CallbackManager;
import cast.CastMediaFormats;
import cast.CastCallback;
import app.log.Logger;
import app.recvqueue.RecvQueue;
import app.tools.SystemPropertiesReflector;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class VideoDecoder {
    private static final String TAG = "TorriNia-M-DecoderBase";
    /**
     * Lower bound in µs for the spd value in computeSpeedDelay, read from a system property with a
     * default of -150000; a frame whose spd falls below it is held back for the difference.
     */
    public static final int minSpeed = getIntProperty("TorriNia.minspd", -150 * 1000);
    /**
     * Upper bound in µs for spd, default 150000; a frame whose spd is above it (and not above
     * 250000) is marked for dropping.
     */
    public static final int maxSpeed = getIntProperty("TorriNia.maxspd", 150 * 1000);
    /**
     * If the local clock and the audio presentation time differ by more than this many µs (default
     * 500000), computeSpeedDelay does no pacing for that frame.
     */
    public static final int illegalApts = getIntProperty("TorriNia.illegalApts", 500 * 1000);
    /**
     * Evaluated once when the class loads, so a later change to the property has no effect in this
     * process.
     */
    public static final boolean liteDevice = isLiteDevice();
    /**
     * Once dropCount within the window reaches 5, updateDropStatistics switches pacing off.
     */
    private static final int dropLimit = 5;
    /**
     * Average wait per window entry, in µs, at or above which pacing is switched off.
     */
    private static final int waitUsLimit = 5000;
    /**
     * Window size: once waitQueue holds this many results, the oldest is removed on each call.
     */
    private static final int queueSizeLimit = 100;
    /**
     * Reaching 3 continuous drops switches pacing off.
     */
    private static final int continuousDropLimit = 3; /* max continuous dropped frames */
    /**
     * Unit for the 1 ms timeouts used when offering to and polling waitQueue.
     */
    public static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    /**
     * Receives every decoded output buffer; while it is null, onOutputBufferAvailable returns
     * false without touching the buffer.
     */
    public VideoRender mMediaCodecVideoRender;

    // 解码状态，是否正在编解码
    public volatile boolean mDecoding = false;

    // 视频码流类型
    public String mMimeType = "video/avc";

    // MediaCodec对象，用于视频解码
    public MediaCodec mediaCodec = null;

    // 网络层接口，存放接收到的音视频数据
    public RecvQueue mRecvQueue = null;

    // 音视频同步中心，通过其获取音频信息，视频信息记录在内部，通过其反馈到音视频中心
    public AvSyncManager mAvSyncManager = null;

    // 音视频同步状态
    public int mAvSyncMsgState = 2;

    // 解码渲染线程句柄
    public HandlerThread mRenderThread;

    // 向音视频同步中心提供音视频回调接口
    public AvSyncCallbackManager mAvSyncCallbackManager = null;

    public String mDebugTag = "";

    // 渲染偏差的补偿值（以微秒为单位）
    public final AtomicLong renderOffsetUs = new AtomicLong(8000);
    /**
     * Counts frames judged lost: skipped heads found in handleFrameRendered after a render gap,
     * and frames still pending in frameMap when stopMsgThread runs.
     */
    public final AtomicLong lostFrameCount = new AtomicLong(0);
    /**
     * Counts skipped head frames that handleFrameRendered removes from frameMap without a render
     * callback for them.
     */
    public final AtomicLong noRenderCount = new AtomicLong(0);
    /**
     * This class only resets and logs this counter.
     */
    public final AtomicLong totalFrameCount = new AtomicLong(0);
    // 正常帧渲染个数
    public final AtomicLong mRenderCount = new AtomicLong(0);
    /**
     * Sorted by presentation time in µs, so firstKey is the oldest frame still pending; concurrent
     * access lets the output and render callbacks remove entries without an outside lock.
     */
    public final ConcurrentSkipListMap<Long, FrameTiming> frameMap = new ConcurrentSkipListMap<>();
    /**
     * Nanosecond time compared with renderTimeNs in handleFrameRendered; a gap over 16666666 ns
     * counts a skipped head frame as lost.
     */
    public long lastRenderTime = -1;
    /**
     * Number of consecutive renders after which renderOffsetUs is lowered by 500 µs; at its
     * default of 0 the comparison frameCount >= 0 holds on every render.
     */
    public long mMediaCodecVideoRenderCount;
    /**
     * These three are only reset by startVideoDecode in this class.
     */
    public boolean resetFlag = true;
    public int sequenceNumber = 0;
    public int resetCount = 0;
    /**
     * Set from the negotiated fps; it sets the pad frame interval and how many slow-decode frames
     * pass between log lines (mFrameRate * 60).
     */
    public int mFrameRate = 30;
    public boolean isNeedKeyFrame = false;
    public int mDeviceType = 4;
    public boolean mIsLowLatency = false;
    public boolean mIsPadFpsOptimization = false;
    /**
     * Passed to processOutputBuffer with every output buffer; startVideoDecode puts it back to -1.
     */
    public long mBaseTimestamp = -1;
    /**
     * Running sum of (decoded - send) durations in nanoseconds; with mTotalFrames it gives the
     * average decoder cost.
     */
    public long mTotalDecoderTimeUs = 0;
    public long mTotalFrames = 0;
    /**
     * Slow-decode frames seen since the last slow-decode log line.
     */
    public long mDecoderSlowCount = 0;
    /**
     * Microsecond time of the previous decoder output, used to log the interval between outputs.
     */
    public long mLastCheckOutTimeUs = 0;
    /**
     * Frame interval in nanoseconds; the default 16666666 is one frame at 60 fps, and
     * prepareVideoDecoder recomputes it for other rates only while it still holds that value.
     */
    public long mPadFpsOptimizationOffset = getIntProperty("TorriNia.PadFpsOptimization", 16666666);
    public CastCallback mMediaListener = null;
    public final Object mLock = new Object();  // 解码器创建与检查使用的锁
    /**
     * When false, handleFrameSpeed returns 0, so frames are neither held nor dropped;
     * disableAvSync clears it, and updateDropStatistics or startVideoDecode set it again.
     */
    public boolean decoderSpeedControl = true;
    /**
     * Drops since the last non-drop result; a value of 3 disables pacing.
     */
    public final AtomicInteger continuousDropCount = new AtomicInteger(0);
    /**
     * Drops among the results currently in waitQueue; it is lowered when a -1 leaves the window.
     */
    public final AtomicInteger dropCount = new AtomicInteger(0);
    /**
     * Sum of the positive waits currently in waitQueue, in µs.
     */
    public final AtomicLong totalWaitUs = new AtomicLong(0);
    /**
     * Holds the latest handleFrameSpeed results (-1 drop, 0 render, >0 wait in µs); trimming at
     * 100 keeps it well below the capacity of 200.
     */
    public final LinkedBlockingQueue<Long> waitQueue = new LinkedBlockingQueue<>(200);
    /**
     * previousWait and lastWait hold the two results before the current one, letting
     * updateDropStatistics look at the latest three.
     */
    public long previousWait = -1;
    public long lastWait = -1;
    /**
     * Values from the previous computeSpeedDelay call, used only for the delta figures in its log
     * line.
     */
    public long lastActs = -1;
    public long lastApts = -1;
    public long lastVcts = -1;
    public long lastVpts = -1;
    public final int appId;
    public final CallbackManager decoderCallback;

    /**
     * VideoDecoder类的构造函数, 完成成员参数的赋值
     *
     * @param recvQueue                数据队列
     * @param avSyncManager            MsdpAvSyncManager
     * @param avSyncCallbackManager    MsdpAvSyncCallbackManager
     * @param appId  appId
     * @param decoderCallback callback
     */
    public VideoDecoder(RecvQueue recvQueue, AvSyncManager avSyncManager, AvSyncCallbackManager avSyncCallbackManager, int appId,
                        CallbackManager decoderCallback) {
        // A null argument is only logged, and the matching field keeps its null default.
        Logger.info(TAG, "MStep0 VideoDecoder Constructor in");
        if (recvQueue != null) {
            mRecvQueue = recvQueue;
        } else {
            Logger.error(TAG, "ERROR : VideoDecoder in, but RecvQueue is null");
        }
        if (avSyncManager != null) {
            mAvSyncManager = avSyncManager;
        } else {
            Logger.error(TAG, "ERROR : VideoDecoder in, but MsdpAvSyncManager is null");
        }
        if (avSyncCallbackManager != null) {
            mAvSyncCallbackManager = avSyncCallbackManager;
        } else {
            Logger.error(TAG, "ERROR : VideoDecoder in, but msdpAvSyncCallbackManager is null");
        }
        this.appId = appId;
        this.decoderCallback = decoderCallback;

        Logger.info(TAG, "VideoDecoder Constructor out, minspd is " + minSpeed + ", maxspd is " + maxSpeed +
                ", illegalApts is " + illegalApts + ", PadFpsOptimizationOffset is " + mPadFpsOptimizationOffset);
    }

    /**
     * 尝试用SystemProperties获取属性 , 并直接返回
     *
     * @param name 属性名
     * @param def 默认值
     * @return 属性值，获取失败时返回默认值
     */
    @SuppressLint("PrivateApi")
    public static int getIntProperty(String name, int def) {
        // Reads android.os.SystemProperties.getInt by reflection; each listed failure, such as the
        // class being absent off Android, is logged and def is returned.
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method getInt = c.getMethod("getInt", String.class, int.class);
            // The first invoke argument is ignored because getInt is static; the boxed result is
            // unboxed to int.
            return (Integer) getInt.invoke(c, name, def);
        } catch (IllegalArgumentException iae) {
            Logger.error(TAG, "ERROR : getIntProperty IllegalArgumentException : " + iae.toString());
        } catch (InvocationTargetException ite) {
            Logger.error(TAG, "ERROR : getIntProperty InvocationTargetException : " + ite.toString());
        } catch (ClassNotFoundException cnfe) {
            Logger.error(TAG, "ERROR : getIntProperty ClassNotFoundException : " + cnfe.toString());
        } catch (NoSuchMethodException nsme) {
            Logger.error(TAG, "ERROR : getIntProperty NoSuchMethodException : " + nsme.toString());
        } catch (IllegalAccessException iae) {
            Logger.error(TAG, "ERROR : getIntProperty IllegalAccessException : " + iae.toString());
        } catch (SecurityException se) {
            Logger.error(TAG, "ERROR : getIntProperty SecurityException : " + se.toString());
        } catch (ExceptionInInitializerError eiie) {
            Logger.error(TAG, "ERROR : getIntProperty ExceptionInInitializerError : " + eiie.toString());
        }
        return def;
    }

    /**
     * 判断当前系统是否支持H265解码
     */
    public static boolean isH265DecoderSupport() {
        Logger.info(TAG, "isH265DecoderSupport in");
        // Returns true at the first codec that is a decoder and whose name contains "hevc"; only
        // the name is checked, not the supported mime types.
        int numLayers = MediaCodecList.getCodecCount();
        MediaCodecInfo layer;
        String name;
        for (int i = 0; i < numLayers; i++) {
            layer = MediaCodecList.getCodecInfoAt(i);
            name = layer.getName();
            // Locale.ENGLISH keeps lowercasing independent of the device locale, such as the
            // Turkish dotless i.
            if (!layer.isEncoder() && name.toLowerCase(Locale.ENGLISH).contains("hevc")) {
                Logger.info(TAG, "isH265DecoderSupport out, return true");
                return true;
            }
        }

        Logger.info(TAG, "isH265DecoderSupport out, return false");
        return false;
    }

    public static boolean isLiteDevice() {
        // The property value is read as "key:value" pairs split on ';' after all spaces are
        // removed; for example "lite_device : 1; x:0" becomes "lite_device:1;x:0" and yields true.
        String niceDeviceType = "msc.multiscreen.devicecollaboration.config";
        String productType = SystemPropertiesReflector.getSystemProperty(niceDeviceType);
        int isLiteDevice = 0;
        if (!TextUtils.isEmpty(productType)) {
            String[] oneConfig;
            String[] productTypeArray = productType.replace(" ", "").split(";");
            for (String config : productTypeArray) {
                oneConfig = config.split(":");
                if (oneConfig[0].equals("lite_device")) {
                    // Only the first lite_device entry counts; any value other than 1 gives false,
                    // as does an empty or absent property.
                    isLiteDevice = Integer.valueOf(oneConfig[1]);
                    break;
                }
            }
        }
        return isLiteDevice == 1;
    }

    /**
     * 设置手机端回调mediaListener
     *
     * @param mediaListener media listener
     */
    public void setMediaListener(CastCallback mediaListener) {
        // A null listener is ignored, so any earlier listener stays set.
        if (mediaListener != null) {
            mMediaListener = mediaListener;
        } else {
            Logger.error(TAG,"ERROR : MediaListener is null");
        }
    }

    /**
     * 通知音视频同步中心
     *
     * @param vpts 相对本地时间的偏移
     * @param vcts 视频时间戳
     */
    public void updateAvSync(long vpts, long vcts) {
        // Local time in µs at millisecond resolution; vpts is added to it, so uptime 2000 ms with
        // vpts 16000 gives a presentation time of 2016000 µs.
        long local_pts_us = SystemClock.uptimeMillis() * 1000;
        mAvSyncManager.writeVideoData(vcts, local_pts_us + vpts, local_pts_us, minSpeed, maxSpeed);

        // The state counts down from 2 at each decode start: the first rendered frame only seeds
        // the video data (writeVideoData needs two samples), the second sends it, once.
        if (mAvSyncMsgState == 2) {
            mAvSyncMsgState--;
        } else if (mAvSyncMsgState == 1) {
            long[] data = mAvSyncManager.getVideoData(1);
            mAvSyncCallbackManager.sendEventUpdate(1, data);
            mAvSyncMsgState--;
        }
    }

    public void setRecvQueuePaused(boolean enable) {
        // Forwards the flag unchanged to the receive queue.
        mRecvQueue.enableReceiverSpeed(enable);
    }

    public final MediaFormat initMediaFormat(CastMediaFormats castMediaFormats) {
        // Fixed keys are set first and the caller's parameters after, so a caller entry with the
        // same key replaces a fixed one; priority is set last and always wins.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(castMediaFormats.getMimeType(), castMediaFormats.getVideoWidth(),
                castMediaFormats.getVideoHeight());
        // This vendor key is added only when the device is not a lite device.
        if (!liteDevice) {
            mediaFormat.setInteger("honor.video-qbi-autotimestamp.value", 1);
        }

        mediaFormat.setInteger("vdec-lowlatency", 1);
        // mDeviceType holds the device type; prepareVideoDecoder assigns it before building the
        // format.
        if (mDeviceType == 1002) {
            mediaFormat.setInteger("low-latency", 1);
        }
        Logger.debug(TAG, "set vdec-lowlatency");

        // Entries with a null key or null value are skipped in all four parameter loops.
        Map<String, Integer> integerParams = castMediaFormats.getIntParams();
        for (Map.Entry<String, Integer> entry : integerParams.entrySet()) {
            String key = entry.getKey();
            Integer value = entry.getValue();

            if (key != null && value != null) {
                Logger.info(TAG, "MediaFormat.setInteger, key is " + key + ", IntegerValue is " + value);
                mediaFormat.setInteger(key, value);
            }
        }

        Map<String, Float> floatParams = castMediaFormats.getFloatParams();
        for (Map.Entry<String, Float> entry : floatParams.entrySet()) {
            String key = entry.getKey();
            Float value = entry.getValue();

            if (key != null && value != null) {
                Logger.info(TAG, "MediaFormat.setFloat, key is " + key + ", FloatValue is " + value);
                mediaFormat.setFloat(key, value);
            }
        }

        Map<String, Long> longParams = castMediaFormats.getLongParams();
        for (Map.Entry<String, Long> entry : longParams.entrySet()) {
            String key = entry.getKey();
            Long value = entry.getValue();

            if (key != null && value != null) {
                Logger.info(TAG, "MediaFormat.setLong, key is " + key + ", LongValue is " + value);
                mediaFormat.setLong(key, value);
            }
        }

        Map<String, String> stringParams = castMediaFormats.getStringParams();
        for (Map.Entry<String, String> entry : stringParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (key != null && value != null) {
                Logger.info(TAG, "MediaFormat.setString, key is " + key + ", StringValue is " + value);
                mediaFormat.setString(key, value);
            }
        }

        // Priority 0 requests real-time priority from MediaCodec.
        mediaFormat.setInteger("priority", 0);
        return mediaFormat;
    }

    /**
     * Returns -1 to drop the frame, a positive wait in µs to hold it, or 0 to render at once; -1
     * is the only negative result, since a wait is minSpeed - spd with spd < minSpeed.
     */
    public final long computeSpeedDelay(long vcts) {
        long acts, apts;
        long[] data = null;

        // 向音视频同步中心获取音频信息
        if (mAvSyncManager != null) {
            // The audio data is used only if it is an array of three values: content timestamp,
            // then local presentation time.
            data = mAvSyncManager.getAudioData();
        }
        if (data != null && data.length == 3) {
            acts = data[0];
            apts = data[1];
        } else {
            acts = -1;
            apts = -1;
        }

        // 本地时间戳,长度等同于PTS
        long vpts = SystemClock.uptimeMillis() * 1000;
        // Local time elapsed since the audio sample minus content time elapsed since it; positive
        // means video is behind audio. Example: vpts - apts = 200000 and vcts - acts = 20000 give
        // spd 180000, which is above 150000 and returns -1.
        long spd = (vpts - apts) - (vcts - acts);

        Logger.verbose(TAG, "Acts : " + acts + "\t, Apts : " + apts + "\t, Vcts : " + vcts + ",\t Vpts : " + vpts + ",\t" + "SPD:" + spd
            + "\t, deltaActs :   " + (acts - lastActs) + "\t, deltaApts :   " + (apts - lastApts) + "\t, deltaAudio :   "
            + ((apts - lastApts) - (acts - lastActs)) + "\t, deltaVcts : " + (vcts - lastVcts) + "\t, deltaVpts : " + (vpts - lastVpts)
            + "\t, deltaVideo : " + ((vpts - lastVpts) - (vcts - lastVcts)));
        // Stored before the early return, so the next log line's deltas refer to this call even
        // when audio data is missing.
        lastActs = acts;
        lastApts = apts;
        lastVcts = vcts;
        lastVpts = vpts;

        // With no audio data the frame is rendered without pacing.
        if (apts == -1) {
            return 0;
        }
        // Each break end leaves this block and falls through to return 0, so outliers are rendered
        // rather than dropped or held.
        end:
        {
            if (Math.abs(vpts - apts) > illegalApts) {
                break end;
            }

            if (apts > 0 && vcts > 0) {
                // Beyond ±250000 µs the gap is treated as bogus and ignored instead of acted on.
                if (spd > maxSpeed) {
                    // spd 过大的处理
                    if (spd > 250 * 1000) {
                        Logger.info(TAG, "video is very slow, something might wrong, ignore!!!!!!");
                        break end;
                    }
                    return -1;
                } else if (spd < minSpeed) {
                    // spd 超范围处理
                    if (spd < -250 * 1000) {
                        Logger.info(TAG, "video is very fast, something might wrong, ignore!!!!!!");
                        break end;
                    }
                    // Example: spd -190000 gives a wait of -150000 - (-190000) = 40000 µs, which
                    // is also added to the window total.
                    long wait = minSpeed - spd;
                    totalWaitUs.getAndAdd(wait);
                    return wait;
                }
            } else {
                Logger.debug(TAG, "Acts Vcts format is illegal, do nothing !");
            }
        }

        return 0;
    }

    /**
     * 根据队首帧 PTS值， 获取音视频时戳差，根据差值情况，决定是否渲染（等待）
     *
     * @return the time that should be sleep
     */
    public long handleFrameSpeed(long vcts) {
        // A drop bumps both drop counters; any other result breaks the run of continuous drops.
        long wait = computeSpeedDelay(vcts);
        // 仅在解码丢帧时或者异常丢弃时触发
        if (wait == -1) {
            continuousDropCount.incrementAndGet();
            dropCount.incrementAndGet();
        } else {
            continuousDropCount.set(0);
        }

        // Called before lastWait and previousWait move on, so inside it the current result plus
        // those two fields are the latest three results.
        updateDropStatistics(wait);

        //Drop frame
        if (wait < 0) {
            if (decoderSpeedControl) {
                Logger.info(TAG, "video is too slow (spd > " + maxSpeed + " us), drop it!");
            }
        } else if (wait > 0) {
            if (decoderSpeedControl) {
                Logger.info(TAG, "video is too fast(spd < " + minSpeed + " us), wait for " + wait + " us");
            }
        }

        // The statistics are updated even while pacing is off, and updateDropStatistics may have
        // just changed decoderSpeedControl, so the return below reflects its new state.
        previousWait = lastWait;
        lastWait = wait;
        // 音视频同步关闭时不等待也不丢帧
        return decoderSpeedControl ? wait : 0;
    }

    /**
     * 解码器输出格式变化时，计算实际宽高并通知mediaListener
     *
     * @param newFormat 新的输出格式
     */
    public void onOutputFormatChanged(MediaFormat newFormat) {
        if (newFormat == null) {
            Logger.error(TAG, "ERROR : mediaCodecOutputFormatChanged, but newFormat is null");
            return;
        }
        Logger.info(TAG, "onOutputFormatChanged : " + newFormat.toString());
        try {
            // Crop edges are inclusive, so crop-left 0 and crop-right 1919 give a width of 1920;
            // the same holds for height.
            int width = newFormat.getInteger("width");
            if (newFormat.containsKey("crop-left") && newFormat.containsKey("crop-right")) {
                width = newFormat.getInteger("crop-right") + 1 - newFormat.getInteger("crop-left");
            }
            int height = newFormat.getInteger("height");
            if (newFormat.containsKey("crop-top") && newFormat.containsKey("crop-bottom")) {
                height = newFormat.getInteger("crop-bottom") + 1 - newFormat.getInteger("crop-top");
            }
            Logger.info(TAG, "onOutputFormatChanged real width : " + width + ", real height : " + height);
            // Read once into a local so the check and the call see the same listener.
            CastCallback mediaListener = mMediaListener;
            if (mediaListener != null) {
                mediaListener.onResolutionChanged(width, height);
            }
        } catch (ClassCastException cce) {
            Logger.error(TAG, "ERROR : onOutputFormatChanged ClassCastException " + cce.toString());
        }
    }

    /**
     * 由子类重写
     */
    public void releaseResources() {
        throw null;
    }

    /**
     * 释放MediaCodec.
     */
    public void releaseMediaCodec() {
        Logger.debug(TAG, "MStep6 releaseMediaCodec in");
        // The field still refers to the released codec afterwards; prepareVideoDecoder replaces it
        // with createDecoderByType right after this call.
        try {
            if (mediaCodec != null) {
                mediaCodec.release();
            } else {
                Logger.error(TAG, "MStep6 ERROR : releaseMediaCodec, but MediaCodec is null");
            }
        } catch (IllegalStateException ise) {
            Logger.error(TAG, "MStep6 ERROR : releaseMediaCodec IllegalStateException : " + ise.toString());
        }
        Logger.debug(TAG, "MStep6 releaseMediaCodec out");
    }

    /**
     * 重置RecvQueue，一直丢帧，到I帧位置stop
     */
    public void resetRecvQueue() {
        mRecvQueue.seekToKeyFrame();
    }

    /**
     * 停止解码线程
     */
    public void stopMsgThread() {
        Logger.info(TAG, "stopMsgThread in");
        // quit ends the thread's looper and drops its pending messages; the field is cleared, so a
        // second call only logs.
        if (mRenderThread != null) {
            boolean quit = mRenderThread.quit();
            mRenderThread = null;
            Logger.info(TAG, "releaseDecoder RenderThread, quit returns : " + quit);
        } else {
            Logger.error(TAG, "ERROR : releaseDecoder, but RenderThread is null");
        }
        // Frames with output times set but no render callback are counted as lost before the map
        // is cleared.
        for (Map.Entry<Long, FrameTiming> entry : frameMap.entrySet()) {
            if (entry.getValue().getDecodedTime() != -1 && entry.getValue().getRenderTime() != -1) {
                lostFrameCount.getAndIncrement();
            }
        }
        Logger.info(TAG, "NOTICE : " + lostFrameCount.get() + " frames are lost, " + noRenderCount.get()
                + " frames no rendering in total " + totalFrameCount.get() + " frames!");
        frameMap.clear();
        // Reset to 0, not to the field's initial 8000.
        renderOffsetUs.set(0);
        lostFrameCount.set(0);
        totalFrameCount.set(0);
        noRenderCount.set(0);
        mRenderCount.set(0);
    }

    public void setDebugTag(String tag) {
        this.mDebugTag = tag;
    }

    public void setMediaCodecVideoRender(VideoRender mediaCodecVideoRender) {
        Logger.error(TAG, "setMediaCodecVideoRender " + mediaCodecVideoRender);
        this.mMediaCodecVideoRender = mediaCodecVideoRender;
        // The argument must be non-null, because it is registered at once with this decoder as its
        // frame listener.
        mMediaCodecVideoRender.setFrameListener(this);
    }

    public boolean onOutputBufferAvailable(int index, MediaCodec.BufferInfo info) {
        if (mMediaCodecVideoRender == null) {
            return false;
        }
        // Frames with no timing entry are still passed to the render below; only the statistics
        // are skipped.
        FrameTiming frameTiming = frameMap.get(info.presentationTimeUs);
        if (frameTiming != null) {
            frameTiming.setOutputTimes(System.nanoTime(), System.nanoTime());

            // 更新视频后处理延时
            mTotalDecoderTimeUs += (frameTiming.getDecodedTime() - frameTiming.getSendTime());
            mTotalFrames++;
            long decoderTimeUs = mTotalDecoderTimeUs / mTotalFrames / 1000;
            long thisDecoderTimeUs = (frameTiming.getDecodedTime() - frameTiming.getSendTime()) / 1000;
            // A frame is slow if the average or its own cost exceeds 30000 µs; a log line appears
            // only once the slow count passes mFrameRate * 60 (1800 at 30 fps), which then
            // restarts the count.
            if (decoderTimeUs > 30 * 1000 || thisDecoderTimeUs > 30 * 1000) {
                if (mDecoderSlowCount++ > mFrameRate * 60L) {
                    Logger.error(TAG, "avg video decoder cost TimeUs = " + decoderTimeUs + ", Decoder cost TimeUs = "
                        + thisDecoderTimeUs);
                    mDecoderSlowCount = 0;
                }
            }
            mRecvQueue.updateAvgVideoDecoderTime(decoderTimeUs);
            mMediaCodecVideoRender.maybeUpdateAudio(decoderTimeUs);

            // queueTime is in µs, so the current time is converted before subtracting.
            long decoderOutputTimeDiff = System.nanoTime() / 1000 - frameTiming.getQueueTime();
            // The first output seeds the previous time, so the first logged interval is about 0.
            if (mLastCheckOutTimeUs <= 0) {
                mLastCheckOutTimeUs = System.nanoTime() / 1000;
            }
            long decoderOutCheckTime = System.nanoTime() / 1000 - mLastCheckOutTimeUs;
            mLastCheckOutTimeUs = System.nanoTime() / 1000;
            Logger.verbose(TAG, "mMediaCodecVideoRender cost timeUs = " + thisDecoderTimeUs + ", process delayUs = " + decoderOutputTimeDiff
                + ", net delayUs = " + frameTiming.getNetDelay() + ", avg video decoder cost timeUs = " + decoderTimeUs
                + ", decoder out interval timeUs = " + decoderOutCheckTime + ", Vcts = " + info.presentationTimeUs);
        }

        // The buffer index goes on to the render object in every case; this method does not
        // release the buffer itself.
        mMediaCodecVideoRender.processOutputBuffer(mediaCodec, index, info.presentationTimeUs, mBaseTimestamp);
        return true;
    }

    public final void updateDropStatistics(long wait) {
        try {
            // The offer waits at most 1 ms; since the window is trimmed at 100, the capacity of
            // 200 is not reached through this method alone.
            waitQueue.offer(wait, 1, timeUnit);
        } catch (InterruptedException ie) {
            Logger.error(TAG, "ERROR : ArrayBlockingQueue offer InterruptedException : " + ie.toString());
        }

        // After 100 offers the oldest result is removed, so the window settles at 99 entries each
        // time this check runs.
        if (waitQueue.size() >= queueSizeLimit) {
            try {
                Long left = waitQueue.poll(1, timeUnit);
                if (left != null) {
                    // Removing a result undoes its effect: a -1 takes one off dropCount and a
                    // positive wait is taken off totalWaitUs, so both describe only the window.
                    if (left == -1) {
                        dropCount.getAndDecrement();
                    } else if (left > 0) {
                        totalWaitUs.getAndAdd(-left);
                    }
                }
            } catch (InterruptedException ie) {
                Logger.error(TAG, "ERROR : ArrayBlockingQueue poll InterruptedException : " + ie.toString());
            }

            // 重新打开音视频同步开关
            if (!decoderSpeedControl && (wait == 0 || lastWait == 0 || previousWait == 0)) {
                Logger.debug(TAG, "NOTICE : restart Audio/Video Sync");
                decoderSpeedControl = true;
            }

            // 统计平均等待时延，过高时，禁用音视频同步功能
            if (totalWaitUs.get() >= waitUsLimit * waitQueue.size()) {
                if (decoderSpeedControl) {
                    Logger.info(TAG, "NOTICE : we have wait total " + totalWaitUs.get() + " us, in total " + waitQueue.size() +
                            " frames, temporarily stop Audio/Video Sync");
                }
                disableAvSync();
            }
        }

        // The drop checks run on every call, not only when the window is full.
        if (continuousDropCount.get() >= continuousDropLimit) {
            if (decoderSpeedControl) {
                Logger.info(TAG, "NOTICE : Continuous Drop " + continuousDropCount.get() + " frames, temporarily stop Audio/Video Sync");
            }
            disableAvSync();
        }

        if (dropCount.get() >= dropLimit) {
            if (decoderSpeedControl) {
                Logger.info(TAG, "NOTICE : Drop " + dropCount.get() + " frames in total " + waitQueue.size() + " frames, temporarily stop Audio/Video Sync");
            }
            disableAvSync();
        }
    }

    /**
     * Matches the rendered frame by presentation time; frames without an entry are ignored.
     */
    public void handleFrameRendered(long presentationTimeUs, long renderTimeNs) {
        try {
            FrameTiming frameTiming = frameMap.get(presentationTimeUs);
            if (frameTiming == null) {
                return;
            }

            // After mMediaCodecVideoRenderCount renders in a row the offset drops by 500 µs,
            // floored at 0; for example 8000 becomes 7500.
            long frameCount = mRenderCount.incrementAndGet();
            if (frameCount >= mMediaCodecVideoRenderCount) {
                mRenderCount.set(0);
                if (renderOffsetUs.addAndGet(-500) < 0) {   // Try to decrease render delay time(us)
                    renderOffsetUs.set(0);
                }
            }
            // Decode cost in ms; if no output time was recorded, time up to now is used instead.
            long processTime = (frameTiming.getDecodedTime() == -1)
                    ? (System.nanoTime() - frameTiming.getSendTime()) / 1000000
                    : (frameTiming.getDecodedTime() - frameTiming.getSendTime()) / 1000000;
            Logger.verbose(TAG,"Decoder cost : " + processTime
                    + " ms, Surface Rendering cost : " + (renderTimeNs - frameTiming.getDecodedTime()) / 1000000
                    + " ms, Surface Rendering diff : " + (renderTimeNs - frameTiming.getRenderTime()) / 1000000
                    + " ms, Vcts: " + presentationTimeUs);
            // Read before the removal, so it is the oldest pending frame, which may be this one.
            long headPts = frameMap.firstKey();
            frameMap.remove(presentationTimeUs);
            // A rendered frame newer than the head means the head was skipped; only that one head
            // is handled per callback, and older entries behind it stay in the map.
            if (presentationTimeUs != headPts && presentationTimeUs - headPts < Integer.MAX_VALUE) {
                // no frames have been rendered
                FrameTiming lastFrames = frameMap.get(headPts);
                if (lastFrames == null) {
                    return;
                }
                // A gap of more than 16666666 ns (one 60 fps frame) since lastRenderTime counts
                // the head as lost, restarts the render run and raises the offset by 500 µs,
                // capped at 33333 µs.
                if ((renderTimeNs - lastRenderTime) > 16666666L) {
                    Logger.info(TAG,"NOTICE : We have lost Frame, Vcts : " + headPts + ", send to decoder : " + lastFrames.getSendTime() +
                            ", get from decoder : " + lastFrames.getDecodedTime() + ", should rendering to Surface : " + lastFrames.getRenderTime() +
                            ", currentTime : " + System.nanoTime() + ", RenderTimeDiff : " + renderOffsetUs.get());
                    mRenderCount.set(0);//  Drop frame, so reset counter
                    lostFrameCount.getAndIncrement();
                    if (renderOffsetUs.addAndGet(500) > (1000 * 1000 / 30)) {   // Try to adjust render delay time(us)
                        renderOffsetUs.set(1000 * 1000 / 30);
                    }
                }
                // The skipped head is removed and counted as not rendered whether or not it was
                // counted as lost.
                frameMap.remove(headPts);
                noRenderCount.getAndIncrement();
            }
        } catch (ClassCastException cce) {
            Logger.error(TAG, "ERROR : onFrameRendered Exception : " + cce.toString());
        } catch (NoSuchElementException nsee) {
            Logger.error(TAG, "ERROR : onFrameRendered Exception : " + nsee.toString());
        }
    }

    /**
     * 根据码流类型创建mMediaCodec
     *
     * @param mimeType 视频码流类型
     */
    public void createDecoderByType(String mimeType) {
        // A null type keeps the previous mime type, which starts as video/avc.
        if (mimeType != null) {
            mMimeType = mimeType;
        }

        Logger.debug(TAG, "MStep1 createDecoderByType, type is " + mMimeType);

        // Shares mLock with the null check in prepareVideoDecoder. A failed creation leaves
        // mediaCodec null, which that check reports.
        synchronized (mLock) {
            try {
                mediaCodec = MediaCodec.createDecoderByType(mMimeType);
            } catch (IOException ioe) {
                Logger.error(TAG, "MStep1 ERROR : prepareVideoDecoder Exception : " + ioe.toString());
                mediaCodec = null;
            } catch (IllegalStateException ise) {
                Logger.error(TAG, "MStep1 ERROR : prepareVideoDecoder Exception : " + ise.toString());
                mediaCodec = null;
            } catch (IllegalArgumentException iae) {
                Logger.error(TAG, "MStep1 ERROR : prepareVideoDecoder Exception : " + iae.toString());
                mediaCodec = null;
            }
        }

        Logger.debug(TAG, "MStep1 createDecoderByType out");
    }

    /**
     * 通知解码器开始解码
     * @param surface surface
     * @param castMediaFormats cast media formats
     * @param deviceType device type
     * @return boolean
     */
    public boolean prepareVideoDecoder(Surface surface, CastMediaFormats castMediaFormats, int deviceType) {
        // 更新帧率等参数
        mFrameRate = castMediaFormats.getVideoFps();
        // Slice mode is treated as low latency.
        this.mIsLowLatency = castMediaFormats.isSliceMode();
        // Pad optimisation needs device type 5, 1001 or 1002, the format flag, and either SDK 30
        // or lower or a non-lite device.
        mIsPadFpsOptimization = (deviceType == 5 || deviceType == 1001 || deviceType == 1002) && castMediaFormats.isPadFpsOptimization()
                    && (Build.VERSION.SDK_INT <= 30 || !liteDevice);

        // The interval is recomputed only while it still has the 60 fps default: 30 fps gives
        // 1000000000 / 30 = 33333333 ns; a frame rate of 0 would throw ArithmeticException here.
        if (mIsPadFpsOptimization && mPadFpsOptimizationOffset == 16666666L && mFrameRate != 60) {
            mPadFpsOptimizationOffset = 1000 * 1000 * 1000 / mFrameRate;
            Logger.info(TAG, "MStep2 prepareVideoDecoder in, mPadFpsOptimizationOffset is " + mPadFpsOptimizationOffset);
        }

        // Must come before initMediaFormat, which reads mDeviceType.
        mDeviceType = deviceType;

        try {
            synchronized (mLock) {
                Logger.debug(TAG, "prepareVideoDecoder in, createDecoderByType finish");
                if (mediaCodec == null) {
                    // 未创建编解码器
                    Logger.error(TAG, "MStep2 ERROR : createDecoderByType fail!");
                    return false;
                }
            }

            // 码流类型有变化，需要重新创建mediacodec
            String streamMineType = castMediaFormats.getMimeType();
            // The old codec is released before a new one is created for the negotiated type. If
            // creation fails, mediaCodec is null and configure is never reached.
            if (!streamMineType.equals(mMimeType)) {
                Logger.debug(TAG, "prepareVideoDecoder, need to re-create mediacodec with neg codecType.");
                releaseMediaCodec();
                createDecoderByType(streamMineType);
                if (mediaCodec == null) {
                    Logger.error(TAG, "MStep2 ERROR : createDecoderByType fail!");
                    return false;
                }
            }

            // 生成配置解码器需要的MediaFormat
            MediaFormat mediaFormat = initMediaFormat(castMediaFormats); // 这里没有使用到外部传入的format
            Logger.info(TAG, "MediaFormat : " + mediaFormat.toString());
            // Checked after the codec is created, so an invalid surface still leaves a created but
            // unconfigured codec in mediaCodec.
            if ((surface == null) || (!surface.isValid())) {
                Logger.error(TAG, "MStep2 ERROR : create MediaCodec fail, because invalid surface");
                return false;
            }
            // The configure flags come from the negotiated formats unchanged.
            int mFlag = castMediaFormats.getConfigureFlags();
            Logger.debug(TAG, "MediaCodec.configure FLag is : " + mFlag);
            // A failure in configure is caught below and reported as false.
            mediaCodec.configure(mediaFormat, surface, null, mFlag);

            Logger.debug(TAG, "MStep2 prepareVideoDecoder out, return with true");
            return true;
        } catch (IllegalStateException ise) {
            Logger.error(TAG, "MStep2 ERROR : prepareVideoDecoder IllegalStateException : " + ise.toString());
        } catch (IllegalArgumentException iae) {
            Logger.error(TAG, "MStep2 ERROR : prepareVideoDecoder IllegalArgumentException : " + iae.toString());
        } catch (MediaCodec.CryptoException ce) {
            Logger.error(TAG, "MStep2 ERROR : prepareVideoDecoder MediaCodec.CryptoException : " + ce.toString());
        }

        return false;
    }

    public boolean startVideoDecode() {
        Logger.info(TAG, "MStep3 startVideoDecode in");
        // Marks decoding active before any reset, so it is set even if start fails below.
        mDecoding = true;
        // Restores the state to 2, so updateAvSync sends one update on the second rendered frame.
        mAvSyncMsgState = 2;

        // Reset DropCount
        continuousDropCount.set(0);
        dropCount.set(0);

        // Reset Waiting Time
        totalWaitUs.set(0);
        waitQueue.clear();
        decoderSpeedControl = true;

        // Reset render delay time offset
        resetFlag = true;
        frameMap.clear();
        // Reset to 0, not to the field's initial 8000.
        renderOffsetUs.set(0);
        lostFrameCount.set(0);
        totalFrameCount.set(0);
        noRenderCount.set(0);
        mRenderCount.set(0);

        sequenceNumber = 0;
        resetCount = 0;
        // Reset timestamp
        mBaseTimestamp = -1;

        // Only set, never cleared, here. A previous true value survives a restart with device
        // type 5, 1001 or 1002.
        if (mDeviceType != 5 && mDeviceType != 1001 && mDeviceType != 1002) {
            Logger.debug(TAG,"set isNeedKeyFrame true");
            isNeedKeyFrame = true;
        }
        try {
            // The render object is started before the codec, so it has already started when a null
            // codec makes this return false.
            if (mMediaCodecVideoRender != null) {
                mMediaCodecVideoRender.start();
            }

            if (mediaCodec != null) {
                mediaCodec.start();
            } else {
                Logger.error(TAG, "MStep3 ERROR : startVideoDecode, but MediaCodec is null");
                return false;
            }
        } catch (IllegalStateException ise) {
            Logger.error(TAG, "MStep3 ERROR : startVideoDecode with IllegalStateException " + ise.toString());
            // A codec in the wrong state makes start throw; the method then reports false instead.
            return false;
        }

        Logger.info(TAG, "MStep3 startVideoDecode out, return with true");
        return true;
    }

    public void stop() {
        Logger.info(TAG, "stop in");
        // Clears the decoding flag and turns pacing off before resources are released and the
        // render object is stopped.
        mDecoding = false;

        disableAvSync();

        releaseResources();
        if(mMediaCodecVideoRender != null){
            mMediaCodecVideoRender.stop();
        }
    }

    public final void disableAvSync(){
        // Reset DropCount
        continuousDropCount.set(0);
        dropCount.set(0);

        // Reset Waiting Time
        totalWaitUs.set(0);
        waitQueue.clear();
        decoderSpeedControl = false;
    }

    /**
     * 单帧在解码与渲染各阶段的时间记录
     */
    public static class FrameTiming {
        /**
         * -1 means the decoder has not yet output this frame; setOutputTimes sets both times
         * together.
         */
        public long decodedTime = -1;
        public long renderTime = -1;
        /**
         * Fixed when the entry is created; sendTime and queueTime are later subtracted from
         * nanosecond and microsecond clock readings respectively.
         */
        public final long sendTime;
        public final long queueTime;
        public final long netDelay;

        public FrameTiming(long sendTime, long queueTime, long netDelay) {
            this.sendTime = sendTime;
            this.queueTime = queueTime;
            this.netDelay = netDelay;
        }

        public long getSendTime() {
            return sendTime;
        }

        public long getNetDelay() {
            return netDelay;
        }

        public long getDecodedTime() {
            return decodedTime;
        }

        public long getQueueTime() {
            return queueTime;
        }

        public long getRenderTime() {
            return renderTime;
        }

        public void setOutputTimes(long decodedTime, long renderTime) {
            this.decodedTime = decodedTime;
            this.renderTime = renderTime;
        }
    }
}
