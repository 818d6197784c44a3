package observer;

import com.hihonor.devicemanager.Event;
import com.hihonor.devicemanager.Property;

import java.util.List;
import java.util.Map;

/**
 * Observes the profile of one device, grouped by service id.
 */
public interface DeviceProfileObserver {
    /**
     * Properties changed.
     *
     * @param nodeId node id
     * @param propertyMap changed properties, keyed by service id
     */
    void onPropertyChanged(String nodeId, Map<String, List<Property>> propertyMap);

    /**
     * Events arrived.
     *
     * @param nodeId node id
     * @param eventMap events, keyed by service id
     */
    void onEventChanged(String nodeId, Map<String, List<Event>> eventMap);
}
