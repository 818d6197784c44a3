package com.hihonor.devicemanager;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.devicemanager.device.DeviceGetRequest;

import appcommon.DmLog;
import appcommon.PackageNameUtils;
import devicemanager.watcher.DeviceWatcher;
import devicemanager.watcher.IDeviceManager;
import serviceconn.RemoteServiceConnection;
import serviceconn.RemoteServiceConnection.ConnectionListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the device-manager service. connect binds to the service and starts a DeviceWatcher on
 * it, which reports when the service is ready; getDevice then asks the service for a device by id.
 * disconnect unbinds and stops the watcher, and may be called whether or not connect was.
 */
public class DeviceManagerClient {
    private static final String TAG = "DeviceManagerClient";

    /**
     * Names the device-manager service: the action it is bound by, chosen here as nothing else
     * names one. The service is looked up in the package that PackageNameUtils names for it.
     */
    private static final String ACTION_DEVICE_MANAGER_SERVICE =
            "com.hihonor.devicemanager.action.DEVICE_MANAGER_SERVICE";

    public final Context context;

    /**
     * Guards the connection, watcher and executor, which connect and disconnect replace.
     */
    public final Object lock = new Object();

    public RemoteServiceConnection connection;

    public volatile DeviceWatcher watcher;

    public ExecutorService executor;

    /**
     * Set when the service connects, cleared when it disconnects or disconnect runs.
     */
    public volatile IDeviceManager remoteService;

    public DeviceManagerClient(Context context) {
        this.context = context;
    }

    /**
     * Whether the service is connected and reports itself usable.
     *
     * @return true if usable
     */
    public boolean isServiceUsable() {
        IDeviceManager service = remoteService;
        DeviceWatcher currentWatcher = watcher;
        if (service == null || currentWatcher == null) {
            DmLog.warn(TAG, "isServiceUsable: service not connected");
            return false;
        }
        return currentWatcher.checkServiceUsable(service);
    }

    /**
     * Asks the service for its devices and returns the one whose id equals deviceId, or null when
     * there is none.
     *
     * @param deviceId device id
     * @return the device or null
     * @throws DeviceException when the service is not connected or the call fails
     */
    public Device getDevice(String deviceId) throws DeviceException {
        IDeviceManager service = remoteService;
        if (service == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "getDevice");
        }
        List<Device> devices;
        try {
            // The default filter; the device is picked by id below.
            DeviceGetRequest request = new DeviceGetRequest(
                    new DeviceFilter.Builder().build(), context.getPackageName(), null);
            devices = service.getDevices(request);
        } catch (RemoteException e) {
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "getDevice, " + e.getMessage());
        }
        if (devices == null) {
            DmLog.error(TAG, "getDevice: service returned no device list");
            return null;
        }
        for (Device device : devices) {
            if (device != null && TextUtils.equals(deviceId, device.deviceId)) {
                return device;
            }
        }
        DmLog.info(TAG, "getDevice: no device matches, count: " + devices.size());
        return null;
    }

    /**
     * Stops the watcher, unbinds and shuts the executor down. Does nothing for parts never set up.
     */
    public void disconnect() {
        synchronized (lock) {
            if (watcher != null) {
                watcher.stop(remoteService);
                watcher = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
            remoteService = null;
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        }
        DmLog.info(TAG, "disconnect done");
    }

    /**
     * Binds to the service. Once bound, connectCallback.onConnected runs and the watcher starts; the
     * watcher calls readyCallback.onReady on its executor when the service is ready.
     * connectCallback.onDisconnected runs when the service goes away.
     *
     * @param connectCallback told of connect and disconnect
     * @param readyCallback told when the service is ready
     */
    public void connect(final ConnectCallback connectCallback, final SessionHandle.ReadyCallback readyCallback) {
        RemoteServiceConnection newConnection;
        final DeviceWatcher newWatcher;
        synchronized (lock) {
            executor = Executors.newSingleThreadExecutor();
            // No node id and watch type 0: the watcher gets the notifications of all devices.
            newWatcher = new DeviceWatcher(null, 0);
            newWatcher.setExecutor(executor);
            newWatcher.setReadyCallback(readyCallback);
            watcher = newWatcher;
            // envFlag 0 and no country code: nothing here selects another environment or region.
            String packageName = PackageNameUtils.getPackageName(context, true);
            newConnection = new RemoteServiceConnection(
                    context, packageName, ACTION_DEVICE_MANAGER_SERVICE, 0, null);
            connection = newConnection;
        }
        ConnectionListener listener = new ConnectionListener() {
            @Override
            public void onConnected(IBinder svcBinder) {
                IDeviceManager service = IDeviceManager.Stub.asInterface(svcBinder);
                remoteService = service;
                connectCallback.onConnected();
                newWatcher.start(service);
            }

            @Override
            public void onDisconnected() {
                remoteService = null;
                connectCallback.onDisconnected();
            }
        };
        boolean isBinding = newConnection.open(listener, null);
        DmLog.info(TAG, "connect, binding: " + isBinding);
    }

    /**
     * Connection callback.
     */
    public interface ConnectCallback {
        /**
         * The service connected.
         */
        void onConnected();

        /**
         * The service disconnected.
         */
        void onDisconnected();
    }
}
