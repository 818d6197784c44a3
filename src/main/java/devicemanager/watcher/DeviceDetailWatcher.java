/*
 * Routes change notifications for one device node to registered observers. Online-status changes
 * go to the observer set chosen by the notification's match type. Profile changes are split into
 * per-service property and event lists, handed to profile observers and then to the
 * DeviceServiceWatcher held for each service id. Characteristic changes go to characteristic
 * observers after a kind check. Most deliveries go through notifyObserversOnThread as one executor
 * task per observer, so dispatch returns before observers run; characteristic delivery calls
 * observers directly instead, and every callback reports the nodeId field, which setNodeId also
 * pushes to the service watchers.
 */
package devicemanager.watcher;

import android.os.Parcelable;

import com.hihonor.devicemanager.Characteristic;
import com.hihonor.devicemanager.Event;
import com.hihonor.devicemanager.Property;
import com.hihonor.devicemanager.notification.DeviceChangeNotification;
import com.hihonor.devicemanager.notification.DeviceChangedInfo;
import com.hihonor.devicemanager.notification.OnlineStatusChangeInfo;
import com.hihonor.devicemanager.notification.ProfileChangeInfo;

import observer.DeviceCharacteristicObserver;
import observer.DeviceProfileObserver;
import observer.DeviceStatusObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import appcommon.DmLog;
import appcommon.StringMaskUtils;

public class DeviceDetailWatcher {

    /**
     * Receives per-service property and event lists; a change for a service id with no entry here
     * reaches only the profile observers. No method here checks this map for null, so it must be
     * set before setNodeId or any profile dispatch.
     */
    public Map<String, DeviceServiceWatcher> serviceWatchers; // key: service id

    public Set<DeviceProfileObserver> profileObservers;

    public Set<DeviceCharacteristicObserver> characteristicObservers;

    public Set<DeviceStatusObserver> allOnlineObservers;

    public Set<DeviceStatusObserver> cloudOnlineObservers;

    public Set<DeviceStatusObserver> nearbyOnlineObservers;

    /**
     * Looked up by the notification's match type in dispatchOnlineStatusChange; a match type with
     * no entry or with an empty set means nothing is sent.
     */
    public Map<OnlineStatusChangeInfo.NotificationMatchType, Set<DeviceStatusObserver>>
            onlineObserversByMatchType;

    /**
     * Reported as the device id in every observer callback here, whatever id the incoming
     * notification carries.
     */
    public String nodeId;

    /**
     * Read by notifyObserversOnThread; while it is null or shut down, queued notifications are
     * dropped after a log line.
     */
    public ExecutorService executorService;

    /**
     * Only watchers present in serviceWatchers at the time of the call get the new id; watchers
     * added later keep whatever id they were given.
     */
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
        serviceWatchers.forEach((serviceId, serviceWatcher) -> serviceWatcher.setNodeId(nodeId));
    }

    /**
     * Picks one observer set by match type, then one callback by change type, and queues that
     * callback for every observer in the set. A null info is logged and ignored.
     */
    public void dispatchOnlineStatusChange(OnlineStatusChangeInfo onlineStatusChangeInfo) {
        if (onlineStatusChangeInfo == null) {
            DmLog.error(
                    "DeviceDetailWatcher",
                    "dispatchOnlineStatusChangeNotification: info is null, return");
            return;
        }

        OnlineStatusChangeInfo.NotificationMatchType matchType =
                onlineStatusChangeInfo.getMatchType();
        Set<DeviceStatusObserver> observers = onlineObserversByMatchType.get(matchType);
        if (observers == null || observers.isEmpty()) {
            DmLog.debug(
                    "DeviceDetailWatcher",
                    "dispatchOnlineStatusChangeNotification: matchType: "
                            + matchType.toString()
                            + ", DeviceOnlineStatusObservers is null or empty, no need to notify");
            return;
        }

        OnlineStatusChangeInfo.OnlineStatusChangeType changeType =
                onlineStatusChangeInfo.getChangeType();
        DmLog.info(
                "DeviceDetailWatcher",
                "dispatchOnlineStatusChangeNotification: matchType: "
                        + matchType.toString()
                        + ", DeviceOnlineStatusObservers count: "
                        + observers.size()
                        + ", device "
                        + changeType.toString());
        // Change types other than ONLINE, OFFLINE and UPDATE get no notification. Only UPDATE
        // passes the list from getOnlineTypes() on to observers.
        switch (changeType) {
            case ONLINE:
                notifyObserversOnThread(observers, this::notifyDeviceOnline);
                break;
            case OFFLINE:
                notifyObserversOnThread(observers, this::notifyDeviceOffline);
                break;
            case UPDATE:
                List onlineInfoList = onlineStatusChangeInfo.getOnlineTypes();
                // The same list object is handed to every observer task.
                notifyObserversOnThread(observers, observer -> notifyDeviceUpdated(onlineInfoList, observer));
                break;
        }
    }

    /**
     * Groups changed items by service id into a property map and an event map, then notifies
     * profile observers and service watchers once per non-empty map, properties before events.
     * Example: changes (s1, P1), (s1, P2), (s2, E1) give propertyMap {s1: [P1, P2]} and eventMap
     * {s2: [E1]}, so the s1 watcher gets a property list and the s2 watcher an event list.
     */
    public void dispatchProfileChange(DeviceChangeNotification notification) {
        try {
            // This local id, read from the notification's service id, appears only in log lines;
            // observers receive the nodeId field instead.
            final String nodeId = notification.getServiceId();
            final Map<String, List<Property>> propertyMap = new HashMap<>();
            final Map<String, List<Event>> eventMap = new HashMap<>();
            // If getPayload() returns another type, the cast throws ClassCastException, and the
            // catch below logs it.
            ProfileChangeInfo changeInfo =
                    (ProfileChangeInfo) notification.getPayload();
            if (changeInfo == null) {
                DmLog.error(
                        "DeviceDetailWatcher",
                        "dispatchProfileChangeNotification: ProfileChangeInfo is null, return. nodeId: "
                                + StringMaskUtils.maskMiddle(nodeId));
                return;
            }
            List<?> changedInfoList = changeInfo.getChanges();
            if (changedInfoList == null || changedInfoList.isEmpty()) {
                DmLog.error(
                        "DeviceDetailWatcher",
                        "dispatchProfileChangeNotification: changedInfoList is null or empty, return. nodeId: "
                                + StringMaskUtils.maskMiddle(nodeId));
                return;
            }
            DmLog.info(
                    "DeviceDetailWatcher",
                    "dispatchProfileChangeNotification: changed profile info count: "
                            + changedInfoList.size());
            for (Object value : changedInfoList) {
                // A bad entry is skipped on its own, so the rest of the list is still processed.
                if (!(value instanceof DeviceChangedInfo)) {
                    DmLog.error(
                            "DeviceDetailWatcher",
                            "dispatchProfileChangeNotification: changedInfo class error, continue");
                    continue;
                }
                DeviceChangedInfo changedInfo = (DeviceChangedInfo) value;
                String serviceId = changedInfo.getServiceId();
                Parcelable p = changedInfo.getObj();
                // Payloads that are neither a Property nor an Event fall through both branches and
                // are dropped without a log line.
                if (p instanceof Property) {
                    Property property = (Property) p;
                    // putIfAbsent ensures a list exists, so computeIfPresent always appends; the
                    // result is one list per service id, in arrival order.
                    propertyMap.putIfAbsent(serviceId, new ArrayList<>());
                    propertyMap.computeIfPresent(
                            serviceId,
                            (s, list) -> {
                                list.add(property);
                                return list;
                            });
                } else if (p instanceof Event) {
                    Event event = (Event) p;
                    eventMap.putIfAbsent(serviceId, new ArrayList<>());
                    eventMap.computeIfPresent(
                            serviceId,
                            (s, list) -> {
                                list.add(event);
                                return list;
                            });
                }
            }
            if (!propertyMap.isEmpty()) {
                DmLog.info(
                        "DeviceDetailWatcher",
                        "dispatchProfileChangeNotification: device PROPERTY change, DeviceProfileObservers count: "
                                + profileObservers.size()
                                + ", begin to notify observers. nodeId: "
                                + StringMaskUtils.maskMiddle(nodeId));
                // Every profile observer task receives the same propertyMap instance, and the
                // service watchers below receive lists taken from it, while those tasks may
                // already be running.
                notifyObserversOnThread(
                        profileObservers,
                        deviceProfileObserver ->
                                notifyPropertyChange(propertyMap, deviceProfileObserver));
                notifyServicePropertyChange(propertyMap);
            }
            if (!eventMap.isEmpty()) {
                DmLog.info(
                        "DeviceDetailWatcher",
                        "dispatchProfileChangeNotification: device EVENT change, DeviceProfileObservers count: "
                                + profileObservers.size()
                                + ", begin to notify observers. nodeId: "
                                + StringMaskUtils.maskMiddle(nodeId));
                // Event tasks are queued only after the property tasks, but the executor decides
                // the order in which tasks actually run.
                notifyObserversOnThread(
                        profileObservers,
                        deviceProfileObserver ->
                                notifyEventObserver(eventMap, deviceProfileObserver));
                notifyServiceEventChange(eventMap);
            }
        } catch (ClassCastException e) {
            DmLog.error(
                    "DeviceDetailWatcher",
                    "dispatchProfileChangedNotification: " + e.getLocalizedMessage());
        }
    }

    /**
     * Each callback gets this watcher's nodeId first and the given nodeId second. Only
     * allOnlineObservers and cloudOnlineObservers are queued; nearbyOnlineObservers appears only
     * in the log line.
     */
    public void onDeviceUnregistered(String nodeId) {
        DmLog.info(
                "DeviceDetailWatcher",
                "onDeviceUnregistered: nodeId: "
                        + StringMaskUtils.maskMiddle(this.nodeId)
                        + ", DeviceOnlineStatusObservers count: ["
                        + "MATCH_ALL: "
                        + allOnlineObservers.size()
                        + ", MATCH_CLOUD: "
                        + cloudOnlineObservers.size()
                        + ", MATCH_NEARBY: "
                        + nearbyOnlineObservers.size()
                        + "]");
        notifyObserversOnThread(allOnlineObservers, observer -> notifyUnregisteredAll(nodeId, observer));
        notifyObserversOnThread(
                cloudOnlineObservers, observer -> notifyUnregisteredCloud(nodeId, observer));
    }

    /**
     * Submits one executor task per observer, so this returns before any observer runs and the run
     * order is up to the executor. The executor is checked first, so with no usable executor even
     * valid arguments are only logged.
     */
    public final <T> void notifyObserversOnThread(Set<T> observers, Consumer<T> observerConsumer) {
        if (executorService == null || executorService.isShutdown()) {
            DmLog.error(
                    "DeviceDetailWatcher",
                    "notifyObserversOnThread: executorService is null or shutdown, return.");
            return;
        }
        if (observers == null || observers.isEmpty() || observerConsumer == null) {
            DmLog.error(
                    "DeviceDetailWatcher",
                    "notifyObserversOnThread: invalid arguments, return.");
            return;
        }

        observers.forEach(observer -> executorService.execute(() -> observerConsumer.accept(observer)));
    }

    private void notifyEventObserver(
            Map<String, List<Event>> eventMap, DeviceProfileObserver deviceProfileObserver) {
        deviceProfileObserver.onEventChanged(nodeId, eventMap);
    }

    /**
     * Hands each service id's event list to the watcher registered for that id; ids without a
     * watcher are skipped. This runs on the caller's thread, but the watchers queue their own
     * observer tasks.
     */
    public final void notifyServiceEventChange(Map<String, List<Event>> eventMap) {
        DmLog.info(
                "DeviceDetailWatcher", "notifyServiceWatcherEventChange");
        if (eventMap == null || eventMap.isEmpty()) {
            DmLog.error(
                    "DeviceDetailWatcher",
                    "notifyServiceWatcherEventChange: invalid argument");
            return;
        }

        for (String serviceId : eventMap.keySet()) {
            DeviceServiceWatcher deviceServiceWatcher = serviceWatchers.get(serviceId);
            if (deviceServiceWatcher != null) {
                deviceServiceWatcher.dispatchEventChange(eventMap.get(serviceId));
            }
        }
    }

    private void notifyPropertyChange(
            Map<String, List<Property>> propertyMap, DeviceProfileObserver deviceProfileObserver) {
        deviceProfileObserver.onPropertyChanged(nodeId, propertyMap);
    }

    /**
     * Same routing as notifyServiceEventChange, but for property lists and without the entry log
     * line.
     */
    public final void notifyServicePropertyChange(final Map<String, List<Property>> propertyMap) {
        if (propertyMap == null || propertyMap.isEmpty()) {
            DmLog.error(
                    "DeviceDetailWatcher",
                    "notifyServiceWatcherPropertyChange: invalid argument");
            return;
        }

        for (String serviceId : propertyMap.keySet()) {
            DeviceServiceWatcher deviceServiceWatcher = serviceWatchers.get(serviceId);
            if (deviceServiceWatcher != null) {
                deviceServiceWatcher.dispatchPropertyChange(propertyMap.get(serviceId));
            }
        }
    }

    /**
     * Same call as notifyUnregisteredCloud: the watcher's own nodeId first, the unregistered
     * node's id second.
     */
    private void notifyUnregisteredAll(String nodeId, DeviceStatusObserver observer) {
        observer.onDeviceUnregistered(this.nodeId, nodeId);
    }

    private void notifyUnregisteredCloud(String nodeId, DeviceStatusObserver observer) {
        observer.onDeviceUnregistered(this.nodeId, nodeId);
    }

    private void notifyDeviceOnline(DeviceStatusObserver observer) {
        observer.onDeviceOnline(nodeId);
    }

    private void notifyDeviceOffline(DeviceStatusObserver observer) {
        observer.onDeviceOffline(nodeId);
    }

    private void notifyDeviceUpdated(List onlineInfoList , DeviceStatusObserver observer) {
        observer.onDeviceUpdated(nodeId, onlineInfoList);
    }

    /**
     * Unlike the other dispatch methods, this calls each characteristic observer directly on the
     * caller's thread instead of through the executor, so it returns only after every observer has
     * returned. A null value or an unsupported characteristic is logged and dropped.
     */
    public void dispatchCharacteristicChange(
            String serviceId, Characteristic characteristic, byte[] value) {
        if (!isSupportedCharacteristic(characteristic) || value == null) {
            DmLog.error(
                    "DeviceDetailWatcher",
                    "dispatchChrctChangeNotification: invalid argument");
            return;
        }

        DmLog.info(
                "DeviceDetailWatcher",
                "dispatchChrctChangeNotification: begin notify characteristic observers, count: "
                        + characteristicObservers.size());
        // The same byte array is passed to every observer.
        characteristicObservers.forEach(observer -> notifyCharacteristicChanged(serviceId, characteristic, value, observer));
    }

    private void notifyCharacteristicChanged(
            String serviceId,
            Characteristic characteristic,
            byte[] value,
            DeviceCharacteristicObserver observer) {
        observer.onCharacteristicChanged(nodeId, serviceId, characteristic, value);
    }

    // only the two characteristic kinds Characteristic.g and Characteristic.h are dispatched
    public final boolean isSupportedCharacteristic(Characteristic characteristic) {
        // Treating null as unsupported also covers the null check for
        // dispatchCharacteristicChange.
        if (characteristic == null) {
            return false;
        }
        int kind = characteristic.c;
        return kind == Characteristic.g || kind == Characteristic.h;
    }
}
