/*
 * Stand-in for the system's device-manager service (package com.hihonor.iconnect, bound by action
 * com.hihonor.devicemanager.action.DEVICE_MANAGER_SERVICE): a plain binder that answers the calls
 * IDeviceManager.Proxy writes. It is always usable, tells each watcher it is ready, and returns the
 * devices it is given.
 */
package com.hihonor.iconnect;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.devicemanager.Device;
import com.hihonor.devicemanager.device.DeviceGetRequest;
import com.hihonor.devicemanager.device.DeviceUnwatchRequest;
import com.hihonor.devicemanager.device.DeviceWatchRequest;
import com.hihonor.devicemanager.notification.DeviceChangeNotification;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManagerBinder extends Binder {
    private static final String DESCRIPTOR = "com.hihonor.devicemanager.device.IDeviceManager";

    private static final String WATCHER_DESCRIPTOR = "com.hihonor.devicemanager.device.IDeviceWatcher";

    private static final int GET_DEVICES = 2;

    private static final int WATCH_DEVICE = 7;

    private static final int UNWATCH_DEVICE = 8;

    private static final int SET_PARAMS = 14;

    private static final int ON_DEVICE_CHANGED = 1;

    public final List<Device> devices = new CopyOnWriteArrayList<>();

    public final Set<IBinder> watchers = ConcurrentHashMap.newKeySet();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != GET_DEVICES && code != WATCH_DEVICE && code != UNWATCH_DEVICE && code != SET_PARAMS) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        // Every call carries one nullable parcelable: a 1 flag and the object, or a lone 0.
        boolean present = data.readInt() != 0;
        switch (code) {
            case GET_DEVICES:
                if (present) {
                    DeviceGetRequest.CREATOR.createFromParcel(data);
                }
                reply.writeNoException();
                reply.writeTypedList(devices);
                return true;
            case WATCH_DEVICE:
                IBinder watcher = present ? DeviceWatchRequest.CREATOR.createFromParcel(data).watchBinder : null;
                reply.writeNoException();
                if (watcher != null) {
                    watchers.add(watcher);
                    notifyReady(watcher);
                }
                return true;
            case UNWATCH_DEVICE:
                if (present) {
                    watchers.remove(DeviceUnwatchRequest.CREATOR.createFromParcel(data).callback);
                }
                reply.writeNoException();
                return true;
            default:
                // The usable check: the caller's bundle comes back with its key set to true.
                Bundle params = present ? Bundle.CREATOR.createFromParcel(data) : null;
                reply.writeNoException();
                if (params == null) {
                    reply.writeInt(0);
                } else {
                    params.putBoolean("checkServiceUsableKey", true);
                    reply.writeInt(1);
                    params.writeToParcel(reply, 0);
                }
                return true;
        }
    }

    private static void notifyReady(IBinder watcher) throws RemoteException {
        DeviceChangeNotification<Bundle> ready = new DeviceChangeNotification<>();
        ready.changeType = DeviceChangeNotification.DeviceChangeType.ServiceReady;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(WATCHER_DESCRIPTOR);
            data.writeInt(1);
            ready.writeToParcel(data, 0);
            watcher.transact(ON_DEVICE_CHANGED, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
