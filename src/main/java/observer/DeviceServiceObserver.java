package observer;

import com.hihonor.devicemanager.Event;
import com.hihonor.devicemanager.Property;

import java.util.List;

/**
 * Observes one service of one device.
 */
public interface DeviceServiceObserver {
    /**
     * Properties of the service changed.
     *
     * @param nodeId node id
     * @param serviceId service id
     * @param propertyList changed properties
     */
    void onPropertyChanged(String nodeId, String serviceId, List<Property> propertyList);

    /**
     * Events of the service arrived.
     *
     * @param nodeId node id
     * @param serviceId service id
     * @param eventList events
     */
    void onEventChanged(String nodeId, String serviceId, List<Event> eventList);
}
