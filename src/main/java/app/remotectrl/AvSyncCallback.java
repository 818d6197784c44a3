package app.remotectrl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface a client registers to receive audio/video sync updates: transaction code 1 is
 * onAvSync, carrying the event type and the sync values.
 */
public interface AvSyncCallback extends IInterface {
    void onAvSync(int eventType, long[] data) throws RemoteException;

    /**
     * Stub implementation for AvSyncCallback.
     */
    abstract class Stub extends Binder implements AvSyncCallback {
        /**
         * The token the Proxy writes and onTransact enforces; the local lookup in asInterface uses
         * it too.
         */
        public static final String DESCRIPTOR = "com.hihonor.hisightsdk.IAvSyncCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the object itself when the binder is local to
         * this process, otherwise a Proxy that marshals each call.
         */
        public static AvSyncCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterfaceQueryLocalInterface != null && (iInterfaceQueryLocalInterface instanceof AvSyncCallback)) {
                return (AvSyncCallback) iInterfaceQueryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the arguments in the order the Proxy writes them and answers with the no-exception
         * header.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case FIRST_CALL_TRANSACTION:
                    data.enforceInterface(DESCRIPTOR);
                    onAvSync(data.readInt(), data.createLongArray());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Proxy implementation for AvSyncCallback.
         */
        public static class Proxy implements AvSyncCallback {
            public IBinder mRemote;

            public Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onAvSync(int eventType, long[] data) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(eventType);
                    parcel.writeLongArray(data);
                    mRemote.transact(FIRST_CALL_TRANSACTION, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
