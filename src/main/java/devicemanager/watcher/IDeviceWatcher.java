/*
 * Service-side skeleton for receiving device change notifications over Binder. The constructor
 * attaches this object under the descriptor so local lookups find it, and onTransact unpacks each
 * incoming call and invokes the abstract onDeviceChanged.
 */
package devicemanager.watcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.devicemanager.notification.DeviceChangeNotification;

public interface IDeviceWatcher extends IInterface {
    void onDeviceChanged(DeviceChangeNotification notification);

    public abstract static class Stub extends Binder implements IDeviceWatcher {
        private static final String DESCRIPTOR = "com.hihonor.devicemanager.device.IDeviceWatcher";
        static final int TRANSACTION_onDeviceChanged = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onDeviceChanged:
                    data.enforceInterface(DESCRIPTOR);
                    DeviceChangeNotification changeNotification;
                    // The leading int is a presence flag; 0 means the sender had no notification,
                    // and onDeviceChanged then receives null.
                    if (0 != data.readInt()) {
                        changeNotification = DeviceChangeNotification.CREATOR.createFromParcel(data);
                    } else {
                        changeNotification = null;
                    }
                    this.onDeviceChanged(changeNotification);
                    reply.writeNoException();
                    return true;
                default:
                    // Any other code, including the built-in ones Binder handles, goes to the
                    // superclass.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
