/*
 * Delivers session events to a client over binder, either as an id with a type string or with an
 * extra detail string as well. asInterface gives back the local object in the same process, or a
 * Proxy around a remote binder. Each Proxy call writes the token, the id and the strings, blocks
 * on transact and rethrows an exception from the reply. The Stub's onTransact enforces the token
 * and reads the fields back in the same order before calling the abstract method.
 */
package app.remotectrl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface a client registers to receive session events: transaction code 1 is onEvent
 * and code 2 is onEventDetail.
 */
public interface EventListener extends IInterface {
    void onEvent(int eventId, String type) throws RemoteException;

    /**
     * Both strings may be null; writeString and readString carry null through unchanged.
     */
    void onEventDetail(int eventId, String type, String extInfo) throws RemoteException;

    /**
     * Stub implementation for EventListener.
     */
    abstract class Stub extends Binder implements EventListener {
        /**
         * The token the Proxy writes and onTransact enforces; the local lookup in asInterface uses
         * it too.
         */
        public static final String DESCRIPTOR = "com.hihonor.hisightsdk.IEventListener";

        public Stub() {
            // attachInterface makes this object findable by queryLocalInterface, so same-process
            // callers get it back from asInterface without a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the object itself when the binder is local to
         * this process, otherwise a Proxy that marshals each call.
         */
        public static EventListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local object under this descriptor that is not an EventListener is wrapped in a
            // Proxy rather than cast.
            if (iInterfaceQueryLocalInterface != null && (iInterfaceQueryLocalInterface instanceof EventListener)) {
                return (EventListener) iInterfaceQueryLocalInterface;
            }
            return new Proxy(iBinder);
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
                case FIRST_CALL_TRANSACTION:
                    data.enforceInterface(DESCRIPTOR);
                    onEvent(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION + 1:
                    data.enforceInterface(DESCRIPTOR);
                    // type is read before extInfo; both are strings, so if Proxy and Stub
                    // disagreed on their order the values would swap with no error.
                    onEventDetail(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Proxy implementation for EventListener.
         */
        public static class Proxy implements EventListener {
            public IBinder mRemote;

            public Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onEvent(int eventId, String type) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(eventId);
                    parcel.writeString(type);
                    // Flags 0 blocks until the client's onEvent has returned and the reply header
                    // is back, so a slow listener holds up the sending thread.
                    mRemote.transact(FIRST_CALL_TRANSACTION, parcel, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally, so the pooled parcels are returned even when the call
                    // throws.
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void onEventDetail(int eventId, String type, String extInfo) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(eventId);
                    parcel.writeString(type);
                    parcel.writeString(extInfo);
                    mRemote.transact(FIRST_CALL_TRANSACTION + 1, parcel, reply, 0);
                    // readException rethrows what the client's side wrote into the reply; on
                    // success it only consumes the no-exception header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
