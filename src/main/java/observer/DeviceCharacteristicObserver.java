package observer;

import com.hihonor.devicemanager.Characteristic;

/**
 * Observes characteristic value changes of one device.
 */
public interface DeviceCharacteristicObserver {
    /**
     * A characteristic value changed.
     *
     * @param nodeId node id
     * @param serviceId service id
     * @param characteristic the characteristic
     * @param value the new value
     */
    void onCharacteristicChanged(
            String nodeId, String serviceId, Characteristic characteristic, byte[] value);
}
