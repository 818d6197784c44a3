package observer;

/**
 * Observes devices being registered, unregistered, coming online or going offline. Status,
 * profile and name changes all arrive as onChanged.
 */
public interface DeviceObserver {
    /**
     * A device was registered.
     *
     * @param objId object id
     * @param serviceId service id
     */
    void onRegistered(String objId, String serviceId);

    /**
     * A device was unregistered.
     *
     * @param objId object id
     * @param serviceId service id
     */
    void onUnregistered(String objId, String serviceId);

    /**
     * A device came online.
     *
     * @param objId object id
     * @param serviceId service id
     */
    void onOnline(String objId, String serviceId);

    /**
     * A device went offline.
     *
     * @param objId object id
     * @param serviceId service id
     */
    void onOffline(String objId, String serviceId);

    /**
     * A device changed.
     *
     * @param objId object id
     * @param serviceId service id
     */
    void onChanged(String objId, String serviceId);
}
