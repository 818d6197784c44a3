package devicecallback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The local device list listener.
 *
 */
public interface LocalDeviceListListener extends IInterface {
    /**
     * Inner implementation class of the device list listener interface.
     */
    abstract class LocalDeviceListListenerStub extends Binder implements LocalDeviceListListener {
        /**
         * Must match the token the remote sender writes; enforceInterface throws SecurityException
         * otherwise.
         */
        private static final String DESCRIPTOR = "com.hihonor.devicemanager.callback.LocalDeviceListListener";

        static final int TRANSACTION_onDeviceListChanged = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * Inner constructor, attaches this binder to the interface descriptor.
         */
        public LocalDeviceListListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            switch (code) {
                case TRANSACTION_onDeviceListChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // Read order must match the sender's write order: name first, then network id.
                    // Either value may arrive as null.
                    String deviceName = data.readString();
                    String deviceNetworkId = data.readString();
                    this.onDeviceListChanged(deviceName, deviceNetworkId);
                    // The reply carries only the no-exception header and no return value.
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Device list change callback.
     *
     * @param deviceName the device name
     * @param deviceNetworkId the network id of the device
     */
    void onDeviceListChanged(String deviceName, String deviceNetworkId);
}
