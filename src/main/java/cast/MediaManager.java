/*
 * Receives and plays a screen-cast stream for one session. It checks the start parameters, builds
 * receive queues, and connects a video receiver, plus an audio receiver for device type 7, over
 * VTP or TCP. It then drives video and audio decoders onto a Surface. The usual order is
 * startMedia (or getVtpPorts to open server ports, then startVtp once recvQueue exists),
 * setSurface to bind and start the video decoder, play for audio, and finally stop and release.
 * The decoders and the surface are shared with worker threads and guarded by lock. A one-second
 * timer reports changes in the receiver's network level, and on 2.4 GHz Wi-Fi a ping monitor flags
 * a bad network so both queues switch to caching.
 */
package cast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Process;
import android.os.RemoteException;
import android.view.Surface;

import com.hihonor.android.systemmanager.power.HwDeviceIdleController;
import com.hihonor.torrinia.torrinia.TorriNiaSession;
import com.hihonor.torrinia.torrinia.media.decoder.audio.AudioDecoder;
import com.hihonor.torrinia.torrinia.media.receiver.FtSocket;
import com.hihonor.hisightsdk.ProjectionDevice;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import zenravik.report.ProcessReportUtil;
import app.log.Logger;
import app.recvqueue.AvRecvQueue;
import app.recvqueue.TorriNiaRecvQueue;
import app.recvqueue.RecvQueue;
import app.remotectrl.AvSyncCallback;
import app.rtsp.TorriNiaParams;
import app.tools.JsonTools;
import app.tools.PingCallback;
import app.tools.PingTool;
import avsync.AvSyncCallbackManager;
import avsync.AvSyncManager;
import avsync.VideoDecoder;
import avsync.VideoFastDecoder;
import avsync.VideoRender;
import torrinia.callback.CallbackManager;
import receiver.BaseReceiver;
import receiver.TcpReceiver;
import receiver.VtpReceiver;

public class MediaManager {
  
  private static final String TAG = "TorriNia-M-MediaManager";
  
  /**
   * Read once when the class loads, through getBooleanProperty, so a changed property only takes
   * effect in a new process. Used by getMediaCapability to advertise H.265 for device type 7.
   */
  public static final boolean h265Enabled =
          getBooleanProperty("debug.torrinia.h265", true);
  
  /**
   * When true, device type 7 advertises slice_num_splice; when false it advertises none_slice
   * instead.
   */
  public static final boolean sliceEnabled =
          getBooleanProperty("debug.torrinia.slice", true);
  
  /**
   * Advertised as pad_fps_optimization only for device types 5, 1001 and 1002.
   */
  public static final boolean padFpsOptimization =
          getBooleanProperty("debug.torrinia.PadFpsOptimization", true);

  public final Context context;
  
  /**
   * Monitor for videoDecoder, audioDecoder and surface, which are touched from caller threads and
   * from the decoder start-up threads.
   */
  public final Object lock = new Object();

  public final int sessionId;
  
  public BaseReceiver videoReceiver = null;
  
  public BaseReceiver audioReceiver = null;
  
  public CastMediaFormats castMediaFormats = null;
  
  public final CastCallback mediaListener;
  
  public VideoDecoder videoDecoder = null;
  
  public AudioDecoder audioDecoder = null;
  
  public RecvQueue recvQueue = null;
  
  public RecvQueue audioRecvQueue = null;
  
  /**
   * Starts at 4 and is overwritten by startMedia and getVtpPorts from the sink device. Type 7
   * switches on the separate audio path and A/V queues.
   */
  public int deviceType = 4;
  
  /**
   * Handles resolution-change and source-resolution requests for changeResolutionWhenPlaying and
   * useSourceResolution, built around the same listener.
   */
  public final JsonTools resolutionRequests;
  
  public VideoRender videoRender = null;
  
  /**
   * Passed to setupTcpSink for the video TCP receiver and closed by closeSockets. Nothing in this
   * class assigns it a socket.
   */
  public Socket videoSocket = null;
  
  public Socket audioSocket = null;
  
  public Surface surface = null;

  public final CallbackManager callbackManager;

  public final AvSyncManager avSyncManager;

  public AvSyncCallbackManager avSyncCallbacks;

  /**
   * Builds the A/V sync manager, the callback registry and a VideoRender for this context.
   * Decoders, queues and receivers are created later by startMedia, setSurface and play.
   */
  public MediaManager(Context context, int sessionId, CastCallback mediaListener, CallbackManager callbackManager) {
    this.sessionId = sessionId;

    // A null listener or callback manager is only logged here. startMedia refuses to start without a
    // listener.
    if (null == mediaListener) {
      Logger.error(TAG, "ERROR : MediaListener is null");
    }
    if (null == callbackManager) {
      Logger.error(TAG, "ERROR : CallbackManager is null");
    }
    this.mediaListener = mediaListener;
    this.callbackManager = callbackManager;
    avSyncManager = new AvSyncManager();
    avSyncCallbacks = new AvSyncCallbackManager();

    this.context = context;
    this.videoRender = new VideoRender(context);
    this.resolutionRequests = new JsonTools(mediaListener);
  }

  /**
   * Stops both VTP servers, audio and video alike, then the VTP stack itself, passing the flag
   * through. getVtpPorts uses this to undo a half-opened pair, and stopVtp always ends with it.
   */
  public static void stopAllVtp(boolean connErrorTypeParam) {
    Logger.info(TAG, "stopAllVtp");
    VtpReceiver.stopVtpServer(true);
    VtpReceiver.stopVtpServer(false);
    VtpReceiver.stopVtp(connErrorTypeParam);
  }

  public PingTool networkMonitor = null;
  
  /**
   * One listener instance is reused across ping monitors, so its callbacks always act on this
   * manager's current queues.
   */
  public final NetworkListener networkListener = new NetworkListener();
  
  /**
   * Set by onNetworkBad. While true, onRtspAction ignores actions and setSurface re-requests
   * caching on both queues.
   */
  public boolean networkBad = false;
  
  /**
   * Records that pause stopped the ping so resumeNetworkMonitor restarts it only in that case.
   */
  private boolean pingPaused = false;
  
  public Timer networkQualityTimer = null;
  
  /**
   * Starts at -1, which no network level matches, so the first timer tick always reports.
   */
  public int lastQuality = -1;
  
  private static final int QUALITY_HISTORY_MAX_SIZE = 10;
  
  /**
   * Rolling window of the last QUALITY_HISTORY_MAX_SIZE samples, oldest at the head, filled once
   * per timer tick.
   */
  public final Queue<Integer> qualityHistory = new LinkedList<Integer>();
  
  @SuppressLint("PrivateApi")
  public static boolean getBooleanProperty(String key, boolean defaultValue) {
    boolean ret;
    try {
      // SystemProperties is a hidden platform class, so it is reached by reflection. Any failure
      // in lookup or invocation falls back to defaultValue.
      Class<?> systemProperties = Class.forName("android.os.SystemProperties");
      Method getBoolean =
              systemProperties.getMethod("getBoolean", new Class[] { String.class, boolean.class });
      // getBoolean is static, so the receiver passed to invoke is ignored. The key and
      // defaultValue go straight through to the platform call.
      ret = (Boolean) getBoolean.invoke(systemProperties, key, defaultValue);
    } catch (IllegalArgumentException e) {
      Logger.error(TAG, "ERROR : getBooleanProperty IllegalArgumentException : " + e.toString());
      ret = defaultValue;
    } catch (InvocationTargetException e) {
      Logger.error(TAG, "ERROR : getBooleanProperty InvocationTargetException : " + e.toString());
      ret = defaultValue;
    } catch (ClassNotFoundException e) {
      Logger.error(TAG, "ERROR : getBooleanProperty ClassNotFoundException : " + e.toString());
      ret = defaultValue;
    } catch (NoSuchMethodException e) {
      Logger.error(TAG, "ERROR : getBooleanProperty NoSuchMethodException : " + e.toString());
      ret = defaultValue;
    } catch (IllegalAccessException e) {
      Logger.error(TAG, "ERROR : getBooleanProperty IllegalAccessException : " + e.toString());
      ret = defaultValue;
    } catch (SecurityException e) {
      Logger.error(TAG, "ERROR : getBooleanProperty SecurityException : " + e.toString());
      ret = defaultValue;
    } catch (ExceptionInInitializerError e) {
      Logger.error(TAG, "ERROR : getBooleanProperty ExceptionInInitializerError : " + e.toString());
      ret = defaultValue;
    }
    return ret;
  }
  
  private static final int DEFAULT_NETWORK_LEVEL = 4;
  
  /**
   * Returns false when either the callback or the registry is null, which is the case after
   * release has cleared avSyncCallbacks.
   */
  public boolean removeAvSyncCallback(AvSyncCallback avSyncCallback) {
    boolean ret = false;

    Logger.info(TAG, "ITaskBinder removeAcSyncCallback : " + (avSyncCallback != null));
    if (null != avSyncCallback && avSyncCallbacks != null) {
      avSyncCallbacks.unregisterCallback(avSyncCallback);
      ret = true;
    }
    return ret;
  }

  public boolean startMedia(ProjectionDevice sinkDevice, int connectProtection, TorriNiaParams castParam, Handler rtcpHandler, String extraParam) {
    Logger.info(TAG, "start in");
    
    if (null == castParam) {
      Logger.error(TAG, "ERROR : ParamInfo is null");
      return false;
    }
    
    // Stored in the field before the other checks, so setSurface and startVideoMediaCodec can see
    // these formats even when this call fails later.
    castMediaFormats = castParam.getMediaFormats();
    if (null == castMediaFormats) {
      Logger.error(TAG, "ERROR : CastMediaFormats is null");
      return false;
    }
    
    // When TorriNiaSession.isMagicLink is set, a null or unconnectable device passes this check. A null
    // device still returns false below.
    if (((null == sinkDevice) || (!sinkDevice.isConnectable())) && !TorriNiaSession.isMagicLink) {
      Logger.error(TAG, "ERROR : device is illegal");
      return false;
    }

    if (null == mediaListener) {
      Logger.error(TAG, "ERROR : MediaListener is null");
      return false;
    }
    
    // A null handler is only logged and is still passed on to the receivers.
    if (null == rtcpHandler) {
      Logger.error(TAG, "ERROR : RtcpHandler is null");
    }

    // Later handed to the video decoder as its debug tag in setSurface.
    this.extraParam = extraParam;
    
    boolean ret = false;
    if (null != sinkDevice) {
      deviceType = sinkDevice.getDeviceType();
      // An existing queue is kept and only takes the new frame rate, so a queue left over from
      // startVideoMediaCodec is reused rather than replaced.
      if (recvQueue == null) {
        if (isSpecialDeviceType(deviceType)) {
          recvQueue = new AvRecvQueue(false, castMediaFormats.getVideoFps(), 0);
        } else {
          recvQueue = new TorriNiaRecvQueue(false, castMediaFormats.getVideoFps(), 0);
        }
      } else {
        recvQueue.setVideoFps(castMediaFormats.getVideoFps());
      }
      if (isSpecialDeviceType(deviceType)) {
        synchronized (lock) {
          // Binds the render to an already-created decoder. A decoder created later is not bound
          // here.
          if (videoDecoder != null) {
            videoDecoder.setMediaCodecVideoRender(videoRender);
          }
        }

        if (audioRecvQueue == null) {
          // The audio queue passes true and 48000 where the video queue passes false and its frame
          // rate. It is created once and kept until stop.
          audioRecvQueue = new AvRecvQueue(true, 0, 48000);
        }
        // The two queues are registered as callbacks of each other. This happens on every
        // startMedia for type 7.
        recvQueue.addCallback(audioRecvQueue);
        audioRecvQueue.addCallback(recvQueue);
      }

      // VTP is used only when both the sink parameters and the local FtSocket report support.
      // Otherwise both streams go over TCP.
      if (castParam.isVtpSupported() && FtSocket.isSupported()) {
        ret = startVtpConnection(sinkDevice, connectProtection, castParam, rtcpHandler);
      } else {
        ret = startTcp(sinkDevice, connectProtection, castParam, rtcpHandler);
      }
      // Monitoring and the one-second quality timer start only after a successful connection.
      if (ret) {
        startNetworkMonitor(sinkDevice.getRemoteIpAddress());
        startNetworkQualityTimer();
      }

      // set whitelist
      updatePowerSaveFilterList("com.hihonor.torrinia",true);
    } else {
      Logger.error(TAG, "ERROR : device is null");
    }
    return ret;
  }

  /**
   * A socket is set to null only when close succeeds. After an IOException the field keeps the old
   * reference.
   */
  public final void closeSockets() {
    if (videoSocket != null) {
      try {
        videoSocket.close();
        videoSocket = null;
      } catch (IOException e) {
        Logger.error(TAG, "ERROR : Video socket close fail : " + e.toString());
      }
    }
    
    if (audioSocket != null) {
      try {
        audioSocket.close();
        audioSocket = null;
      } catch (IOException e) {
        Logger.error(TAG, "ERROR : Audio socket close fail : " + e.toString());
      }
    }
  }
  
  public String extraParam = "";
  
  /**
   * Creates a VideoFastDecoder under lock, replacing any previous decoder reference. With asyn the
   * codec itself is created on a raised-priority thread; otherwise it is created inline. Example:
   * with asyn true, a newly built queue gets 30 fps whatever the formats say.
   */
  public void startVideoMediaCodec(boolean asyn, int deviceType,  String mime) {
    Logger.info(TAG, "startVideoMediaCodec in");
    if (recvQueue == null) {
      if (isSpecialDeviceType(deviceType)) {
        recvQueue = new AvRecvQueue(false, asyn?30:castMediaFormats.getVideoFps(), 0);
      } else {
        recvQueue = new TorriNiaRecvQueue(false, asyn?30:castMediaFormats.getVideoFps(), 0);
      }
    }
    // Fields are copied to locals before taking the lock, so the decoder is built from one
    // consistent set of references.
    CastCallback localMediaListener = mediaListener;
    RecvQueue localRecvQueue = recvQueue;
    AvSyncManager localMsdpManager = avSyncManager;
    AvSyncCallbackManager localMsdpCallbacks = avSyncCallbacks;
    CallbackManager localCBManager = callbackManager;
    synchronized (lock) {
      videoDecoder = new VideoFastDecoder(localRecvQueue, localMsdpManager
          , localMsdpCallbacks, sessionId, localCBManager);
      if (asyn) {
        // The new thread blocks on lock until this method leaves its synchronized block.
        // setMediaListener therefore always runs before createDecoderByType in the async case.
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              // Negative values raise thread priority on Android. Failure to change it is only
              // logged, and the decoder is still created.
              Process.setThreadPriority(-16);
            } catch (IllegalArgumentException e) {
              Logger.error(TAG, "ERROR : startVideoMediaCodec setThreadPriority Exception : " + e.toString());
            } catch (SecurityException e) {
              Logger.error(TAG, "ERROR : startVideoMediaCodec setThreadPriority Exception : " + e.toString());
            }
            synchronized (lock) {
              // Re-checked under the lock because stop or release may have cleared the decoder
              // before this thread ran.
              if (videoDecoder != null) {
                videoDecoder.createDecoderByType(mime);
              } else {
                Logger.error(TAG, "ERROR : startVideoMediaCodec, but VideoDecoder is null！");
              }
            }
          } 
        }, "StartVideoMediaCodec").start();
      } else {
        videoDecoder.createDecoderByType(mime);
      }
      videoDecoder.setMediaListener(localMediaListener);
    }
  }

  /**
   * Action 10001 turns caching on; any other action turns it off. The video queue gets 150001 and
   * the audio queue 150000, the same pair used in setSurface and onNetworkBad.
   */
  public void onRtspAction(int action, String param) {
    Logger.info(TAG, "recvActionByRtsp " + action + " param " + param);

    if (networkBad) return;

    boolean needBuffer = false;
    if (10001 == action) {
      needBuffer = true;
    }

    if (recvQueue != null) {
      recvQueue.notifyNeedCached(needBuffer, 150001L);
    }
    if (audioRecvQueue != null) {
      audioRecvQueue.notifyNeedCached(needBuffer, 150000L);
    }
  }
  
  /**
   * Replaces any existing video receiver with a VtpReceiver. It uses recvQueue, so startMedia or
   * startVtp must have built the queue first.
   */
  public final boolean startVtpConnection(ProjectionDevice sinkDevice, int deviceConnectProtection, TorriNiaParams castParam, Handler rtcpHandler) {
    Logger.error(TAG, "remote Device support vtp, so we use vtp");
    videoReceiver = new VtpReceiver(recvQueue
        , mediaListener, castParam.getContentProtection(), sinkDevice.getSessionKey(), rtcpHandler, castMediaFormats.isSliceNumSplice());
    videoReceiver.setDeviceType(deviceType);
    boolean ret = videoReceiver.setupSink(sinkDevice, deviceConnectProtection);
    // The non-short-circuit & means the audio receiver is still set up when video setup fails, and
    // the result is true only if both succeed.
    ret = ret & startAudioReceiver(sinkDevice, deviceConnectProtection, castParam, rtcpHandler, true);
    Logger.info(TAG, "start out, return " + ret);
    return ret;
  }

  /**
   * TCP counterpart of startVtpConnection. The video socket field and true select the video
   * stream, and the audio side is again attempted even when video fails.
   */
  public final boolean startTcp(ProjectionDevice sinkDevice, int deviceConnectProtection, TorriNiaParams castParam, Handler rtcpHandler) {
    videoReceiver = new TcpReceiver(recvQueue
            , mediaListener, castParam.getContentProtection(), sinkDevice.getSessionKey(), rtcpHandler, castMediaFormats.isSliceNumSplice());
    videoReceiver.setDeviceType(deviceType);
    boolean ret = videoReceiver.setupTcpSink(sinkDevice, deviceConnectProtection, videoSocket, true);
    ret = ret & startAudioReceiver(sinkDevice, deviceConnectProtection, castParam, rtcpHandler, false);
    Logger.info(TAG, "start out, tcp return " + ret);
    return ret;

  }

  /**
   * Returns true without doing anything when the device is not type 7 or an audio receiver already
   * exists. The audio receiver always gets false for slice-number splicing.
   */
  public final boolean startAudioReceiver(ProjectionDevice sinkDevice, int deviceConnectProtection, TorriNiaParams castParam, Handler handler, boolean vtpEnable) {
    int deviceType = sinkDevice.getDeviceType();
    if (isSpecialDeviceType(deviceType)&& audioReceiver == null) {
      if (vtpEnable) {
        audioReceiver = new VtpReceiver(audioRecvQueue
                , mediaListener, castParam.getContentProtection(), sinkDevice.getSessionKey(), handler, false);
        audioReceiver.setDeviceType(deviceType);
        return audioReceiver.setupSinkMode(sinkDevice, deviceConnectProtection, true);
      } else {
        audioReceiver = new TcpReceiver(audioRecvQueue
                , mediaListener, castParam.getContentProtection(), sinkDevice.getSessionKey(), handler, false);
        audioReceiver.setDeviceType(deviceType);
        return audioReceiver.setupTcpSink(sinkDevice, deviceConnectProtection, audioSocket, false);
      }
    }
    return true;
  }

  /**
   * Only type 7 is special. It gets AvRecvQueue, a separate audio stream and decoder, and H.265
   * and slice capabilities.
   */
  public final boolean isSpecialDeviceType(int deviceType) {
    boolean ret = false;
    if (7 == deviceType) {
      ret = true;
    }
    return ret;
  }

  /**
   * Always returns true. Clearing surface means a later setSurface with the same Surface is not
   * treated as a duplicate and rebinds the decoder.
   */
  public boolean pause() {
    Logger.warn(TAG, "pause in");
    
    boolean ret = true;
    synchronized (lock) {
      surface = null;
      if (videoDecoder != null) {
        videoDecoder.stop();
      }
      
      if (audioDecoder != null) {
        audioDecoder.stop();
      }
    }

    // The flag is set only when a monitor exists, so resumeNetworkMonitor has nothing to restart
    // otherwise.
    if (networkMonitor != null) {
      networkMonitor.pausePing();
      pingPaused = true;
    }
    
    Logger.warn(TAG, "pause out, return " + ret);
    return ret;
  }
  
  /**
   * For other device types this only resumes the ping monitor and returns true.
   */
  public boolean play() {
    Logger.warn(TAG, "play in");
    boolean ret = true;
    if (isSpecialDeviceType(deviceType)) {
      // Stale audio is dropped before the receiver resumes.
      if (audioRecvQueue != null)
        audioRecvQueue.clear();
      if (audioReceiver != null) {
        audioReceiver.play();
      } else {
        Logger.error(TAG, "ERROR : play in, mAudioTorriNiaReceiver is null");
      }
      synchronized (lock) {
        // The audio decoder is created when absent and bound to the render for A/V sync. prepare and
        // start run on every play.
        if (null == audioDecoder) {
          audioDecoder = new AudioDecoder(context, audioRecvQueue);
          videoRender.setAudioSync(audioDecoder);
        }
         // & is not short-circuit, so start is attempted even if prepare failed. The result is
         // true only if both succeed.
         ret = ret  & audioDecoder.prepare();
         ret = ret & audioDecoder.start();
      }
    }

    resumeNetworkMonitor();
    Logger.warn(TAG, "play out, return " + ret);
    return ret;
  }

  /**
   * The return value reports only the synchronous checks. Decoder preparation and start run on a
   * separate thread, and their result is only logged.
   */
  public boolean setSurface(Surface surface) {
    Logger.info(TAG, "setSurface in " + surface);
    if (null == castMediaFormats) {
      Logger.error(TAG, "ERROR : setSurface fail, because of CastMediaFormats is null");
      return false;
    }

    // The queue is cleared and the receiver resumed before the surface is validated, so both
    // happen even when an invalid surface makes this call return false.
    if (recvQueue != null) {
      recvQueue.clear();
    }

    if (this.videoReceiver != null) {
      videoReceiver.play();
    } else {
      Logger.error(TAG, "ERROR : play in, mTorriNiaReceiver is null");
    }

    // A bad network seen earlier turns caching back on for both queues whenever a new surface is
    // bound.
    if (networkBad) {
      if (recvQueue != null) {
        recvQueue.notifyNeedCached(true, 150001L);
      }
      if (audioRecvQueue != null) {
        audioRecvQueue.notifyNeedCached(true, 150000L);
      }
    }
    
    synchronized (lock) {
      if ((null == surface) || (!surface.isValid())) {
        Logger.error(TAG, "ERROR : setSurface fail, because of invalid surface");
        return false;
      }
      
      if (surface == this.surface) {
        Logger.error(TAG, "WARNING : setSurface duplicate");
        return true;
      }
      
      this.surface = surface;
      // With no decoder, one is created synchronously, using asyn false, from the stored MIME
      // type. An existing decoder is stopped so the thread below can prepare it against the new
      // surface.
      if (null == videoDecoder) {
        Logger.error(TAG, "ERROR : setSurface in, but VideoDecoder is null!");
        startVideoMediaCodec(false, deviceType, castMediaFormats.getMimeType());
      } else {
        videoDecoder.stop();
      }
    }
    videoDecoder.setDebugTag(extraParam);
    // Prepares the decoder for the surface argument, not the field, and starts decoding only if
    // preparation succeeded. Both steps run under lock so stop and release cannot clear the
    // decoder midway.
    new Thread(new Runnable() {
      public void run() {
        try {
          Process.setThreadPriority(-16);
        } catch (IllegalArgumentException e) {
          Logger.error(TAG, "ERROR : setThreadPriority Exception : " + e.toString());
        } catch (SecurityException e) {
          Logger.error(TAG, "ERROR : setThreadPriority Exception : " + e.toString());
        }
        // Start and end times bracket the whole decoder preparation, including time spent waiting
        // for lock.
        ProcessReportUtil.getEntry().setCreateMediacodecStartTime(System.currentTimeMillis());
        synchronized (lock) {
          if (videoDecoder == null) {
            Logger.error(TAG, "ERROR : setSurface thread, but VideoDecoder is null");
            return;
          }
          boolean r = videoDecoder.prepareVideoDecoder(surface, castMediaFormats, deviceType);
          if (r) {
            r = videoDecoder.startVideoDecode();
          } else {
            Logger.info(TAG, "setSurface thread, prepareVideoDecoder failed");
          }
          Logger.info(TAG, "setSurface thread end, result is " + r);
        }
        ProcessReportUtil.getEntry().setCreateMediacodecEndTime(System.currentTimeMillis());
      }
    }, "SetSurfaceThread").start();
    resumeNetworkMonitor();
    
    return true;
  }
  
  /**
   * Builds a JSON capability string. Both max_inputbuffer values are fixed at 1, and the
   * slice_num_advance, slice_size_splice and slice_size_advance flags stay false. Example: type 7
   * with the default properties gives slice_num_splice true, none_slice false, and h265_supported
   * only if the decoder supports it. Type 4 gives none_slice true and everything else false.
   */
  public String getMediaCapability(int deviceType) {
    boolean h265Supported = false;
    boolean sliceNumSplice = false;
    boolean sliceNumAdvance = false;
    boolean sliceSizeSplice = false;
    boolean sliceSizeAdvance = false;
    boolean nonSlice = false;
    boolean padFpsOptimization = false;
    int maxInputbufferSize = 1;
    
    if (isSpecialDeviceType(deviceType)) {
      h265Supported = h265Enabled && VideoDecoder.isH265DecoderSupport();
  
      if (sliceEnabled) {
        sliceNumSplice = true;
      } else {
        nonSlice = true;
      }
    } else {
        nonSlice = true;
    }
    if (deviceType == 5 || deviceType == 1001 || deviceType == 1002) {
      // The local of the same name shadows the static field, so the field is named through the
      // class here.
      padFpsOptimization = MediaManager.padFpsOptimization;
    }
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("h265_supported", h265Supported);
      jsonObj.put("slice_num_splice", sliceNumSplice);
      jsonObj.put("slice_num_advance", sliceNumAdvance);
      jsonObj.put("max_inputbuffer_size_slice_num", maxInputbufferSize);
      jsonObj.put("slice_size_splice", sliceSizeSplice);
      jsonObj.put("slice_size_advance", sliceSizeAdvance);
      jsonObj.put("max_inputbuffer_size_slice_size", maxInputbufferSize);
      jsonObj.put("none_slice", nonSlice);
      jsonObj.put("pad_fps_optimization", padFpsOptimization);
    } catch (JSONException e) {
      Logger.error(TAG, "ERROR : getMediaCapability, JSONException is : " + e.toString());
    }
    String ret = jsonObj.toString();
    Logger.info(TAG, "getMediaCapability out, return " + ret);
    return ret;
  }

  public boolean changeResolutionWhenPlaying(int width, int height, int windowMode) {

    return resolutionRequests.changeResolutionWhenPlaying(width, height, windowMode);
  }
  
  /**
   * Always returns true. The data is handed to the A/V sync manager as audio data.
   */
  public boolean setStatistics(int type, long data[]) {
    avSyncManager.writeAudioData(type, data);
    return true;
  }
  
  /**
   * Reads the video side of the same sync manager, keyed by type.
   */
  public long[] getStatistics(int type) {
    return avSyncManager.getVideoData(type);
  }

    public boolean addAvSyncCallback(AvSyncCallback avSyncCallback) {
      boolean ret = false;
  
      Logger.info(TAG, "ITaskBinder addAvSyncCallback : " + (avSyncCallback != null));
      // Returns false once release has cleared the registry.
      if (null != avSyncCallback && avSyncCallbacks != null) {
        avSyncCallbacks.registerCallback(avSyncCallback);
        ret = true;
      }
      return ret;
    }

  /**
   * Only the video receiver takes the offset. The call is dropped when no receiver exists.
   */
  public void setRtcpOffset(long offset) {
    if (this.videoReceiver != null) {
      videoReceiver.setRtcpOffset(offset);
    }
  }

  /**
   * Ping callbacks run on the monitor's thread. Only onNetworkBad changes state; the others only
   * log.
   */
  public class NetworkListener implements PingCallback {
    
    @Override
    public void onNetworkGood() {
      Logger.info(TAG, "onNetworkGood");
    }
    
    @Override
    public void onNetworkBad() {
      Logger.info(TAG, "onNetworkBad");
      // Both queues are asked to cache, using the same values as onRtspAction and setSurface.
      networkBad = true;
      if (recvQueue != null)
        recvQueue.notifyNeedCached(true, 150001L);
      if (audioRecvQueue != null)
        audioRecvQueue.notifyNeedCached(true, 150000L);
    }
    
    @Override
    public void onHostUnreachable() {
      Logger.info(TAG, "onHostNetworkUnreachable");
    }
    
    @Override
    public void onNetUnreachable() {
      Logger.info(TAG, "onLocalNetworkUnreachable");
    }
    
    @Override
    public void onNetworkUnreachable() {
      Logger.info(TAG, "onNetworkUnreachable");
    }
  }

  /**
   * Ping monitoring runs only on 2.4 GHz Wi-Fi. An existing monitor is reused, keeping its
   * original remote IP.
   */
  public final void startNetworkMonitor(String remoteIp) {
    if (context == null) {
      return;
    }
    //wifi band
    int wifiFrequency = getCurrentWiFiFrequency(context);
    Logger.info(TAG, "getCurrentWiFiFrequency, wifiFrequency is" + wifiFrequency);
    boolean is24GWiFi = is24GHz(wifiFrequency);
    // Example: 2437 MHz passes; 5180 MHz, or 0 when no Wi-Fi info is available, returns without
    // pinging.
    if (!is24GWiFi) {
      return;
    }
    if (networkMonitor == null) {
      networkMonitor = new PingTool(remoteIp);
      networkMonitor.setTorriNiaPingCallback(networkListener);
    }
    networkMonitor.startPing(1, 1000);
    pingPaused = false;

  }

  /**
   * Clears the paused flag in every case, so a second call after a single pause does nothing.
   */
  private void resumeNetworkMonitor() {
    if (pingPaused && networkMonitor != null) {
      networkMonitor.startPing(1, 1000);
    }
    pingPaused = false;
  }

  @SuppressLint("ObsoleteSdkInt")
  public int getCurrentWiFiFrequency(Context context) {
    int frequency = 0;
    if (context == null) {
      return frequency;
    }
    Logger.info(TAG, "getCurrentWiFiFrequency in");
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
            Context.WIFI_SERVICE);
    if (wifiManager == null) {
      Logger.error(TAG, "ERROR : getCurrentWiFiFrequency in, but WifiManager is null");
      return frequency;
    }
    try {
      WifiInfo info = wifiManager.getConnectionInfo();
      if (info == null) {
        return frequency;
      }
      frequency = info.getFrequency();
    } catch (Exception e) {
      Logger.info(TAG, "ERROR : getCurrentWiFiFrequency failed");
    }

    return frequency;
  }

  public static boolean is24GHz(int frequency) {
    // Bounds are exclusive. Example: 2412 and 2484 return true; 2400 and 2500 return false.
    return ((frequency > 2400) && (frequency < 2500));
  }

  /**
   * The first sample is taken immediately, then once every 1000 ms on the timer's own thread. Each
   * startMedia success creates a new timer, and stop cancels the one held.
   */
  public final void startNetworkQualityTimer() {
    networkQualityTimer = new Timer("NetworkQualityDetect");
    TimerTask task = new TimerTask() {
      public void run() { 
        recordNetworkQuality();
      }  
    }; 
    networkQualityTimer.schedule(task, 0, 1000); 
  }
  
  /**
   * Keeps at most QUALITY_HISTORY_MAX_SIZE entries. Example: with 10 stored, the oldest is polled
   * and the new value becomes the tenth.
   */
  public final void addQualityRecord(int quality) {
    while (qualityHistory.size() >= QUALITY_HISTORY_MAX_SIZE)
      qualityHistory.poll();
    qualityHistory.offer(quality);
  }
  
  public final void recordNetworkQuality() {
    // Without a video receiver the level falls back to DEFAULT_NETWORK_LEVEL, 4. Example: samples
    // 4, 4, 3 report 4 and then 3.
    int quality = DEFAULT_NETWORK_LEVEL;
    if (videoReceiver != null) {
      quality = videoReceiver.getNetworkLevel();
    }
    
    // lastQuality starts at -1, so the first tick always reports. After that, onNetworkQuality
    // fires only on change. Runs on the timer thread.
    if (quality != lastQuality) {
      mediaListener.onNetworkQuality(quality);
      lastQuality = quality;
    }
    
    addQualityRecord(quality);
  }
  
  /**
   * Calls stop first, then frees what stop keeps: the render, the sync callback registry and the
   * ping monitor. Afterwards adding or removing sync callbacks returns false.
   */
  public void release() {
    Logger.info(TAG, "release in");
    stop();

    synchronized (lock) {
      if (videoDecoder != null) {
        // stop already releases and clears the decoder, so this acts only on a decoder created
        // after stop finished.
        videoDecoder.releaseMediaCodec();
        videoDecoder = null;
      }
      if (videoRender != null) {
        videoRender.release();
      } else {
        Logger.error(TAG, "ERROR : release in, MediaCodecVideoRender is null");
      }
    }

    if (avSyncCallbacks != null) {
      avSyncCallbacks.destroy();
      avSyncCallbacks = null;
    } else {
      Logger.error(TAG, "ERROR : release in, MsdpAvSyncCallbackManager is null");
    }

    if (networkMonitor != null) {
      networkMonitor.release();
      networkMonitor = null;
    }
  }

  /**
   * Returns false when no video decoder or video queue existed. A missing audio decoder is only
   * logged. Receivers are shut down before the decoders, and the decoders before the queues.
   */
  public boolean stop() {
    Logger.info(TAG, "stop in");
    boolean ret = true;
    
    // Cancelled first so no further onNetworkQuality reports are made. A tick already running still
    // completes, and recordNetworkQuality tolerates videoReceiver being null.
    if (null != networkQualityTimer) {
      networkQualityTimer.cancel();
      networkQualityTimer = null;
    }
    
    // Passing false tears down the VTP receivers and servers without the error flag.
    stopVtp(false);
    // stopVtp leaves a TcpReceiver running; stopping it closes the media socket.
    if (videoReceiver instanceof TcpReceiver) {
      videoReceiver.stopReceiver();
      videoReceiver.release();
      videoReceiver = null;
    }
    if (audioReceiver instanceof TcpReceiver) {
      audioReceiver.stopReceiver();
      audioReceiver.release();
      audioReceiver = null;
    }
    
    // Surface, decoders and sockets are cleared under one lock hold, so the setSurface thread
    // cannot prepare a decoder against a surface being torn down.
    synchronized (lock) {
      surface = null;
      if (videoDecoder != null) {
        videoDecoder.stop();
        videoDecoder.setDebugTag(null);
        videoDecoder.releaseMediaCodec();
        videoDecoder = null;
      } else {
        Logger.error(TAG, "ERROR : stop in, VideoDecoder is null");
        ret = false;
      }

      if (audioDecoder != null) {
        audioDecoder.stop();
        audioDecoder = null;
      } else {
        Logger.error(TAG, "ERROR : stop in, AudioDecoder is null");
      }
      closeSockets();
    }

    // Cleared so that a later startMedia builds a fresh queue.
    if (recvQueue != null) {
      recvQueue.stop();
      recvQueue = null;
    } else {
      Logger.error(TAG, "ERROR : stop in, RecvQueue is null");
      ret = false;
    }

    // Clearing the audio queue means the next type 7 start creates a new one and relinks it with
    // the new video queue.
    if (audioRecvQueue != null) {
      audioRecvQueue.stop();
      audioRecvQueue = null;
    }

    // remove from whitelist
    updatePowerSaveFilterList("com.hihonor.torrinia",false);

    Logger.info(TAG, "stop out, return " + ret);
    return ret;
  }

  /**
   * Update app in power save whitelist.
   * @param pkgName the app to be updated
   * @param isAdd add to whiteList if true, or remove from list
   */
  public final void updatePowerSaveFilterList(String pkgName, boolean isAdd) {
    // The power-save whitelist is changed only on lite devices; elsewhere this call just logs.
    if (null == pkgName) {
      Logger.info(TAG, "updatePowerSaveFilterListApp, name null.");
      return;
    }
    if (VideoDecoder.isLiteDevice()) {
      try {
        Logger.info(TAG, "updatePowerSaveFilterListApp, isAdd " + isAdd);
        if (isAdd) {
          HwDeviceIdleController.addPowerSaveWhitelistApp(pkgName);
        } else {
          HwDeviceIdleController.removePowerSaveWhitelistApp(pkgName);
        }
      } catch (RemoteException e) {
        Logger.error(TAG, "updatePowerSaveFilterListApp -> get RemoteException");
      }
    } else {
      Logger.info(TAG, "updatePowerSaveFilterListApp, not lite device.");
    }
  }

  /**
   * Returns true only when both the video and audio receivers were VTP receivers. Example: a VTP
   * session for a device other than type 7 has no audio receiver, so this returns false after
   * stopping the video receiver. stopAllVtp runs in every case.
   */
  public boolean stopVtp(boolean needSendErr) {
    Logger.info(TAG, "stopVtp in");
    
    boolean ret = false;
    if (videoReceiver != null && videoReceiver instanceof VtpReceiver) {
      videoReceiver.stopReceiver();
      videoReceiver.release();
      videoReceiver = null;
      ret = true;
    } else {
      Logger.error(TAG, "ERROR : stopVtp in, mTorriNiaReceiver is null");
    }
    if (audioReceiver != null && audioReceiver instanceof VtpReceiver) {
      audioReceiver.stopReceiver();
      audioReceiver.release();
      audioReceiver = null;
      ret = ret & true;
    } else {
      Logger.error(TAG, "ERROR : stopVtp in, mAudioTorriNiaReceiver is null");
      ret = false;
    }

    stopAllVtp(needSendErr);
    
    return ret;
  }
  
  public boolean useSourceResolution(int windowMode) {
    return resolutionRequests.useSourceResolution(windowMode);
  }
  
  /**
   * Returns -1 on a null device or any failure, after stopping whatever was opened. Otherwise it
   * returns the video port alone, or both ports packed when protection is 2 and the device is type
   * 7.
   */
  public int getVtpPorts(ProjectionDevice sinkDevice, int deviceConnectProtection) {
    int ret = -1;
    if (null != sinkDevice) {
      if (!VtpReceiver.startVtp()) {
        return ret;
      }
      deviceType = sinkDevice.getDeviceType();
      int videoPort = VtpReceiver.startVtpServer(sinkDevice.getLocalIpAddress(), false);
      if (videoPort < 0) {
        stopAllVtp(false);
        return ret;
      }
      ret = videoPort;
      // Example: video port 5000 and audio port 5002 give (5000 << 16) | 5002 = 327685002. The
      // caller reads the high 16 bits as video and the low 16 bits as audio.
      if (deviceConnectProtection == 2 && isSpecialDeviceType(deviceType)) {
        int audioPort = VtpReceiver.startVtpServer(sinkDevice.getLocalIpAddress(), true);
        if (audioPort < 0) {
          stopAllVtp(false);
          return -1;
        }
        ret = (videoPort & 0xFFFF) << 16;
        ret = ret | (audioPort & 0xFFFF);
      }
    }
    return ret;
  }
  
  /**
   * Unlike startMedia, a success here does not start the ping monitor or the quality timer, and it
   * leaves deviceType unchanged.
   */
  public boolean startVtp(ProjectionDevice sinkDevice, int deviceConnectProtection, TorriNiaParams castParam, Handler rtcpHandler) {
    Logger.info(TAG, "startVtp in");
    
    if (null == castParam) {
      Logger.error(TAG, "ERROR : ParamInfo is null");
      return false;
    }
    
    castMediaFormats = castParam.getMediaFormats();
    if (null == castMediaFormats) {
      Logger.error(TAG, "ERROR : CastMediaFormats is null");
      return false;
    }
    
    if (((null == sinkDevice) || (!sinkDevice.isConnectable()))
        && !TorriNiaSession.isMagicLink) {
      Logger.error(TAG, "ERROR : device is illegal");
      return false;
    }
    
    if (null == rtcpHandler) {
      Logger.error(TAG, "ERROR : RtcpHandler is null");
    }
    
    // recvQueue must already exist from startMedia or startVideoMediaCodec. There is no TCP fallback
    // here.
    if (null != recvQueue && null != mediaListener) {
      // Without VTP support this returns false rather than trying TCP.
      if (castParam.isVtpSupported() && FtSocket.isSupported()) {
        boolean ret = startVtpConnection(sinkDevice, deviceConnectProtection, castParam, rtcpHandler);
        Logger.info(TAG, "startVtp out, return " + ret);
        return ret;
      } else {
        Logger.error(TAG, "ERROR : startVtp with unsupported Vtp, return false");
      }
    } else {
      Logger.error(TAG, "ERROR : RecvQueue is null");
    }
    
    return false;
  }

}
