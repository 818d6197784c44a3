/*
 * Keeps a map from device id to projection device. Every method is synchronized on the registry,
 * so the lookup and the insert inside addDevice happen as one step relative to the other methods.
 */
package elvivik.devices;

import app.log.Logger;

import com.hihonor.hisightsdk.ProjectionDevice;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds devices keyed by device.getDeviceId(). The first device stored under an id stays until
 * it is removed.
 */
public class DeviceRegistry {
    public ConcurrentHashMap<String, ProjectionDevice> devicesById = new ConcurrentHashMap<>();

    public synchronized void clearDevices() {
        devicesById.clear();
    }

    /**
     * Returns false for a null device or id, and for an id already present, so a later device with
     * the same id never replaces the stored one.
     */
    public synchronized boolean addDevice(ProjectionDevice device) {
        if (device == null || device.getDeviceId() == null) {
            Logger.error("DeviceManager", "device is null!!");
            return false;
        }

        boolean added = false;
        if (!devicesById.containsKey(device.getDeviceId())) {
            // 设备之前未添加过
            devicesById.put(device.getDeviceId(), device);
            added = true;
        }

        return added;
    }

    /**
     * Removes by id alone, so whatever device is stored under that id is dropped.
     */
    public synchronized void removeDevice(ProjectionDevice device) {
        if (device == null || device.getDeviceId() == null) {
            Logger.error("DeviceManager", "device is null!");
            return;
        }
        devicesById.remove(device.getDeviceId());
    }

    /**
     * Returns null for a null or unknown id.
     */
    public synchronized ProjectionDevice getDevice(String deviceId) {
        ProjectionDevice device = null;
        if (deviceId != null) {
            if (devicesById.containsKey(deviceId)) {
                device = devicesById.get(deviceId);
            }
        }
        return device;
    }

}
