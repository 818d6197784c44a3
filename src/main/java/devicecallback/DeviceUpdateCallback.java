/*
 * Declares a binder callback that receives a map describing devices, plus an abstract stub that
 * decodes incoming transactions and hands them to onDeviceUpdate. A subclass supplies
 * onDeviceUpdate; the stub runs it synchronously on the binder thread before the reply is written.
 */
package devicecallback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Device updating Callback interface.
 *
 */
public interface DeviceUpdateCallback extends IInterface {
    /**
     * Inner implementation class of the device updating callback interface.
     */
    abstract class DeviceUpdateCallbackStub extends Binder implements DeviceUpdateCallback {
        private static final String DESCRIPTOR = "com.hihonor.devicemanager.callback.IDeviceUpdateCallback";

        /**
         * The only custom transaction code; a sender writes the DESCRIPTOR token first, then the
         * map.
         */
        static final int TRANSACTION_onDeviceUpdate = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * Constructor, attaches this binder to the interface descriptor.
         */
        public DeviceUpdateCallbackStub() {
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
                case TRANSACTION_onDeviceUpdate:
                    // Throws SecurityException when the caller's interface token differs from
                    // DESCRIPTOR, so the map is never read for a mismatched caller.
                    data.enforceInterface(DESCRIPTOR);
                    // Map values are unparcelled with this class's loader, so custom Parcelable
                    // values can resolve.
                    Map deviceList = data.readHashMap(getClass().getClassLoader());
                    this.onDeviceUpdate(deviceList);
                    reply.writeNoException();
                    return true;
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unrecognised codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Device update callback.
     *
     * @param deviceList the device list
     */
    void onDeviceUpdate(Map deviceList);
}
