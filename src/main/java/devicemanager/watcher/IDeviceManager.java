/*
 * Client side of a Binder interface to a remote device manager service. asInterface returns the
 * local object when the binder lives in this process, and otherwise wraps it in Proxy, which turns
 * each call into a Parcel transaction. Each proxy method writes the interface token, then a 1 or 0
 * presence flag followed by the request when present, and sends it under a fixed transaction code.
 * When transact returns false and a static default implementation is set, the call goes there
 * instead; both parcels are always recycled in a finally block.
 */
package devicemanager.watcher;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.devicemanager.Device;
import com.hihonor.devicemanager.device.DeviceGetRequest;
import com.hihonor.devicemanager.device.DeviceUnwatchRequest;
import com.hihonor.devicemanager.device.DeviceWatchRequest;

import java.util.List;

public interface IDeviceManager extends IInterface {
    List<Device> getDevices(DeviceGetRequest deviceGetRequest) throws RemoteException;

    void watchDevice(DeviceWatchRequest deviceWatchRequest) throws RemoteException;

    void unwatchDevice(DeviceUnwatchRequest deviceUnwatchRequest) throws RemoteException;

    void setParams(Bundle bundle) throws RemoteException;

    public abstract static class Stub extends Binder implements IDeviceManager {
        public Stub() {
        }

        /**
         * A null binder gives null. The descriptor must match the one the service attached, or
         * queryLocalInterface returns null and a Proxy is built even in-process.
         */
        public static IDeviceManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.hihonor.devicemanager.device.IDeviceManager");
                return (IDeviceManager) (localInterface != null && localInterface instanceof IDeviceManager ? (IDeviceManager) localInterface : new Proxy(binder));
            }
        }

        public static IDeviceManager getDefaultImpl() {
            return IDeviceManager.Stub.Proxy.sDefaultImpl;
        }

        public static class Proxy implements IDeviceManager {
            /**
             * Fallback for every proxy method when transact returns false. While it is null, a
             * false result gets no special handling and the reply is read as usual.
             */
            public static IDeviceManager sDefaultImpl;
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void setParams(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // With a default implementation set, a false transact result sends the call
                    // there and skips reading the reply.
                    if (!this.remote.transact(14, data, reply, 0) && IDeviceManager.Stub.getDefaultImpl() != null) {
                        IDeviceManager.Stub.getDefaultImpl().setParams(bundle);
                        return;
                    }

                    // readException rethrows any exception the service wrote ahead of its result,
                    // so it must come before the flag is read.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        bundle.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void watchDevice(DeviceWatchRequest query) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    if (query != null) {
                        data.writeInt(1);
                        query.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (!this.remote.transact(7, data, reply, 0) && IDeviceManager.Stub.getDefaultImpl() != null) {
                        IDeviceManager.Stub.getDefaultImpl().watchDevice(query);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void unwatchDevice(DeviceUnwatchRequest query) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    if (query != null) {
                        data.writeInt(1);
                        query.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (!this.remote.transact(8, data, reply, 0) && IDeviceManager.Stub.getDefaultImpl() != null) {
                        IDeviceManager.Stub.getDefaultImpl().unwatchDevice(query);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public List<Device> getDevices(DeviceGetRequest deviceGetRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List res;
                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    if (deviceGetRequest != null) {
                        data.writeInt(1);
                        deviceGetRequest.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (!this.remote.transact(2, data, reply, 0) && IDeviceManager.Stub.getDefaultImpl() != null) {
                        res = IDeviceManager.Stub.getDefaultImpl().getDevices(deviceGetRequest);
                        return res;
                    }

                    reply.readException();
                    // createTypedArrayList returns null when the service wrote a negative length,
                    // so callers can get null here as well as an empty list.
                    res = reply.createTypedArrayList(Device.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            /**
             * Returns the wrapped remote binder, not the proxy itself.
             */
            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
