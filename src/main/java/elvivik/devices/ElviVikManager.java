/*
 * Wraps one device manager client behind a lazily created singleton, and uses it to ask the device
 * service for a remote device's product type. init only goes ahead when the capability property
 * allows it and a context is given; it then creates a fresh client and connects it, and
 * initialized becomes true only once the service reports ready. getDevTypeById checks usability
 * before each query and falls back to the phone code on any problem. deInit disconnects the client
 * and clears the singleton, so the next getInstance builds a new manager.
 */
package elvivik.devices;

import android.content.Context;
import android.text.TextUtils;

import app.tools.SystemPropertiesReflector;

import app.log.Logger;

import com.hihonor.devicemanager.Device;
import com.hihonor.devicemanager.DeviceException;
import com.hihonor.devicemanager.DeviceFeature;
import com.hihonor.devicemanager.DeviceProductType;
import com.hihonor.devicemanager.DeviceManagerClient;
import com.hihonor.devicemanager.SessionHandle;
import com.hihonor.torrinia.report.ApDfxConstants.DeviceType;

public class ElviVikManager {
    private static final String TAG = "Torrinia-ElviVikManager";

    private static final String PROPERTY_SYSTEM_CAPABILITY_LEVEL = "msc.super_device.capability_level";

    public static volatile ElviVikManager instance;

    /**
     * Read once at class load, so later property changes are not seen; a value such as "10"
     * disables support because it contains "0".
     */
    public static final String CAPABILITY_LEVEL =
            SystemPropertiesReflector.getSystemProperty(PROPERTY_SYSTEM_CAPABILITY_LEVEL);

    // Supported only when the capability level property is set and contains no "0"
    public static final boolean SUPPORTED = !(TextUtils.isEmpty(CAPABILITY_LEVEL)) && !CAPABILITY_LEVEL.contains("0");

    /**
     * Set from the connect ready callback, which may run after init has returned.
     */
    public boolean initialized = false;

    public Context context = null;

    public DeviceManagerClient deviceManager = null;

    public static final Object lock = new Object();

    /**
     * Double-checked locking: the volatile instance lets callers skip the lock once it is set, and
     * the second null check under the lock stops two threads from each creating one.
     */
    public static ElviVikManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ElviVikManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns false rather than throwing when no client exists or the service check throws.
     */
    public boolean isElviVikManagerUsable() {
        boolean isUsable = false;
        if (deviceManager == null) {
            Logger.warn(TAG, "isElviVikManagerUsable, mDeviceManager null");
            return isUsable;
        }

        try {
            isUsable = deviceManager.isServiceUsable();
        } catch (Exception e) {
            Logger.error(TAG, "check conflict service is not connect, " + e.getMessage());
        }
        return isUsable;
    }

    /**
     * Defaults to the phone code for an empty id, an unusable service, an unknown device, a
     * DeviceException, or a product type other than PC, Pad or Phone.
     */
    public int getDevTypeById(String deviceID) {
        int devTypeById = DeviceType.PHONE.getCode();
        if (TextUtils.isEmpty(deviceID)) {
            Logger.error(TAG, "getDevTypeById deviceID is null.");
            return devTypeById;
        }

        try {
            if (!isElviVikManagerUsable()) {
                Logger.error(TAG, "getDevTypeById elviVikManager is unusable.");
                return devTypeById;
            }

            Device device = deviceManager.getDevice(deviceID);
            if (device == null) {
                Logger.error(TAG, "getDevTypeById in, DeviceManager getDevice is null then return.");
                return devTypeById;
            }

            DeviceProductType productType = device.getProductType();
            if (productType == DeviceProductType.PC) {
                devTypeById = DeviceType.PC.getCode();
            } else if (productType == DeviceProductType.Pad) {
                devTypeById = DeviceType.PAD.getCode();
            } else if (productType == DeviceProductType.Phone) {
                devTypeById = DeviceType.PHONE.getCode();
                DeviceFeature deviceFeature = device.getFeature();
                Logger.info(TAG, "getDevTypeById in, deviceFeature: " + deviceFeature);
                // A Phone whose feature equals FOLD_SCREEN is reported as FOLD_PHONE instead of
                // PHONE.
                if (deviceFeature.equals(DeviceFeature.FOLD_SCREEN)) {
                    devTypeById = DeviceType.FOLD_PHONE.getCode();
                }
            }
            Logger.info(TAG, "getDevTypeById in, getDevTypeById: " + devTypeById);
        } catch (DeviceException e) {
            Logger.error(TAG, "getDevTypeById DeviceException:" + e);
        }
        return devTypeById;
    }

    public void init(Context context) {
        Logger.info(TAG, "init in isInit = " + this.initialized);
        // The flag stays false until the ready callback fires, so a repeated call before then gets
        // past here and replaces the client again.
        if (this.initialized) {
            Logger.info(TAG, "has init and return");
            return;
        }
        if (!SUPPORTED) {
            Logger.info(TAG, "init in and return, can not support super device.");
            return;
        }
        if (context == null) {
            Logger.error(TAG, "init failed, context is null");
            return;
        }
        this.context = context;

        // Any earlier client is disconnected before it is replaced.
        if (this.deviceManager != null) {
            this.deviceManager.disconnect();
        }
        this.deviceManager = new DeviceManagerClient(context);
        this.connectDeviceManager(new SessionHandle.ReadyCallback() {
            @Override
            public void onReady() {
                Logger.info(TAG, "init, connect device manager, service is already ready.");
                initialized = true;
            }
        });

        Logger.info(TAG, "init finish.");
    }

    /**
     * Calls disconnect before connect each time; the connection callbacks only log, and
     * readyCallback is handed to the client to report readiness.
     */
    public void connectDeviceManager(final SessionHandle.ReadyCallback readyCallback) {
        if (deviceManager == null) {
            Logger.info(TAG, "connectDeviceManager, mDeviceManager is null.");
            return;
        }

        deviceManager.disconnect();
        deviceManager.connect(new DeviceManagerClient.ConnectCallback() {
            @Override
            public void onConnected() {
                Logger.info(TAG, "deviceManager connect success");
            }

            @Override
            public void onDisconnected() {
                Logger.info(TAG, "deviceManager disconnect");
            }
        }, readyCallback);
    }

    public void deInit() {
        Logger.info(TAG, "deInit in.");

        String logStr;
        // An init whose ready callback never fired leaves initialized false, but its manager
        // is still torn down.
        if (!initialized && deviceManager == null) {
            logStr = "not init, deInit ignored.";
        } else {
            // When the property disallows support, nothing is torn down, even if a client exists.
            if (!SUPPORTED) {
                logStr = "deinit in, can not support super device.";
            } else {
                context = null;

                if (deviceManager != null) {
                    deviceManager.disconnect();
                }
                deviceManager = null;
                // Clearing the singleton means the next getInstance creates a fresh manager with
                // initialized false.
                instance = null;
                initialized = false;

                logStr = "deInit out.";
            }
        }
        Logger.info(TAG, logStr);
    }
}
