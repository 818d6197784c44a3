package observer;

import com.hihonor.devicemanager.OnlineType;

import java.util.List;

/**
 * Observes the online status of one device.
 */
public interface DeviceStatusObserver {
    /**
     * The device came online.
     *
     * @param nodeId node id
     */
    void onDeviceOnline(String nodeId);

    /**
     * The device went offline.
     *
     * @param nodeId node id
     */
    void onDeviceOffline(String nodeId);

    /**
     * The device's online types changed.
     *
     * @param nodeId node id
     * @param onlineTypes the online types now
     */
    void onDeviceUpdated(String nodeId, List<OnlineType> onlineTypes);

    /**
     * The device was unregistered.
     *
     * @param nodeId node id of the watcher
     * @param objId the unregistered object id
     */
    void onDeviceUnregistered(String nodeId, String objId);
}
