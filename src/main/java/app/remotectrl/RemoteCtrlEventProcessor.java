/*
 * Defines a binder interface with two calls. Each call passes a device id, an event id and a byte
 * payload and returns an int; the second also carries a string tag. Stub is the receiving side: a
 * service subclasses it, and onTransact unpacks transaction codes 1 and 2 into dispatchEvent and
 * dispatchEventWithTag. Proxy is the calling side, which asInterface creates for a binder from
 * another process. It writes the same fields in the same order that onTransact reads them, so the
 * two must be changed together.
 */
package app.remotectrl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteCtrlEventProcessor extends IInterface {
    int dispatchEvent(int deviceId, int eventId, byte[] data) throws RemoteException;

    int dispatchEventWithTag(int deviceId, int eventId, byte[] data, String eventTag) throws RemoteException;

    /**
     * Stub implementation for RemoteCtrlEventProcessor.
     */
    abstract class Stub extends Binder implements RemoteCtrlEventProcessor {
        public Stub() {
            // Attaching the descriptor lets queryLocalInterface in asInterface return this object
            // when caller and service share a process.
            attachInterface(this, "com.hihonor.hisightsdk.IRemoteCtrlEventProcessor");
        }

        /**
         * Returns null for a null binder, the object itself when it is local, and otherwise a new
         * Proxy; each call with a remote binder makes a fresh Proxy.
         */
        public static RemoteCtrlEventProcessor asInterface(IBinder iBinder) {
            IInterface iInterfaceQueryLocalInterface;
            if (iBinder == null) {
                return null;
            }
            iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.hihonor.hisightsdk.IRemoteCtrlEventProcessor");
            if (iInterfaceQueryLocalInterface != null && (iInterfaceQueryLocalInterface instanceof RemoteCtrlEventProcessor)) {
                return (RemoteCtrlEventProcessor) iInterfaceQueryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * The Proxy methods use this fallback only when transact returns false; it stays null
         * unless some code assigns Proxy.sDefaultImpl.
         */
        public static RemoteCtrlEventProcessor getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the arguments in the order the Proxy writes them and answers with the no-exception
         * header followed by the int result.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query with the same string the
                    // constructor attached.
                    reply.writeString("com.hihonor.hisightsdk.IRemoteCtrlEventProcessor");
                    return true;
                case 1:
                    // enforceInterface checks the token written by writeInterfaceToken and throws
                    // SecurityException if it does not match.
                    data.enforceInterface("com.hihonor.hisightsdk.IRemoteCtrlEventProcessor");
                    // Java evaluates arguments left to right, so the first readInt is the device
                    // id and the second the event id, matching the Proxy's write order.
                    int result = dispatchEvent(data.readInt(), data.readInt(), data.createByteArray());
                    // The no-exception header must come before the result because the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 2:
                    data.enforceInterface("com.hihonor.hisightsdk.IRemoteCtrlEventProcessor");
                    int resultWithTag = dispatchEventWithTag(data.readInt(), data.readInt(),
                            data.createByteArray(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(resultWithTag);
                    return true;
                default:
                    // Other codes go to Binder, which handles the framework's own transactions and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Proxy implementation for RemoteCtrlEventProcessor.
         */
        public static class Proxy implements RemoteCtrlEventProcessor {
            public static RemoteCtrlEventProcessor sDefaultImpl;
            public IBinder mRemote;

            public Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int dispatchEvent(int deviceId, int eventId, byte[] data) throws RemoteException {
                // Both parcels come from the shared pool and are returned in finally, whether
                // transact succeeds, throws or hands off to the default impl.
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.hihonor.hisightsdk.IRemoteCtrlEventProcessor");
                    parcel.writeInt(deviceId);
                    parcel.writeInt(eventId);
                    // writeByteArray accepts null, and createByteArray on the receiving side then
                    // yields null.
                    parcel.writeByteArray(data);
                    // If transact returns false and a default impl is set, the call goes to that
                    // impl; otherwise readException rethrows any exception the service reported,
                    // and then the int result is read.
                    if (mRemote.transact(1, parcel, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().dispatchEvent(deviceId, eventId, data);
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public int dispatchEventWithTag(int deviceId, int eventId, byte[] data, String eventTag) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.hihonor.hisightsdk.IRemoteCtrlEventProcessor");
                    parcel.writeInt(deviceId);
                    parcel.writeInt(eventId);
                    parcel.writeByteArray(data);
                    // The tag is written after the payload, which is where onTransact reads it.
                    parcel.writeString(eventTag);
                    if (mRemote.transact(2, parcel, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().dispatchEventWithTag(deviceId, eventId, data, eventTag);
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
