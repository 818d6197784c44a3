/*
 * Carries display data from a service to a client over binder. Whoever holds an IBinder calls
 * asInterface, which returns the same-process object directly or wraps a remote binder in a Proxy.
 * Each Proxy method writes the interface token and its arguments, makes a blocking transact under
 * its own code and rethrows any exception read from the reply. On the receiving side, onTransact
 * checks the token, reads the arguments back in the same order and calls the abstract method, so
 * both sides must agree on codes and field order.
 */
package app.remotectrl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface a client registers to receive display data (type 0 display info, type 1 frame
 * timestamps, both as UTF-8 JSON): transaction code 1 is processDisplayData and code 2 is
 * processDisplayDataWithTag.
 */
public interface DisplayInfoChangeProcessor extends IInterface {
    /**
     * len travels as its own int beside the array; the Stub hands both on as read, so whether len
     * equals data.length is left to the implementation.
     */
    void processDisplayData(int type, int len, byte[] data) throws RemoteException;

    /**
     * The tag is the last field in the parcel, after type, len and the array, and may be null
     * since writeString and readString carry null through.
     */
    void processDisplayDataWithTag(int type, int len, byte[] data, String tag) throws RemoteException;

    /**
     * Stub implementation for DisplayInfoChangeProcessor.
     */
    abstract class Stub extends Binder implements DisplayInfoChangeProcessor {
        /**
         * The token the Proxy writes and onTransact enforces; the local lookup in asInterface uses
         * it too.
         */
        public static final String DESCRIPTOR = "com.hihonor.hisightsdk.IDisplayInfoChangeProcessor";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the object itself when the binder is local to
         * this process, otherwise a Proxy that marshals each call.
         */
        public static DisplayInfoChangeProcessor asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local object under this descriptor that is not a DisplayInfoChangeProcessor fails
            // the instanceof test and is wrapped in a Proxy instead of being cast.
            if (iInterfaceQueryLocalInterface != null
                    && (iInterfaceQueryLocalInterface instanceof DisplayInfoChangeProcessor)) {
                return (DisplayInfoChangeProcessor) iInterfaceQueryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION answers a descriptor query with no token check; codes 1 and 2
            // enforce the token first, which throws SecurityException on a mismatch; any other
            // code goes to Binder's default handling.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case FIRST_CALL_TRANSACTION:
                    data.enforceInterface(DESCRIPTOR);
                    processDisplayData(data.readInt(), data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION + 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so type, len, array and tag are read
                    // in exactly the order the Proxy wrote them.
                    processDisplayDataWithTag(data.readInt(), data.readInt(), data.createByteArray(),
                            data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Proxy implementation for DisplayInfoChangeProcessor.
         */
        public static class Proxy implements DisplayInfoChangeProcessor {
            public IBinder mRemote;

            public Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void processDisplayData(int type, int len, byte[] data) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(type);
                    parcel.writeInt(len);
                    parcel.writeByteArray(data);
                    // Flags 0 makes this a blocking call: transact returns once the remote method
                    // has run and the reply holds its header.
                    mRemote.transact(FIRST_CALL_TRANSACTION, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void processDisplayDataWithTag(int type, int len, byte[] data, String tag) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(type);
                    parcel.writeInt(len);
                    parcel.writeByteArray(data);
                    parcel.writeString(tag);
                    // Must match the FIRST_CALL_TRANSACTION + 1 case in onTransact; the Stub reads
                    // the extra tag string only under that code.
                    mRemote.transact(FIRST_CALL_TRANSACTION + 1, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
