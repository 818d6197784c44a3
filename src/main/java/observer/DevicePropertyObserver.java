package observer;

import com.hihonor.devicemanager.Property;

/**
 * Observes one property of one service of one device.
 */
public interface DevicePropertyObserver {
    /**
     * The property changed.
     *
     * @param nodeId node id
     * @param serviceId service id
     * @param property the property
     */
    void onPropertyChanged(String nodeId, String serviceId, Property property);
}
