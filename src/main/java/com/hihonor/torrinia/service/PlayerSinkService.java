/*
 * Hosts an Android bound service that exposes a PlayerSink binder interface and forwards each
 * incoming call to a TorriNiaManager controller. onCreate builds the shared state in order:
 * reporting setup, the application context, a DeviceRegistry, then the controller that receives
 * both, and finally ElviVikManager initialisation. onBind hands out a SinkBinder whose methods
 * check their arguments, read the calling process id from the binder and pass it with the
 * arguments to the controller; the methods that take a device id first resolve it through the
 * shared registry. Every transaction meets a permission check in onTransact before dispatch.
 * onUnbind stops the service, and onDestroy releases sessions, clears the registry and may end the
 * process on pad devices with limited memory.
 */
package com.hihonor.torrinia.service;

import zenravik.report.BigDataReporter;
import zenravik.report.ProcessReportUtil;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import app.remotectrl.AvSyncCallback;
import app.remotectrl.DisplayInfoChangeProcessor;
import app.remotectrl.EventListener;
import app.remotectrl.PlayerSink;
import app.remotectrl.RemoteCtrlEventProcessor;

import app.log.Logger;

import com.hihonor.torrinia.torrinia.TorriNiaSession;
import com.hihonor.hisightsdk.TorriNiaCapability;
import com.hihonor.hisightsdk.ProjectionDevice;
import com.hihonor.hisightsdk.RemoteCtrlEvent;

import torrinia.callback.TorriNiaManager;

import elvivik.devices.DeviceRegistry;
import elvivik.devices.ElviVikManager;

public class PlayerSinkService extends Service {
    private static final String TAG = "TorriNia-SinkService";

    /**
     * Created in onCreate with the context and registry. Every SinkBinder method reaches it
     * through getSinkController, and Android runs onCreate before any onBind, so it is set before
     * the first binder call.
     */
    public TorriNiaManager sinkController;
    /**
     * Application context set in onCreate; isMemoryWithinLimit uses it to obtain the
     * ActivityManager.
     */
    public Context context;
    /**
     * Device registry shared with the controller, which receives this same instance. The id-based
     * binder methods look devices up here, and onDestroy clears it.
     */
    public DeviceRegistry deviceRegistry;

    public PlayerSinkService() {
    }

    /**
     * Static accessor used by the inner SinkBinder; it returns whatever the field holds, so it
     * yields null before onCreate has run.
     */
    public static TorriNiaManager getSinkController(PlayerSinkService service) {
        return service.sinkController;
    }

    public static DeviceRegistry getDeviceRegistry(PlayerSinkService service) {
        return service.deviceRegistry;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a fresh SinkBinder, and all of them share this service's controller
        // and registry. The init end time is stamped first, then the init report is sent.
        Logger.info(TAG, "onBind.");
        ProcessReportUtil.getEntry().setInitServiceEndTime(System.currentTimeMillis());
        ProcessReportUtil.reportInitService();
        return new SinkBinder();
    }

    /**
     * Methods run on binder threads, so Binder.getCallingPid() inside them yields the remote
     * caller's process id, and that pid is the first argument of every controller call. Methods
     * ending in WithTag or taking extra pass that string on, where their plain counterparts pass
     * null in the same position.
     */
    public class SinkBinder extends PlayerSink.PlayerSinkStub {
        public SinkBinder() {
        }

        @Override
        public boolean setOutputSurface(Surface surface) {
            Logger.info(TAG, "setTorriNiaSurface " + surface);
            // A null surface or one that has already been released (isValid() is false) returns
            // false before the controller is touched.
            if (surface == null || !surface.isValid()) {
                Logger.error(TAG, "surface invalid.");
                return false;
            }
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).setSurface(pid, surface, null);
        }

        @Override
        public boolean isCapabilitySupported(TorriNiaCapability capability) {
            // The result is whatever the controller's setCapability returns for this caller with a
            // null tag.
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).setCapability(pid, capability, null);
        }

        @Override
        public boolean isDeviceSupported(ProjectionDevice projectionDevice) {
            // In magic-link mode (isMagicLink) a non-connectable device goes on to connectDevice
            // instead of being rejected here.
            if (projectionDevice == null || (!projectionDevice.isConnectable() && !TorriNiaSession.isMagicLink)) {
                Logger.error(TAG, "connect device failed caused by invalid parameter ");
                return false;
            }
            // After the connectable check, the device goes to the controller's connectDevice with
            // a null extra, and the connect result is returned.
            int pid = Binder.getCallingPid();
            // The uid is read only for the log line below.
            int uid = Binder.getCallingUid();
            Logger.info(TAG, "connectDevice " + projectionDevice.getDeviceName()
                    + ", pid " + pid + ", uid " + uid);
            return getSinkController(PlayerSinkService.this).connectDevice(pid, projectionDevice, null);
        }

        @Override
        public boolean registerEventListener(EventListener listener) {
            Logger.info(TAG, "ITaskBinder registerCallback: " + (listener == null ? false : true));
            // A null listener is refused with false; otherwise the listener and the caller's pid
            // go to registerCallback.
            if (listener == null) {
                return false;
            }
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).registerCallback(pid, listener);
        }

        @Override
        public boolean unregisterEventListener(EventListener listener) {
            Logger.info(TAG, "ITaskBinder unregisterCallback: " + (listener == null ? false : true));
            // Null is refused before the calling pid is read, as in registerEventListener.
            if (listener == null) {
                return false;
            }
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).unregisterCallback(pid, listener);
        }

        @Override
        public boolean registerAvSyncCallback(AvSyncCallback callback) {
            Logger.info(TAG, "ITaskBinder IAvSyncCallback: " + (callback == null ? false : true));
            // A null callback returns false; otherwise addAvSyncCallback decides the result.
            if (callback == null) {
                return false;
            }
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).addAvSyncCallback(pid, callback);
        }

        @Override
        public boolean unregisterAvSyncCallback(AvSyncCallback callback) {
            Logger.info(TAG, "ITaskBinder removeAvSyncCallback: " + (callback == null ? false : true));
            if (callback == null) {
                return false;
            }
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).removeAvSyncCallback(pid, callback);
        }

        @Override
        public void registerPlayerCallback(RemoteCtrlEventProcessor processor) {
            // Unlike the listener methods, a null processor is not refused: it is passed to
            // setRemoteCtrlEventProcessor as is, and any result is dropped because this method is
            // void.
            Logger.info(TAG, "setRemoteCtrlEventProcessor processor is null:" + (processor == null));
            int pid = Binder.getCallingPid();
            getSinkController(PlayerSinkService.this).setRemoteCtrlEventProcessor(pid, processor, null);
        }

        @Override
        public void addPlayerCallback(RemoteCtrlEventProcessor processor, String extraInfo) {
            // Same controller call as registerPlayerCallback, with extraInfo in place of null.
            Logger.info(TAG, "setRemoteCtrlEventProcessor processor is null:" + (processor == null));
            int pid = Binder.getCallingPid();
            getSinkController(PlayerSinkService.this).setRemoteCtrlEventProcessor(pid, processor, extraInfo);
        }

        @Override
        public void registerDisplayInfoProcessor(DisplayInfoChangeProcessor processor) {
            // A null processor is forwarded as is, with a null extra; addDisplayInfoProcessor
            // makes the same call with its extraInfo.
            Logger.info(TAG, "setDisplayInfoChangeProcessor processor is null:" + (processor == null));
            int pid = Binder.getCallingPid();
            getSinkController(PlayerSinkService.this).setDisplayInfoProcessor(pid, processor, null);
        }

        @Override
        public void addDisplayInfoProcessor(DisplayInfoChangeProcessor processor, String extraInfo) {
            Logger.info(TAG, "setDisplayInfoChangeProcessorEx processor is null:" + (processor == null) + ",extra info is null:" + (extraInfo == null));
            int pid = Binder.getCallingPid();
            getSinkController(PlayerSinkService.this).setDisplayInfoProcessor(pid, processor, extraInfo);
        }

        @Override
        public String getSessionId() {
            // The result comes from a fixed string, not from any session state or caller:
            // substring(10) drops the first ten characters of the twelve-character literal and
            // leaves its last two.
            int postfixLen = 10;
            String swVersion = "9.0.0.200.02";
            return (swVersion.substring(postfixLen));
        }

        @Override
        public boolean startSession(String deviceId) {
            Logger.info(TAG, "play " + deviceId);
            // TextUtils.isEmpty covers both a null and an empty id. Either one, or an id the
            // registry does not know, returns false without calling the controller; otherwise the
            // registered ProjectionDevice goes to play.
            if (TextUtils.isEmpty(deviceId)) {
                Logger.error(TAG, "id is empty！");
                return false;
            }
            int pid = Binder.getCallingPid();
            ProjectionDevice projectionDevice = getDeviceRegistry(PlayerSinkService.this).getDevice(deviceId);
            if (projectionDevice == null) {
                Logger.error(TAG, "not find this device");
                return false;
            }
            return getSinkController(PlayerSinkService.this).play(pid, projectionDevice, null);

        }

        @Override
        public boolean releaseSession(String deviceId) {
            Logger.info(TAG, "disconnectDevice " + deviceId);
            // Same id check and registry lookup as startSession, ending in the controller's
            // disconnectDevice with a null extra.
            if (TextUtils.isEmpty(deviceId)) {
                Logger.info(TAG, "id is empty. ");
                return false;
            }
            int pid = Binder.getCallingPid();
            ProjectionDevice projectionDevice = getDeviceRegistry(PlayerSinkService.this).getDevice(deviceId);
            if (projectionDevice == null) {
                Logger.error(TAG, "did not find the device");
                return false;
            }
            return getSinkController(PlayerSinkService.this).disconnectDevice(pid, projectionDevice, null);
        }

        @Override
        public boolean stopSession(String deviceId) {
            Logger.info(TAG, "pause " + deviceId);

            // Same id check and lookup again, ending in the controller's pause with a null extra.
            if (TextUtils.isEmpty(deviceId)) {
                Logger.info(TAG, "pause device is empty. ");
                return false;
            }
            int pid = Binder.getCallingPid();
            ProjectionDevice projectionDevice = getDeviceRegistry(PlayerSinkService.this).getDevice(deviceId);
            if (projectionDevice == null) {
                Logger.error(TAG, "did not find the device");
                return false;
            }
            return getSinkController(PlayerSinkService.this).pause(pid, projectionDevice, null);

        }

        @Override
        public boolean resumeDevice(ProjectionDevice projectionDevice, String extra) {
            // Applies the same connectable and magic-link check as isDeviceSupported, then calls
            // connectDevice with the caller's extra string; the uid again serves only the log.
            if (projectionDevice == null || (!projectionDevice.isConnectable() && !TorriNiaSession.isMagicLink)) {
                Logger.error(TAG, "connect device failed caused by invalid parameter ");
                return false;
            }
            int pid = Binder.getCallingPid();
            int uid = Binder.getCallingUid();
            Logger.info(TAG, "connectShareScreenDevice " + projectionDevice.getDeviceName()
                    + ", pid " + pid + ", uid " + uid);
            return getSinkController(PlayerSinkService.this).connectDevice(pid, projectionDevice, extra);
        }

        @Override
        public boolean disconnectDevice(ProjectionDevice projectionDevice, String extra) {
            // The pid is read and logged before the null check. The passed device object itself,
            // without a registry lookup, reaches the controller's disconnectDevice with extra.
            int pid = Binder.getCallingPid();
            Logger.info(TAG, "disconnectShareScreenDevice " + pid);
            if (projectionDevice != null) {
                return getSinkController(PlayerSinkService.this).disconnectDevice(pid, projectionDevice, extra);
            } else {
                Logger.error(TAG, "device not valid.");
                return false;
            }
        }

        @Override
        public boolean pauseDevice(ProjectionDevice projectionDevice, String extra) {
            // The passed device is used only for its id. The controller receives the registry's
            // instance for that id, not the caller's object, and the call made is play with extra;
            // a complete device object whose id is not registered still returns false.
            String deviceId = "";
            if (projectionDevice != null) {
                deviceId = projectionDevice.getDeviceId();
            } else {
                Logger.error(TAG, "device not valid.");
                return false;
            }
            Logger.info(TAG, "play " + deviceId + ", ExtInfo " + extra);
            if (TextUtils.isEmpty(deviceId)) {
                Logger.error(TAG, "id is empty！");
                return false;
            }
            int pid = Binder.getCallingPid();
            ProjectionDevice newProjectionDevice = getDeviceRegistry(PlayerSinkService.this).getDevice(deviceId);
            if (newProjectionDevice == null) {
                Logger.error(TAG, "not find this device");
                return false;
            }
            return getSinkController(PlayerSinkService.this).play(pid, newProjectionDevice, extra);
        }

        @Override
        public boolean connectDevice(ProjectionDevice projectionDevice, String extra) {
            // Same id-then-registry path as pauseDevice, ending in the controller's pause with
            // extra.
            String deviceId = "";
            if (projectionDevice != null) {
                deviceId = projectionDevice.getDeviceId();
            } else {
                Logger.error(TAG, "device not valid.");
                return false;
            }
            Logger.info(TAG, "pause " + deviceId + ", ExtInfo " + extra);

            if (TextUtils.isEmpty(deviceId)) {
                Logger.info(TAG, "pause device is empty. ");
                return false;
            }
            int pid = Binder.getCallingPid();
            ProjectionDevice newProjectionDevice = getDeviceRegistry(PlayerSinkService.this).getDevice(deviceId);
            if (newProjectionDevice == null) {
                Logger.error(TAG, "did not find the device");
                return false;
            }
            return getSinkController(PlayerSinkService.this).pause(pid, newProjectionDevice, extra);

        }

        @Override
        public boolean sendRemoteCtrlEvent(RemoteCtrlEvent event) {
            // A null event is refused before the pid is read; otherwise it is forwarded with a
            // null tag.
            if (event == null) {
                Logger.error(TAG, "sendInputMethodEvent event is null");
                return false;
            }
            Logger.info(TAG, "sendRemoteCtrlEvent");
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).sendRemoteCtrlEvent(pid, event, null);
        }

        @Override
        public boolean setOption(int option, String extra) {
            // Routes to inputJsonDataForCast with option in the int slot, extra in the first
            // string slot and null last.
            int pid = Binder.getCallingPid();
            Logger.warn(TAG, "inputJsonDataForCast in, pid is " + pid);
            return getSinkController(PlayerSinkService.this).inputJsonDataForCast(pid, option, extra, null);
        }

        @Override
        public boolean notifyEvent(int event, String param, String extra) {
            // Same controller method as setOption, but param fills the third argument and extra
            // the fourth.
            int pid = Binder.getCallingPid();
            Logger.warn(TAG, "inputJsonDataForCast in, pid is " + pid);
            return getSinkController(PlayerSinkService.this).inputJsonDataForCast(pid, event, param, extra);
        }

        @Override
        public boolean dispatchMotionEvent(MotionEvent event) {
            // Event time and action are logged only for a non-null event; the pid is then read,
            // and a null event returns false instead of reaching the controller.
            if (event != null) {
                Logger.debug(TAG, "sendMotionEvent, timeStap: " + event.getEventTime() + " action: " + event.getAction());
            }
            int pid = Binder.getCallingPid();
            if (event != null) {
                return getSinkController(PlayerSinkService.this).sendMotionEvent(pid, event, null);
            } else {
                Logger.error(TAG, "event is null.");
                return false;
            }
        }

        @Override
        public boolean submitFrames(int timeSharedFd, long[] extraInfo, String operationName) {
            // The descriptor number and long array go to writeAvSyncData as received, with
            // operationName last; applyFrameParams makes the same call with null there.
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).writeAvSyncData(pid, timeSharedFd, extraInfo, operationName);
        }

        @Override
        public long[] getTimestamps(int tunnelIdFd) {
            // Whatever readAvSyncData returns for this descriptor, with a null tag, goes back to
            // the remote caller.
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).readAvSyncData(pid, tunnelIdFd, null);
        }

        @Override
        public boolean applyFrameParams(int timeSharedFd, long[] extraInfo) {
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).writeAvSyncData(pid, timeSharedFd, extraInfo, null);
        }

        @Override
        public boolean setViewport(int x, int y, int width, int height) {
            // The rectangle values reach setSinkPlayerParameters as received, with a null tag.
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).setSinkPlayerParameters(pid, x, y, width, height, null);
        }

        @Override
        public boolean dispatchMotionEventWithTag(MotionEvent motionEvent, String extra) {
            if (motionEvent != null) {
                Logger.debug(TAG, "sendMotionEvent, timeStap: " + motionEvent.getEventTime() + " action: " + motionEvent.getAction());
            }
            int pid = Binder.getCallingPid();
            if (motionEvent != null) {
                return getSinkController(PlayerSinkService.this).sendMotionEvent(pid, motionEvent, extra);
            } else {
                Logger.error(TAG, "event is null.");
                return false;
            }
        }

        @Override
        public boolean dispatchKeyEventWithTag(KeyEvent event, String tag) {
            if (event != null) {
                Logger.debug(TAG, "sendKeyEvent, timeStap: " + event.getEventTime() + " action: " + event.getAction());
            }
            int pid = Binder.getCallingPid();
            if (event != null) {
                return getSinkController(PlayerSinkService.this).sendKeyEvent(pid, event, tag);
            } else {
                Logger.error(TAG, "event is null.");
                return false;
            }
        }

        @Override
        public boolean setOutputSurfaceWithTag(Surface surface, String tag) {
            // Same surface validity check as setOutputSurface, with tag passed to setSurface.
            Logger.info(TAG, "setTorriNiaSurface " + surface);
            if (surface == null || !surface.isValid()) {
                Logger.error(TAG, "surface invalid.");
                return false;
            }

            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).setSurface(pid, surface, tag);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent keyEvent) {
            if (keyEvent != null) {
                Logger.debug(TAG, "sendKeyEvent, timeStap: " + keyEvent.getEventTime() + " action: " + keyEvent.getAction());
            }
            int pid = Binder.getCallingPid();
            if (keyEvent != null) {
                return getSinkController(PlayerSinkService.this).sendKeyEvent(pid, keyEvent, null);
            } else {
                Logger.error(TAG, "event is null.");
                return false;
            }
        }

        @Override
        public boolean setViewportWithTag(int x, int y, int width, int height, String tag) {
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).setSinkPlayerParameters(pid, x, y, width, height, tag);
        }

        @Override
        public boolean sendRemoteCtrlEventWithTag(RemoteCtrlEvent remoteCtrlEvent, String tag) {
            if (remoteCtrlEvent == null) {
                Logger.error(TAG, "sendInputMethodEvent event is null");
                return false;
            }
            Logger.info(TAG, "sendRemoteCtrlEvent");
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).sendRemoteCtrlEvent(pid, remoteCtrlEvent, tag);
        }

        @Override
        public boolean isCapabilitySupportedWithTag(TorriNiaCapability capability, String tag) {
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).setCapability(pid, capability, tag);
        }

        @Override
        public long[] getTimestampsWithTag(int tablePtrFd, String tag) {
            int pid = Binder.getCallingPid();
            return getSinkController(PlayerSinkService.this).readAvSyncData(pid, tablePtrFd, tag);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Reject callers that do not hold the TorriNia access permission
            if (checkCallingPermission("com.hihonor.permission.TORRINIA_ACCESS") == PackageManager.PERMISSION_DENIED) {
                Logger.info(TAG, "permission denied.");
                return false;
            }
            // Only reached once the caller holds the TorriNia access permission; every interface
            // method below arrives through this call, so the check gates all of them.
            // checkCallingPermission runs on the service context and checks the IPC caller, which
            // is valid here because onTransact runs on the binder thread that carries the caller's
            // identity.
            return super.onTransact(code, data, reply, flags);
        }
    }

    @Override
    public void onCreate() {
        Logger.info(TAG, "onCreate.");
        super.onCreate();
        // The reporter is initialised and ProcessReportUtil.createEntry() runs here, before any
        // onBind, where getEntry() is later called to stamp the init end time.
        BigDataReporter.getInstance().init(getApplicationContext());
        ProcessReportUtil.createEntry();
        // The application context is stored before the registry and controller are built, because
        // TorriNiaManager takes it in its constructor.
        context = getApplicationContext();
        deviceRegistry = new DeviceRegistry();
        sinkController = new TorriNiaManager(context, deviceRegistry);
        // ElviVikManager is initialised last, after the controller exists; onDestroy calls its
        // deInit.
        ElviVikManager.getInstance().init(context);
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");
        super.onDestroy();
        // The pad flag is captured before releaseAllSessions and clearDevices run.
        boolean isPad = sinkController.isPadDevice();
        sinkController.releaseAllSessions();
        deviceRegistry.clearDevices();
        // On a pad whose total memory is at most 4 GiB, killProcess(myPid()) ends this service's
        // own process and every component running in it.
        if (isPad && isMemoryWithinLimit()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        ElviVikManager.getInstance().deInit();
    }

    // Returns true if the device's total memory is at most 4G.
    public final boolean isMemoryWithinLimit() {
        // 4 × 1024³ = 4,294,967,296 bytes. A totalMem of 3,900,000,000 returns true; 6,442,450,944
        // (6 GiB) exceeds it and returns false; exactly 4,294,967,296 still returns true because
        // the test is strictly greater-than.
        long maxMemorySize = 1024L * 1024L * 1024L * 4;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        // A missing ActivityManager counts as not within the limit, so onDestroy then skips the
        // kill.
        if (am == null) {
            Logger.error(TAG, "activityManager is null");
            return false;
        }
        am.getMemoryInfo(outInfo);
        if (outInfo.totalMem > maxMemorySize) {
            Logger.info(TAG, "total memory is bigger than 4G");
            return false;
        }
        return true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info(TAG, "onUnbind. ");
        // The service stops itself as soon as a client unbinds; Android keeps it alive while other
        // clients remain bound. Returning false means onRebind is not requested for later binds.
        stopSelf();
        return false;
    }
}
