package torrinia.callback;

import android.content.Context;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import app.remotectrl.AvSyncCallback;
import app.remotectrl.DisplayInfoChangeProcessor;
import app.remotectrl.EventListener;
import app.remotectrl.RemoteCtrlEventProcessor;

import zenravik.report.ProcessReportUtil;

import app.magiclink.MagicLinkManager;

import app.log.LogUtil;

import com.hihonor.torrinia.torrinia.TorriNiaSession;
import com.hihonor.torrinia.report.ApDfxConstants;
import com.hihonor.hisightsdk.TorriNiaCapability;
import com.hihonor.hisightsdk.ProjectionDevice;
import com.hihonor.hisightsdk.RemoteCtrlEvent;
import com.hihonor.hisightsdk.RemoteCtrlKeyEvent;
import com.hihonor.hisightsdk.RemoteCtrlMotionEvent;
import com.hihonor.hisightsdk.RemoteCtrlWheelEvent;

import elvivik.devices.DeviceRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TorriNiaManager, 用于管理每个HiSightSession
 *
 */
public class TorriNiaManager {
    private static final String TAG = "TorriNia-TorriNiaManager";

    private static final int EVENT_DISCONNECTED = 4004;

    public Context context;

    public DeviceRegistry deviceRegistry;

    public CallbackManager callbacks;

    /**
     * Validated capabilities keyed by pid, waiting to be applied when that pid connects.
     */
    public ConcurrentHashMap<Integer, TorriNiaCapability> capabilities;

    /**
     * One session per pid. Most calls fail when the pid has no entry here.
     */
    public ConcurrentHashMap<Integer, TorriNiaSession> sessions;

    /**
     * Next sequence number handed to a new session. It starts at 10000 and wraps to 0 in
     * getOrCreateSession.
     */
    public int sessionSeq = 10000;

    public MagicLinkManager magicLinkManager = MagicLinkManager.getInstance();

    public TorriNiaManager(Context context, DeviceRegistry deviceRegistry) {
        capabilities = new ConcurrentHashMap<>(1);
        sessions = new ConcurrentHashMap<>(1);
        this.context = context;
        this.deviceRegistry = deviceRegistry;

        this.callbacks = new CallbackManager();

        LogUtil.info(TAG, "context " + this.context);
    }

    public CallbackManager getCallbacks() {
        return callbacks;
    }

    public DeviceRegistry getDeviceRegistry() {
        return deviceRegistry;
    }

    /**
     * setSurface.
     *
     * @param pid pid
     * @param surface surface
     * @param sign sign
     * @return  true if set ok, otherwise false
     */
    public boolean setSurface(int pid, Surface surface, String sign) {
        LogUtil.debug(TAG, "setSurface  " + surface);
        // Fails instead of creating a session, so a surface can only be set after the pid has a
        // session.
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            return session.setSurface(surface, sign);
        } else {
            LogUtil.debug(TAG, "set surface failed for no this session.");
            return false;
        }
    }

    /**
     * unregisterCallback.
     *
     * @param pid pid
     * @param callback callback
     * @return always true
     */
    public boolean unregisterCallback(int pid, EventListener callback) {
        // The pid is not used, and a null callback is ignored. The result is true in every case.
        LogUtil.debug(TAG, "ITaskBinder unregisterCallback: " + (callback != null));
        if (callback != null) {
            callbacks.unregisterCallback(callback);
        }
        return true;
    }

    /**
     * writeAvSyncData.
     *
     * @param pid pid
     * @param updateIndex update index
     * @param values values
     * @param sign sign
     * @return  true if write ok, otherwise false
     */
    public boolean writeAvSyncData(int pid, int updateIndex, long [] values, String sign) {
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            return session.sendMediaParams(updateIndex, values, sign);
        } else {
            LogUtil.debug(TAG, "writeAvSyncData failed for no this session.");
            return false;
        }
    }

    /**
     * addAvSyncCallback.
     *
     * @param pid pid
     * @param callback callback
     * @return true if ok, otherwise false
     */
    public boolean addAvSyncCallback(int pid, AvSyncCallback callback) {
        LogUtil.debug(TAG, "ITaskBinder addAcSyncCallback: " + (callback != null));
        TorriNiaSession session = sessions.get(pid);
        // A null callback is refused with the same result and log as a missing session.
        if (session != null && callback != null) {
            return session.registerMediaListener(callback);
        } else {
            LogUtil.debug(TAG, "addAcSyncCallback failed for no this session.");
            return false;
        }
    }

    /**
     * isPadDevice.
     *
     * @return true if ok, otherwise false
     */
    public boolean isPadDevice() {
        int num = 0;
        boolean isPad = false;
        for (Map.Entry<Integer, TorriNiaSession> entry : sessions.entrySet()) {
            num++;
            if (entry.getValue().isPadDevice()) {
                isPad = true;
            }
        }

        LogUtil.debug(TAG, "isPadDevice, num is " + num);
        if (num == 0) {
            return true;
        }

        if (num == 1 && isPad) {
            return true;
        }

        return false;
    }

    /**
     * A bitrate of 0 means unset and skips the fixed 500 kbps..20 Mbps bound. A min and max both 0
     * means no range was given, so the bitrate is accepted. Otherwise the bitrate must lie within
     * [min, max]. For example, bitrate 0 with min 1000000 fails that check.
     */
    public final boolean checkBitrate(TorriNiaCapability capability) {
        int bitrate = capability.getBitrate();
        if (bitrate != 0 && (bitrate < 500 * 1000 || bitrate > 20000 * 1000)) {
            LogUtil.error(TAG, "check capability bitrate error " + bitrate);
            return false;
        }

        int minBitrate = capability.getMinBitrate();
        int maxBitrate = capability.getMaxBitrate();
        if (minBitrate == 0 && maxBitrate == 0) {
            LogUtil.debug(TAG, "check capability vbr range not setting, using default value");
            return true;
        }

        if (bitrate >= minBitrate && bitrate <= maxBitrate) {
            LogUtil.debug(TAG, "check capability bitrate ok " + bitrate);
            return true;
        }

        LogUtil.error(TAG, "check capability bitrate error "
                + bitrate + " min bitrate" + minBitrate + " max bitrate" + maxBitrate);
        return false;
    }

    /**
     * Each optional field accepts 0 as "not set": fps 0 or 30..60, GOP 0, -1 or 30..600, dpi 0 or
     * 120..640. Width and height only have to be non-negative, so 0 passes. Bitrate is checked
     * last, by checkBitrate.
     */
    public final boolean checkCapability(TorriNiaCapability capability) {
        if (capability.getVideoWidth() < 0 || capability.getVideoHeight() < 0) {
            LogUtil.debug(TAG, "check capability video width, height error");
            return false;
        }

        // supported codec modes are 0, 1 and 2
        if (capability.getVideoCodecType() != 0
                && capability.getVideoCodecType() != 1
                && capability.getVideoCodecType() != 2) {
            LogUtil.debug(TAG, "check capability video codecs error");
            return false;
        }

        if (capability.getFps() != 0 && (capability.getFps() < 30 || capability.getFps() > 60)) {
            LogUtil.debug(TAG, "check capability video fps error");
            return false;
        }

        if (capability.getGop() != 0
                && capability.getGop() != -1
                && (capability.getGop() < 30 || capability.getGop() > 600)) {
            LogUtil.debug(TAG, "check capability video gop error");
            return false;
        }

        if (capability.getDpi() != 0
                && (capability.getDpi() < 120
                || capability.getDpi() > 640)) {
            LogUtil.debug(TAG, "check capability video dpi error");
            return false;
        }

        if (!this.checkBitrate(capability)) {
            LogUtil.debug(TAG, "check capability video bitrate error");
            return false;
        }

        return true;
    }

    /**
     * connectDevice.
     *
     * @param pid pid
     * @param device device
     * @param sign sign
     * @return true if ok, otherwise false
     */
    public boolean connectDevice(int pid, ProjectionDevice device, String sign) {
        String failReason;

        if (TorriNiaSession.isMagicLink && device != null) {
            magicLinkManager.init(device.getDeviceType(), device.getDeviceId(), TorriNiaSession.specialDevTypeFlag, sign);
        }

        // Under MagicLink an invalid device is still let through. Only a null device is refused.
        if (device == null || (!device.isConnectable() && !TorriNiaSession.isMagicLink)) {
            failReason = "connectDevice return directly for invalid device.";
            LogUtil.debug(TAG, failReason);
            return false;
        }

        // The session is created here, so any capability stored earlier by setCapability for this
        // pid is applied before the connect. If it is rejected, the connect is not attempted.
        TorriNiaSession session = getOrCreateSession(pid);
        if (capabilities.containsKey(pid)) {
            boolean setCapability = session.setCapability(capabilities.get(pid), null);
            if (!setCapability) {
                failReason = "connectDevice setCapability fail.";
                LogUtil.debug(TAG, failReason);
                return false;
            }
        }

        // Only deviceType 5 turns process reporting on and fills in the report entry. Every other
        // type turns it off, so a flag left by an earlier connect does not carry over.
        int deviceType = device.getDeviceType();
        if (deviceType == 5) {
            LogUtil.debug(TAG, "connectDevice deviceType:" + deviceType + ",and record process to report.");
            ProcessReportUtil.resetEntry(true);
            if (TorriNiaSession.specialDevTypeFlag) {
                ProcessReportUtil.getEntry().setBusinessType(
                        ApDfxConstants.BusinessType.PC_PAD_ACCOMPANYING.getValue());
            } else {
                ProcessReportUtil.getEntry().setBusinessType(
                        ApDfxConstants.BusinessType.PHONE_PAD_COLLABORATION.getValue());
            }

            ProcessReportUtil.getEntry().setInitConnStartTime(System.currentTimeMillis());
            ProcessReportUtil.getEntry().setLocalType(ApDfxConstants.LocalType.SINK.getValue());
        } else {
            LogUtil.debug(TAG, "connectDevice deviceType:" + deviceType + ",and noNeedReport.");
            ProcessReportUtil.resetEntry(false);
        }

        // The result is whatever the session reports for the connect itself. Reporting setup above
        // does not affect it.
        return session.connectDevice(device, sign);
    }

    /**
     * Releases every session, then empties the map and drops all registered callbacks. After this
     * no client receives status notifications until it registers again.
     */
    public void releaseAllSessions() {
        for (Map.Entry<Integer, TorriNiaSession> entry : sessions.entrySet()) {
            entry.getValue().destroy();
        }

        sessions.clear();

        callbacks.destroy();
    }

    /**
     * disconnectDevice.
     *
     * @param pid pid
     * @param device device
     * @param sign sign
     * @return true if ok, otherwise false
     */
    public boolean disconnectDevice(int pid, ProjectionDevice device, String sign) {
        LogUtil.debug(TAG, "disconnect " + device);
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            // The session is told to disconnect before removeSession releases it and drops it from
            // the map.
            session.disconnect(device, sign);
            this.removeSession(pid);
        } else {
            LogUtil.debug(TAG, "disconnect failed for no this session.");
        }

        // The stored capability is dropped even when no session existed. A later connect for this
        // pid then runs without one until setCapability is called again.
        if (capabilities != null && capabilities.containsKey(pid)) {
            capabilities.remove(pid);
        }
        // Returns true whether or not a session was found.
        return true;
    }

    /**
     * Returns the session already mapped to pid, or builds one on its own started HandlerThread
     * and maps it. The thread name and the session's sequence number both use the current
     * sessionSeq.
     */
    public final synchronized TorriNiaSession getOrCreateSession(int pid) {
        TorriNiaSession newSession = null;
        TorriNiaSession session = sessions.get(pid);
        if (session == null) {
            HandlerThread receiverThread = new HandlerThread("TorriNiaSm-" + sessionSeq);
            receiverThread.start();

            newSession = new TorriNiaSession(
                    this.context,
                    receiverThread.getLooper(),
                    pid,
                    sessionSeq++,
                    this);
            // Keeps sequence numbers within 0..65534. For example, a session built with 65534
            // leaves sessionSeq at 65535, which is reset to 0 for the next session.
            if (sessionSeq >= 65535) {
                sessionSeq = 0;
            }

            sessions.put(pid, newSession);
        }
        return newSession != null ? newSession : session;
    }

    /**
     * inputJsonDataForCast.
     *
     * @param pid pid
     * @param type type
     * @param json json
     * @param sign sign
     * @return true if ok, otherwise false
     */
    public boolean inputJsonDataForCast(int pid, int type, String json, String sign) {
        // Unlike the other per-pid calls, this one creates the session if it is missing instead of
        // failing.
        TorriNiaSession session = getOrCreateSession(pid);
        if (session != null) {
            return session.inputJsonDataForCast(type, json, sign);
        } else {
            LogUtil.warn(TAG, "inputJsonDataForCast failed for no this session.");
            return false;
        }
    }

    /**
     * pause.
     *
     * @param pid pid
     * @param device device
     * @param sign sign
     * @return true if ok, otherwise false
     */
    public boolean pause(int pid, ProjectionDevice device, String sign) {
        LogUtil.debug(TAG, "pause " + device);
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            return session.pause(device, sign);
        }
        LogUtil.debug(TAG, "pause, no this session.");
        return false;
    }

    /**
     * play.
     *
     * @param pid pid
     * @param device device
     * @param sign sign
     * @return true if ok, otherwise false
     */
    public boolean play(int pid, ProjectionDevice device, String sign) {
        LogUtil.debug(TAG, "play " + device);
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            return session.play(device, sign);
        }
        LogUtil.debug(TAG, "play, no this session.");
        return false;
    }

    /**
     * readAvSyncData.
     *
     * @param pid pid
     * @param updateIndex updateIndex
     * @param sign sign
     * @return avsync data
     */
    public long[] readAvSyncData(int pid, int updateIndex, String sign) {
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            return session.getMediaParams(updateIndex, sign);
        } else {
            LogUtil.debug(TAG, "readAvSyncData failed for no this session.");
            // Callers get null, not an empty array, when no session exists for pid.
            return null;
        }
    }

    /**
     * registerCallback.
     *
     * @param pid pid
     * @param callback callback
     * @return true if ok, otherwise false
     */
    public boolean registerCallback(int pid, EventListener callback) {
        // The pid is not used. Callbacks live in one shared manager and receive notifications for
        // all sessions.
        LogUtil.debug(TAG, "ITaskBinder registerCallback.");
        if (callback == null) {
            return false;
        }
        callbacks.registerCallback(callback);

        return true;
    }

    /**
     * removeAvSyncCallback.
     *
     * @param pid pid
     * @param callback callback
     * @return true if ok, otherwise false
     */
    public boolean removeAvSyncCallback(int pid, AvSyncCallback callback) {
        LogUtil.debug(TAG, "ITaskBinder removeAcSyncCallback: " + (callback != null));
        TorriNiaSession session = sessions.get(pid);
        // A null callback is refused with the same result and log as a missing session.
        if (session != null && callback != null) {
            return session.removeMediaListener(callback);
        } else {
            LogUtil.debug(TAG, "removeAvSyncCallback failed for no this session.");
            return false;
        }
    }

    /**
     * Releases the session before unmapping it. A pid with no session is ignored.
     */
    public final void removeSession(int pid) {
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            session.destroy();
            sessions.remove(pid);
        }
    }

    /**
     * sendKeyEvent, 发送遥控器事件
     *
     * @param pid pid
     * @param event event
     * @param description description
     * @return  true if send ok, otherwise false
     */
    public boolean sendKeyEvent(int pid, KeyEvent event, String description) {
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            // Key events go through the session's sendRemoteCtrlKeyEvent, not the generic remote-control
            // path used for motion events.
            RemoteCtrlKeyEvent remoteCtrlEvent = new RemoteCtrlKeyEvent(event);
            return session.sendRemoteCtrlKeyEvent(remoteCtrlEvent, description);
        } else {
            LogUtil.debug(TAG, "sendKeyEvent failed for no this session.");
            return false;
        }
    }

    /**
     * sendMotionEvent, 发送鼠标事件
     *
     * @param pid pid
     * @param event event
     * @param description description
     * @return  true if send ok, otherwise false
     */
    public boolean sendMotionEvent(int pid, MotionEvent event, String description) {
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            // Scroll actions are wrapped as wheel events and all other actions as motion events.
            // Both go out through sendRemoteCtrlEvent.
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                RemoteCtrlEvent remoteCtrlEvent = new RemoteCtrlWheelEvent(event);
                return session.sendRemoteCtrlEvent(remoteCtrlEvent, description);
            } else {
                RemoteCtrlEvent remoteCtrlEvent = new RemoteCtrlMotionEvent(event);
                return session.sendRemoteCtrlEvent(remoteCtrlEvent, description);
            }
        } else {
            LogUtil.debug(TAG, "send motion event failed for no this session.");
            return false;
        }
    }

    /**
     * sendRemoteCtrlEvent, 发送remote ctrl事件
     *
     * @param pid pid
     * @param event event
     * @param description description
     * @return  true if send ok, otherwise false
     */
    public boolean sendRemoteCtrlEvent(int pid, RemoteCtrlEvent event,
                                       String description) {
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            return session.sendRemoteCtrlEvent(event, description);
        } else {
            LogUtil.debug(TAG, "sendKeyEvent failed for no this session.");
            return false;
        }
    }

    /**
     * onSessionState, send state change event to client
     *
     * @param pid pid
     * @param stateCode state code
     * @param extInfo ext info
     */
    public void onSessionState(int pid, int stateCode, String extInfo) {
        // On EVENT_DISCONNECTED the session is released and removed before listeners are told. A
        // listener reacting to the notification therefore no longer finds it.
        if (stateCode == EVENT_DISCONNECTED) {
            this.removeSession(pid);
        }

        // 通知状态到上层
        callbacks.sendEvent(pid, stateCode, "state", extInfo);
    }

    /**
     * sessionStatusNotify, 通知状态到上层
     *
     * @param pid pid
     * @param stateCode state code
     * @param description description
     * @param extInfo ext info
     */
    public void notifySessionStatus(int pid, int stateCode, String description, String extInfo) {
        LogUtil.debug(TAG, "sessionStatusNotify pid:" + pid + ",eventId:" + stateCode
                + ",description:" + description + ", extInfo:" + extInfo);

        callbacks.sendEvent(pid, stateCode, description, extInfo);
    }

    /**
     * setCapability.
     *
     * @param pid pid
     * @param capability torrinia capability
     * @param description description
     * @return true if ok, otherwise false
     */
    public boolean setCapability(int pid, TorriNiaCapability capability, String description) {
        String failReason;

        // Only a non-null capability that passes checkCapability is stored. It replaces any
        // earlier one for the pid and takes effect at the next connectDevice.
        if (capability == null) {
            failReason = "torriNia capability is null";
        } else if (!checkCapability(capability)) {
            failReason = "torriNia checkCapability fail";
        } else {
            this.capabilities.put(pid, capability);
            return true;
        }
        LogUtil.error(TAG, failReason);
        return false;
    }

    /**
     * setDisplayInfoChangeProcessor.
     *
     * @param pid pid
     * @param processor processor
     * @param description description
     */
    public void setDisplayInfoProcessor(int pid, DisplayInfoChangeProcessor processor, String description) {
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            // With no session for the pid, the processor is dropped and nothing is reported back
            // to the caller.
            session.setDisplayInfoProcessor(processor, description);
        } else {
            LogUtil.debug(TAG, "setDisplayInfoChangeProcessor failed for no this session.");
        }
    }

    /**
     * setRemoteCtrlEventProcessor.
     *
     * @param pid pid
     * @param processor processor
     * @param description description
     */
    public void setRemoteCtrlEventProcessor(int pid, RemoteCtrlEventProcessor processor, String description) {
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            // With no session for the pid, the processor is dropped and nothing is reported back
            // to the caller.
            session.setDisplayCallback(processor, description);
        } else {
            LogUtil.debug(TAG, "setRemoteCtrlEventProcessor failed for no this session.");
        }
    }

    /**
     * setSinkPlayerParameters.
     *
     * @param pid pid
     * @param audioIndex audio chl index
     * @param dataSize size of data
     * @param volume volume
     * @param latency latency
     * @param description description
     * @return true if ok, otherwise false
     */
    public boolean setSinkPlayerParameters(int pid, int audioIndex,
                                           int dataSize, int volume, int latency,
                                           String description) {
        TorriNiaSession session = sessions.get(pid);
        if (session != null) {
            // The binder passes x, y, width, height; setWindowSize takes width, height, x, y.
            return session.setWindowSize(volume, latency, audioIndex, dataSize, description);
        } else {
            LogUtil.debug(TAG, "set sink player parameters failed for no this session.");
            return false;
        }
    }
}
