/*
 * Receives device change notifications from a remote device manager and passes them on to local
 * listeners. start checks whether the service already reports itself usable, fills the match-type
 * map and registers the single NotificationReceiver with a watch request; stop clears every
 * listener collection and unregisters that receiver. Each incoming notification is handled on a
 * new thread by dispatchNotification, which picks a handler by change type. Device observers in
 * three match-type sets are called through the shared executor, per-node DeviceDetailWatcher
 * entries get direct calls, and OTA listeners keyed by node id are each called on a fresh thread.
 * setExecutor must be called before notifications arrive, since every dispatch checks the executor
 * first.
 */
package devicemanager.watcher;

import android.os.Bundle;
import android.os.RemoteException;

import com.hihonor.devicemanager.Characteristic;
import com.hihonor.devicemanager.SessionHandle;
import com.hihonor.devicemanager.device.DeviceUnwatchRequest;
import com.hihonor.devicemanager.device.DeviceWatchRequest;
import com.hihonor.devicemanager.notification.DeviceChangeNotification;
import com.hihonor.devicemanager.notification.DeviceChangeNotification.DeviceChangeType;
import com.hihonor.devicemanager.notification.OnlineStatusChangeInfo;
import com.hihonor.devicemanager.notification.OnlineStatusChangeInfo.NotificationMatchType;
import com.hihonor.devicemanager.notification.OnlineStatusChangeInfo.OnlineStatusChangeType;
import com.hihonor.devicemanager.notification.ProfileChangeInfo;
import com.hihonor.devicemanager.notification.RegisterInfo;
import com.hihonor.devicemanager.ota.DeviceVersion;
import com.hihonor.devicemanager.parcelabledata.ParcelableInteger;

import appcommon.DmLog;
import appcommon.StringMaskUtils;
import appcommon.TextValidator;
import observer.DeviceObserver;
import ota.listener.OtaUpdateListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * This class only reads, re-keys, removes and clears entries in the observer sets, detailWatchers
 * and otaListeners; it never adds to them.
 */
public class DeviceWatcher {
    public final String tag = "DeviceWatcher";

    /**
     * Set by start just before the watch request is sent, and it stays set even when that request
     * then fails with a RemoteException.
     */
    public IDeviceManager remoteService;

    /**
     * Runs observer callbacks and the ready callback. dispatchNotification, notifyObservers and
     * start each drop their work with an error log when it is null or shut down, so it must be set
     * before start and kept running while notifications arrive.
     */
    public ExecutorService executor;

    /**
     * Read and written only while holding lock. It may be null, in which case readiness is ignored
     * without a log.
     */
    public SessionHandle.ReadyCallback readyCallback;

    /**
     * Guards readyCallback. Both ready paths run onReady while holding it, so setReadyCallback and
     * stop's unwatch call wait for a running onReady to return.
     */
    public final Object lock = new Object();

    // device observers
    public final Set<DeviceObserver> matchAllObservers = Collections.synchronizedSet(new HashSet<DeviceObserver>());

    /**
     * MATCH_CLOUD observers. Besides online-status changes of that match type, they also get
     * register, unregister, status, profile and name changes.
     */
    public final Set<DeviceObserver> cloudObservers = Collections.synchronizedSet(new HashSet<DeviceObserver>());

    /**
     * Reached only through online-status notifications whose match type is MATCH_NEARBY; no other
     * handler notifies this set.
     */
    public final Set<DeviceObserver> nearbyObservers = Collections.synchronizedSet(new HashSet<DeviceObserver>());

    // all device observer's map
    public final Map<OnlineStatusChangeInfo.NotificationMatchType, Set<DeviceObserver>> observersByMatchType = new HashMap<>();

    // device detail watchers map
    public final Map<String, DeviceDetailWatcher> detailWatchers = Collections.synchronizedMap(new HashMap<>());

    // ota observers's map
    public final Map<String, Set<OtaUpdateListener>> otaListeners = new HashMap<>();

    /**
     * The one receiver instance sent in both the watch and the unwatch request, so the same object
     * stands for this watcher on both remote calls.
     */
    public final NotificationReceiver callback = new NotificationReceiver();

    /**
     * Sent as the node id of the watch and unwatch requests. Handlers use the notification's
     * service id instead, in locals that shadow this field under the same name.
     */
    public final String nodeId;

    /**
     * Passed only to the watch request; stop's unwatch request sends 0 instead.
     */
    public final int watchType;

    /**
     * Executor and ready callback start null here and are set separately before start.
     */
    public DeviceWatcher(String nodeId, int watchType) {
        this.nodeId = nodeId;
        this.watchType = watchType;
    }

    /**
     * The remote side calls onDeviceChanged; the other members are helpers for its dispatch. As an
     * inner class it reads the outer executor, readyCallback and listener collections.
     */
    public final class NotificationReceiver extends IDeviceWatcher.Stub {
        /**
         * Holds lock while onReady runs, so a concurrent setReadyCallback or stop waits until the
         * callback returns.
         */
        private void notifyServiceReady() {
            synchronized (lock) {
                if (readyCallback != null) {
                    readyCallback.onReady();
                }
            }
        }

        /**
         * Each of the six OTA helpers forwards one payload to a fixed listener method: state to
         * onInstallResult, a new version to onVersionDownloaded, an MCU version to
         * onNewVersionFound, a download timeout's network type to onCheckResult, progress to
         * onUpgradeResult and the auto-switch value to onDownloadResult.
         */
        public static void notifyOtaStateChanged(int state, OtaUpdateListener otaUpdateListener) {
            otaUpdateListener.onInstallResult(state);
        }

        /**
         * dispatchNotification calls this only after an instanceof DeviceVersion check, so the
         * cast matches the payload.
         */
        public static void notifyOtaNewVersion(Object otaObj, OtaUpdateListener otaUpdateListener) {
            otaUpdateListener.onVersionDownloaded((DeviceVersion) otaObj);
        }

        public static void notifyOtaMcuNewVersion(Object otaObj, OtaUpdateListener otaUpdateListener) {
            otaUpdateListener.onNewVersionFound((DeviceVersion) otaObj);
        }

        public static void notifyOtaDownloadTimeout(int netWorkType, OtaUpdateListener otaUpdateListener) {
            otaUpdateListener.onCheckResult(netWorkType);
        }

        public static void notifyOtaProgress(int progress, OtaUpdateListener otaUpdateListener) {
            otaUpdateListener.onUpgradeResult(progress);
        }

        public static void notifyOtaAutoSwitch(int autoSwitch, OtaUpdateListener otaUpdateListener) {
            otaUpdateListener.onDownloadResult(autoSwitch);
        }

        /**
         * Runs on the thread started by onDeviceChanged, so all dispatch work, including executor
         * posting and OTA thread creation, happens off the caller's thread.
         */
        private void dispatchNotificationAsync(DeviceChangeNotification notification) {
            dispatchNotification(notification);
        }

        /**
         * Returns to the remote caller at once. Each notification gets its own new thread, so two
         * notifications sent back to back may be dispatched in either order.
         */
        @Override
        public void onDeviceChanged(DeviceChangeNotification deviceChangeNotification) {
            if (deviceChangeNotification == null) {
                DmLog.info(tag, "onNotify: notification is null, no need to notify.");
                return;
            }
            new Thread(() -> {
                dispatchNotificationAsync(deviceChangeNotification);
            }).start();
        }

        /**
         * A null change type ends dispatch before the executor check. ServiceReady is handled
         * first and returns, so it never reaches the switch or the closing log line.
         */
        public final void dispatchNotification(DeviceChangeNotification deviceChangeNotification) {
            DeviceChangeType changType = deviceChangeNotification.getChangeType();
            if (changType == null) {
                DmLog.error(tag, "changType is null, no need to notify.");
                return;
            }
            DmLog.info(tag, "dispatch: received device change notification, nodeId: "
                    + StringMaskUtils.maskMiddle(deviceChangeNotification.getServiceId())
                    + ", changeType: " + changType);
            // This check also stops the OTA cases, even though they start their own threads and do
            // not use the executor.
            if (executor == null || executor.isShutdown()) {
                DmLog.error(tag, "executorService is null or shutdown, return.");
                return;
            }
            // Readiness is posted to the executor rather than called inline, so onReady runs on an
            // executor thread.
            if (changType == DeviceChangeType.ServiceReady) {
                executor.execute(() -> notifyServiceReady());
                return;
            }
            switch (deviceChangeNotification.getChangeType()) {
                case DeviceRegisterChange:
                    handleRegister(deviceChangeNotification);
                    break;
                case DeviceUnregisterChange:
                    handleUnregister(deviceChangeNotification);
                    break;
                case DeviceOnlineStatusChange:
                    handleOnlineStatusChange(deviceChangeNotification);
                    break;
                case DeviceProfileChange:
                    handleProfileChange(deviceChangeNotification);
                    break;
                // Each OTA case dispatches only when the payload has the expected class; a payload
                // of another class or a null payload is dropped without a log. For example, a
                // DeviceOtaProgressChanged notification whose ParcelableInteger holds 40 makes
                // every listener filed under the notification's service id get
                // onUpgradeResult(40), each on its own thread.
                case DeviceOtaStatusChanged: {
                    Object parcelData = deviceChangeNotification.getPayload();
                    if (parcelData instanceof ParcelableInteger) {
                        int state = ((ParcelableInteger) parcelData).getValue();
                        notifyOtaListeners(deviceChangeNotification.getServiceId(), state,
                                (otaUpdateListener) -> notifyOtaStateChanged(state, otaUpdateListener));
                    }
                    break;
                }
                case DeviceOtaNewVersionChanged: {
                    Object parcelData = deviceChangeNotification.getPayload();
                    if (parcelData instanceof DeviceVersion) {
                        notifyOtaListeners(deviceChangeNotification.getServiceId(), parcelData,
                                (otaUpdateListener) -> notifyOtaNewVersion(parcelData, otaUpdateListener));
                    }
                    break;
                }
                case DeviceOtaMCUNewVersionChanged: {
                    Object parcelData = deviceChangeNotification.getPayload();
                    if (parcelData instanceof DeviceVersion) {
                        notifyOtaListeners(deviceChangeNotification.getServiceId(), parcelData,
                                (otaUpdateListener) -> notifyOtaMcuNewVersion(parcelData, otaUpdateListener));
                    }
                    break;
                }
                case DeviceOtaDownloadTimeoutChanged: {
                    Object parcelData = deviceChangeNotification.getPayload();
                    if (parcelData instanceof ParcelableInteger) {
                        int netWorkType = ((ParcelableInteger) parcelData).getValue();
                        notifyOtaListeners(deviceChangeNotification.getServiceId(), netWorkType,
                                (otaUpdateListener) -> notifyOtaDownloadTimeout(netWorkType, otaUpdateListener));
                    }
                    break;
                }
                case DeviceOtaProgressChanged: {
                    Object parcelData = deviceChangeNotification.getPayload();
                    if (parcelData instanceof ParcelableInteger) {
                        int progress = ((ParcelableInteger) parcelData).getValue();
                        notifyOtaListeners(deviceChangeNotification.getServiceId(), progress,
                                (otaUpdateListener) -> notifyOtaProgress(progress, otaUpdateListener));
                    }
                    break;
                }
                case DeviceOtaAutoSwitchChanged: {
                    Object parcelData = deviceChangeNotification.getPayload();
                    if (parcelData instanceof ParcelableInteger) {
                        int autoSwitch = ((ParcelableInteger) parcelData).getValue();
                        notifyOtaListeners(deviceChangeNotification.getServiceId(), autoSwitch,
                                (otaUpdateListener) -> notifyOtaAutoSwitch(autoSwitch, otaUpdateListener));
                    }
                    break;
                }
                case LocalDeviceNodeIdChange:
                    handleLocalNodeIdChange(deviceChangeNotification);
                    break;
                case DeviceNameChanged:
                    handleDeviceNameChange(deviceChangeNotification);
                    break;
                case DeviceStatusChanged:
                    handleStatusChange(deviceChangeNotification);
                    break;
                case DeviceCharacteristicChange:
                    handleCharacteristicChange(deviceChangeNotification);
                    break;
                // Change types without a case notify nobody but still reach the log line below.
                default:
                    break;
            }
            DmLog.info(tag, "on" + deviceChangeNotification.getChangeType() + ", msg send to observers done");
        }
    }

    public static void invokeObserver(Consumer<DeviceObserver> method, DeviceObserver observer) {
        method.accept(observer);
    }

    public static void invokeOtaListener(Consumer<OtaUpdateListener> method, OtaUpdateListener listener) {
        method.accept(listener);
    }

    /**
     * Each observer gets its own executor task, so observers run independently of one another, in
     * whatever order the executor schedules them.
     */
    private void postObserverCallback(Consumer<DeviceObserver> method, DeviceObserver observer) {
        executor.execute(() -> invokeObserver(method, observer));
    }

    /**
     * Starts a new thread per listener call instead of using the executor.
     */
    public static void postOtaListenerCallback(Consumer<OtaUpdateListener> method, OtaUpdateListener listener) {
        new Thread(() -> invokeOtaListener(method, listener)).start();
    }

    /**
     * The same locked call as NotificationReceiver's notifyServiceReady; start posts this one when
     * the service already reports itself usable.
     */
    private void notifyReadyCallback() {
        synchronized (lock) {
            if (readyCallback != null) {
                readyCallback.onReady();
            }
        }
    }

    /**
     * An empty or null observer set is logged as an error and nothing is posted, which is the
     * normal path when no observer of that kind exists. forEach on a Collections.synchronizedSet
     * holds the set's lock while posting, so concurrent adds or removes wait until every task is
     * queued.
     */
    public final void notifyObservers(Set<DeviceObserver> observers,
                                 Consumer<DeviceObserver> method) {
        if (executor == null || executor.isShutdown()) {
            DmLog.error(tag, "notifyDeviceObserversOnThread: executorService is null or shutdown, return.");
            return;
        }
        if (observers == null || observers.isEmpty() || method == null) {
            DmLog.error(tag, "notifyDeviceObserversOnThread: invalid arguments, return.");
            return;
        }
        observers.forEach(observer -> postObserverCallback(method, observer));
    }

    /**
     * val is only checked for null and is not passed on; the listener callback already captures
     * the payload it delivers.
     */
    public final <T> void notifyOtaListeners(String nodeId, T val, Consumer<OtaUpdateListener> listener) {
        if (val == null) {
            DmLog.error(tag, "notifyOtaListenersWithFilter: nodeId: "
                + StringMaskUtils.maskMiddle(nodeId) + ", val is null, return");
            return;
        }
        // The lookup uses the notification's service id. A node with no entry, or with an empty
        // set, gets nothing beyond the error log.
        Set<OtaUpdateListener> listeners = otaListeners.get(nodeId);
        if (listeners == null || listeners.isEmpty()) {
            DmLog.error(tag, "notifyOtaListenersWithFilter: nodeId: "
                + StringMaskUtils.maskMiddle(nodeId)
                + ",  ota listeners of this device is null or empty, return");
            return;
        }
        listeners.forEach((otaListener) -> postOtaListenerCallback(listener, otaListener));
        DmLog.info(tag, "notifyOtaListenersWithFilter: nodeId: "
            + StringMaskUtils.maskMiddle(nodeId) + ",  notified ota listeners count: "
            + listeners.size());
    }

    /**
     * The All and Cloud variants call the same observer method. Register goes to onRegistered,
     * unregister to onUnregistered, online to onOnline and offline to onOffline. Status, update,
     * profile and name changes all go to onChanged, so an observer cannot tell those four apart
     * from the arguments.
     */
    public static void notifyAllRegistered(String objId, String serviceId, DeviceObserver observer) {
        observer.onRegistered(objId, serviceId);
    }

    public static void notifyCloudRegistered(String objId, String serviceId, DeviceObserver observer) {
        observer.onRegistered(objId, serviceId);
    }

    public static void notifyAllStatusChanged(String objId, String serviceId, DeviceObserver observer) {
        observer.onChanged(objId, serviceId);
    }

    public static void notifyCloudStatusChanged(String objId, String serviceId, DeviceObserver observer) {
        observer.onChanged(objId, serviceId);
    }

    public static void notifyAllOffline(String objId, String serviceId, DeviceObserver observer) {
        observer.onOffline(objId, serviceId);
    }

    public static void notifyAllUpdate(String objId, String serviceId, DeviceObserver observer) {
        observer.onChanged(objId, serviceId);
    }

    public static void notifyAllOnline(String objId, String serviceId, DeviceObserver observer) {
        observer.onOnline(objId, serviceId);
    }

    public static void notifyAllUnregistered(String objId, String serviceId, DeviceObserver observer) {
        observer.onUnregistered(objId, serviceId);
    }

    public static void notifyCloudUnregistered(String objId, String serviceId, DeviceObserver observer) {
        observer.onUnregistered(objId, serviceId);
    }

    public static void notifyAllProfileChanged(String objId, String serviceId, DeviceObserver observer) {
        observer.onChanged(objId, serviceId);
    }

    public static void notifyCloudProfileChanged(String objId, String serviceId, DeviceObserver observer) {
        observer.onChanged(objId, serviceId);
    }

    public static void notifyAllNameChanged(String objId, String serviceId, DeviceObserver observer) {
        observer.onChanged(objId, serviceId);
    }

    public static void notifyCloudNameChanged(String objId, String serviceId, DeviceObserver observer) {
        observer.onChanged(objId, serviceId);
    }

    /**
     * Set this before start so the checks in start and dispatchNotification find an executor.
     */
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Takes lock so the callback is not replaced while onReady is running on another thread.
     */
    public void setReadyCallback(SessionHandle.ReadyCallback readyCallback) {
        synchronized (lock) {
            this.readyCallback = readyCallback;
        }
    }

    // 开始监听
    public void start(IDeviceManager service) {
        // When the service already reports itself usable, the ready callback is posted right away
        // instead of waiting for a ServiceReady notification. If the executor is then missing or
        // shut down, start returns here before storing the service, filling the match-type map or
        // sending the watch request.
        if (service == null) {
            DmLog.warn(tag, "start: remote null");
            return;
        }
        if (checkServiceUsable(service)) {
            DmLog.info(tag, "service has been ready. do callback right now");
            if (executor == null || executor.isShutdown()) {
                DmLog.error(tag, "executorService is null or shutdown, return.");
                return;
            }
            executor.execute(() -> notifyReadyCallback());
        }
        remoteService = service;
        // Filling observersByMatchType here lets online-status notifications reach the three
        // observer sets. Before start the map is empty, and only detail watchers receive those
        // notifications.
        registerMatchTypeObservers();
        try {
            // A RemoteException is only logged. remoteService stays set and the match-type map
            // stays filled, with no watch registered.
            DeviceWatchRequest deviceWatchRequest = new DeviceWatchRequest(nodeId, callback, watchType);
            service.watchDevice(deviceWatchRequest);
        } catch (RemoteException re) {
            DmLog.error(tag, "Failed to add watcher to remote");
        }
    }

    /**
     * Writes false under the key, hands the bundle to setParams, then reads the key back. The
     * result is true only if the bundle holds true for it after the call; a RemoteException yields
     * false.
     */
    public final boolean checkServiceUsable(IDeviceManager service) {
        final String checkServiceUsableKey = "checkServiceUsableKey";
        try {
            Bundle params = new Bundle();
            params.putBoolean(checkServiceUsableKey, false);
            service.setParams(params);
            return params.getBoolean(checkServiceUsableKey);
        } catch (RemoteException e) {
            DmLog.warn(tag, "checkServiceUsable: check service usable catch a remote exception");
        }
        return false;
    }

    /**
     * Clears the local registries first, even when service is null. observersByMatchType keeps its
     * entries, which now point at the emptied sets. Tasks already posted to the executor or OTA
     * threads still run, because each captured its observer or listener before the clear. The
     * unwatch request sends the same callback object with watch type 0.
     */
    public void stop(IDeviceManager service) {
        matchAllObservers.clear();
        cloudObservers.clear();
        nearbyObservers.clear();
        detailWatchers.clear();
        otaListeners.clear();
        DmLog.info(tag, "stop: clear observers done");
        synchronized (lock) {
            if (service != null) {
                try {
                    DeviceUnwatchRequest request = new DeviceUnwatchRequest(nodeId, callback, 0);
                    service.unwatchDevice(request);
                } catch (RemoteException re) {
                    DmLog.error(tag, "Failed to delete watcher to remote");
                }
            }
        }
    }

    /**
     * Maps each match type to the live set rather than a copy, so observers added to a set later
     * are also found through the map.
     */
    public final void registerMatchTypeObservers() {
        observersByMatchType.put(NotificationMatchType.MATCH_ALL, matchAllObservers);
        observersByMatchType.put(NotificationMatchType.MATCH_CLOUD, cloudObservers);
        observersByMatchType.put(NotificationMatchType.MATCH_NEARBY, nearbyObservers);
    }

    /**
     * Both objId and the service id must be non-empty, and the payload must carry RegisterInfo.
     * Observers receive the RegisterInfo's service id as their second argument, while the
     * notification's service id, held in the local nodeId, is only logged. Only MATCH_ALL and
     * MATCH_CLOUD observers are told.
     */
    public final void handleRegister(DeviceChangeNotification notification) {
        if (notification == null || !TextValidator.isNonEmptyString(notification.getObjId())
                || !TextValidator.isNonEmptyString(notification.getServiceId())) {
            DmLog.error(tag, "handleRegisterNotification: notification is invalid");
            return;
        }
        String objId = notification.getObjId();
        String nodeId = notification.getServiceId();
        RegisterInfo info = (RegisterInfo) notification.getPayload();
        if (info == null) {
            DmLog.error(tag, "handleRegisterNotification: registerInfo is null, return");
            return;
        }
        String serviceId = info.getServiceId();
        try {
            DmLog.info(tag, "handleRegisterNotification: device registered, nodeId: "
                    + StringMaskUtils.maskMiddle(nodeId) + ", observers count: [MATCH_ALL: "
                    + matchAllObservers.size() + ", MATCH_CLOUD: " + cloudObservers.size()
                    + ", MATCH_NEARBY: " + nearbyObservers.size() + "]");
            notifyObservers(matchAllObservers,
                    (observer) -> notifyAllRegistered(objId, serviceId, observer));
            notifyObservers(cloudObservers,
                    (observer) -> notifyCloudRegistered(objId, serviceId, observer));
        } catch (ClassCastException e) {
            DmLog.error(tag, "handleRegisterNotification: " + e.getLocalizedMessage());
        }
    }

    /**
     * Only the service id is validated, so objId may be empty or null. Observers get onChanged
     * with the node id first and the object id second.
     */
    public final void handleStatusChange(DeviceChangeNotification notification) {
        if (notification == null || !TextValidator.isNonEmptyString(notification.getServiceId())) {
            DmLog.error(tag, "handleStatusChangeNotification: notification is null or nodeId is invalid");
            return;
        }
        String nodeId = notification.getServiceId();
        String objId = notification.getObjId();
        DmLog.info(tag, "handleStatusChangeNotification: nodeId: "
            + StringMaskUtils.maskMiddle(nodeId) + ", DeviceObservers count: [MATCH_ALL: "
            + matchAllObservers.size() + ", MATCH_CLOUD: " + cloudObservers.size()
            + ", MATCH_NEARBY: " + nearbyObservers.size() + "]");
        notifyObservers(matchAllObservers,
            (observer) -> notifyAllStatusChanged(nodeId, objId, observer));
        notifyObservers(cloudObservers,
            (observer) -> notifyCloudStatusChanged(nodeId, objId, observer));
    }

    /**
     * After observers are queued, the node's detail watcher, if any, is told on this dispatch
     * thread, possibly before those observers run. It is then dropped from detailWatchers, so
     * later notifications for that node reach no detail watcher until one is added again.
     */
    public final void handleUnregister(DeviceChangeNotification notification) {
        if (notification == null || !TextValidator.isNonEmptyString(notification.getObjId())
                || !TextValidator.isNonEmptyString(notification.getServiceId())) {
            DmLog.error(tag, "handleUnregisterNotification: notification is invalid");
            return;
        }
        String objId = notification.getObjId();
        String nodeId = notification.getServiceId();
        try {
            DmLog.info(tag, "handleUnregisterNotification: device unregistered, nodeId: "
                + StringMaskUtils.maskMiddle(nodeId) + ", DeviceObservers count: [MATCH_ALL: "
                + matchAllObservers.size() + ", MATCH_CLOUD: " + cloudObservers.size()
                + ", MATCH_NEARBY: " + nearbyObservers.size() + "]");
            notifyObservers(matchAllObservers,
                (observer) -> notifyAllUnregistered(nodeId, objId, observer));
            notifyObservers(cloudObservers,
                (observer) -> notifyCloudUnregistered(nodeId, objId, observer));
            DeviceDetailWatcher detailWatcher = detailWatchers.get(nodeId);
            if (detailWatcher == null) {
                DmLog.debug(tag, "handleUnregisterNotification: can not find the target watcher, nodeId: "
                    + StringMaskUtils.maskMiddle(nodeId));
                return;
            }
            detailWatcher.onDeviceUnregistered(objId);
            DmLog.info(tag, "device unregistered, remove its detail watcher, nodeId: "
                + StringMaskUtils.maskMiddle(nodeId));
            detailWatchers.remove(nodeId);
        } catch (ClassCastException e) {
            DmLog.error(tag, "handleUnregisterNotification: " + e.getLocalizedMessage());
        }
    }

    /**
     * Picks the observer set from the payload's match type, so each notification reaches at most
     * one set. For example, MATCH_CLOUD with OFFLINE queues onOffline(nodeId, objId) for every
     * cloud observer, and the node's detail watcher then gets the whole payload.
     */
    public final void handleOnlineStatusChange(DeviceChangeNotification notification) {
        if (notification == null || !TextValidator.isNonEmptyString(notification.getServiceId())) {
            DmLog.error(tag, "handleOnlineStatusChangedNotification: notification is invalid");
            return;
        }
        String nodeId = notification.getServiceId();
        String objId = notification.getObjId();
        OnlineStatusChangeInfo onlineStatusChangeInfo = (OnlineStatusChangeInfo) notification.getPayload();
        if (onlineStatusChangeInfo == null) {
            DmLog.error(tag,
                    "handleOnlineStatusChangedNotification: onlineStatusChangeInfo is null, return");
            return;
        }
        try {
            NotificationMatchType matchType = onlineStatusChangeInfo.getMatchType();
            Set<DeviceObserver> observers = observersByMatchType.get(matchType);
            // With no observer in the set for this match type, only the device's DetailWatcher
            // below gets the online status change.
            if (observers == null || observers.isEmpty()) {
                DmLog.debug(tag, "handleOnlineStatusChangedNotification: matchType: "
                    + matchType.toString() + ", DeviceObservers is null or empty, no need to notify");
            } else {
                OnlineStatusChangeType changeType = onlineStatusChangeInfo.getChangeType();
                DmLog.info(tag, "handleOnlineStatusChangedNotification: matchType: "
                    + matchType.toString() + ", DeviceObservers count: "
                    + observers.size() + ", device " + changeType.toString());
                // Other change type values notify no observer but still continue to the detail
                // watcher below.
                switch (changeType) {
                    case ONLINE:
                        notifyObservers(
                            observers, (observer) -> notifyAllOnline(nodeId, objId, observer));
                        break;
                    case OFFLINE:
                        notifyObservers(
                            observers, (observer) -> notifyAllOffline(nodeId, objId, observer));
                        break;
                    case UPDATE:
                        notifyObservers(
                            observers, (observer) -> notifyAllUpdate(nodeId, objId, observer));
                        break;
                    default:
                        break;
                }
            }
            // 分发到具体的设备
            DeviceDetailWatcher detailWatcher = detailWatchers.get(nodeId);
            if (detailWatcher == null) {
                DmLog.debug(tag, "handleOnlineStatusChangedNotification: can not find the " +
                        "target watcher, nodeId: " + StringMaskUtils.maskMiddle(nodeId));
                return;
            }
            detailWatcher.dispatchOnlineStatusChange(onlineStatusChangeInfo);
        } catch (ClassCastException e) {
            DmLog.error(tag,
                    "handleOnlineStatusChangedNotification: " + e.getLocalizedMessage());
        }
    }

    /**
     * A profile payload with an empty change list stops here, so neither the observers nor the
     * detail watcher hear of it. Otherwise both observer sets get onChanged, and the detail
     * watcher gets the whole notification rather than just the payload.
     */
    public final void handleProfileChange(DeviceChangeNotification notification) {
        if (notification == null || !TextValidator.isNonEmptyString(notification.getServiceId())) {
            DmLog.error(tag,
                    "handleProfileChangedNotification: notification is null or nodeId is invalid");
            return;
        }
        String nodeId = notification.getServiceId();
        String objId = notification.getObjId();
        ProfileChangeInfo notificationInfo = (ProfileChangeInfo) notification.getPayload();
        if (notificationInfo == null) {
            DmLog.error(tag,
                    "handleProfileChangedNotification: notificationInfo is null, return.");
            return;
        }
        if (notificationInfo.getChanges().isEmpty()) {
            DmLog.error(tag,
                "handleProfileChangedNotification: changedInfoList is empty, do not notify, nodeId: "
                + StringMaskUtils.maskMiddle(nodeId));
            return;
        }
        DmLog.info(tag, "handleProfileChangedNotification: nodeId: "
            + StringMaskUtils.maskMiddle(nodeId) + ", DeviceObservers count: [MATCH_ALL: "
            + matchAllObservers.size() + ", MATCH_CLOUD: " + cloudObservers.size()
            + ", MATCH_NEARBY: " + nearbyObservers.size() + "]");
        notifyObservers(matchAllObservers,
            (observer) -> notifyAllProfileChanged(nodeId, objId, observer));
        notifyObservers(cloudObservers,
            (observer) -> notifyCloudProfileChanged(nodeId, objId, observer));
        // 分发到具体的设备
        DeviceDetailWatcher detailWatcher = detailWatchers.get(nodeId);
        if (detailWatcher == null) {
            DmLog.debug(tag, "handleProfileChangedNotification: can not find the " +
                    "target watcher, nodeId: " + StringMaskUtils.maskMiddle(nodeId));
            return;
        }
        detailWatcher.dispatchProfileChange(notification);
    }

    /**
     * The new name from the bundle's deviceName key is only logged. Observers get a plain
     * onChanged, and detail watchers are not told of name changes.
     */
    public final void handleDeviceNameChange(DeviceChangeNotification notification) {
        if (notification == null) {
            DmLog.error(tag, "handleDeviceNameChange: notification is invalid");
            return;
        }
        Bundle bundle = (Bundle) notification.getPayload();
        if (bundle == null) {
            DmLog.error(tag, "handleDeviceNameChange: bundle is null.");
            return;
        }
        String newDeviceName = bundle.getString("deviceName");
        String nodeId = notification.getServiceId();
        String objId = notification.getObjId();
        DmLog.info(tag, "handleDeviceNameChange: nodeId: "
            + StringMaskUtils.maskMiddle(nodeId) + ", newDeviceName: " + newDeviceName
            + ", DeviceObservers count: [MATCH_ALL: " + matchAllObservers.size()
            + ", MATCH_CLOUD: " + cloudObservers.size()
            + ", MATCH_NEARBY: " + nearbyObservers.size()
            + "]");
        notifyObservers(matchAllObservers, (observer) -> notifyAllNameChanged(nodeId, objId, observer));
        notifyObservers(cloudObservers, (observer) -> notifyCloudNameChanged(nodeId, objId, observer));
    }

    /**
     * Moves the detail watcher filed under the old node id to the id in the bundle's curNodeId key
     * and updates the watcher's own id, so later notifications with the new id reach it. Observer
     * sets are not touched, and nothing happens when no watcher is filed under the old id.
     */
    public final void handleLocalNodeIdChange(DeviceChangeNotification notification) {
        if (notification == null) {
            DmLog.error(tag, "handleLocalDeviceNodeIdChange: notification is invalid");
            return;
        }
        String oldNodeId = notification.getServiceId();
        Bundle bundle = (Bundle) notification.getPayload();
        if (bundle == null) {
            DmLog.error(tag, "handleLocalDeviceNodeIdChange: bundle is null.");
            return;
        }
        String curNodeId = bundle.getString("curNodeId");
        DeviceDetailWatcher detailWatcher = detailWatchers.get(oldNodeId);
        if (detailWatcher != null) {
            detailWatcher.setNodeId(curNodeId);
            detailWatchers.put(curNodeId, detailWatcher);
            detailWatchers.remove(oldNodeId);
            DmLog.info(tag,
                    "handleLocalDeviceNodeIdChange: change all observers in old nodeId:" +
                            StringMaskUtils.maskMiddle(oldNodeId)
                            + " to new nodeId:" + StringMaskUtils.maskMiddle(curNodeId));
        }
    }

    /**
     * Only the node's detail watcher is told and the observer sets get nothing. With no watcher,
     * the change is logged as an error and dropped.
     */
    public final void handleCharacteristicChange(DeviceChangeNotification notification) {
        if (notification == null) {
            DmLog.error(tag, "handleChrctChangeNotification: notification is invalid");
            return;
        }
        Bundle bundle = (Bundle) notification.getPayload();
        if (bundle == null) {
            DmLog.error(tag, "handleChrctChangeNotification: bundle is null.");
            return;
        }
        // The bundle needs a class loader that can see Characteristic before getParcelable can
        // rebuild it from the parcel.
        bundle.setClassLoader(Characteristic.class.getClassLoader());
        String nodeId = notification.getServiceId();
        String objId = notification.getObjId();
        Characteristic chrct = bundle.getParcelable("characteristic");
        // chrct and value are null when the bundle lacks those keys, and they are passed on as
        // they are.
        byte[] value = bundle.getByteArray("data");
        DeviceDetailWatcher detailWatcher = detailWatchers.get(nodeId);
        if (detailWatcher == null) {
            DmLog.error(tag, "handleChrctChangeNotification: not find detail watcher, nodeId: "
                    + StringMaskUtils.maskMiddle(nodeId));
            return;
        }
        detailWatcher.dispatchCharacteristicChange(objId, chrct, value);
    }
}
