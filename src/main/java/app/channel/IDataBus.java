/*
 * Client side of a Binder interface for opening sessions, sending messages and closing several
 * kinds of channels on a remote service. Callers get an IDataBus from Stub.asInterface, which
 * returns the in-process object when one is registered under the descriptor and otherwise wraps
 * the IBinder in Proxy. Each Proxy method writes its arguments into a Parcel in a fixed order,
 * makes a blocking transact call with a method-specific code, rethrows any exception the service
 * reported and then reads the return value from the reply. The argument order and the codes are
 * the wire contract with the service and must match how it reads them.
 */
package app.channel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.hwddmp.servicebus.FileChannel;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.servicebus.StubMessage;

/**
 * The int and long results are whatever the service writes into the reply; the proxies pass them
 * through without interpreting them, so what the status values mean is decided by the service.
 */
public abstract interface IDataBus extends IInterface {

    long openSession(String mySessionName, String peerSessionName, String peerDeviceId, String groupId, SessionAttribute attr) throws RemoteException;

    int closeChannel(String myBusName, String peerDeviceId, int routeType) throws RemoteException;

    int closeThirdDevChannel(String deviceId) throws RemoteException;

    int closeSheerChannel(long channelId) throws RemoteException;

    int sendSheerMessage(long channelId, byte[] data, int size) throws RemoteException;

    int closeProxyChannel(long channelId) throws RemoteException;

    int sendStreamMessage(long channelId, StubMessage stubMessage) throws RemoteException;

    int closeStreamChannel(long channelId) throws RemoteException;

    void sendFileRate(long channelId) throws RemoteException;

    int setStreamLeaseTime(long channelId, int minutes) throws RemoteException;

    int setProxyLeaseTime(long channelId, int minutes) throws RemoteException;

    int sendProxyMessage(long channelId, StubMessage stubMessage, int flags) throws RemoteException;

    int closeFileChannel(FileChannel fileChannel) throws RemoteException;

    int registerCallback(String service, String group, IChannelListener channelListener) throws RemoteException;

    int removeChannelListener(String service, String group) throws RemoteException;

    int addListener(String service, String group, String peer, IChannelListener channelListener) throws RemoteException;

    public static abstract class Stub extends Binder implements IDataBus {
        public Stub() {
        }

        /**
         * Returns null for a null binder, so callers must check the result before using it.
         */
        public static IDataBus asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // queryLocalInterface yields an object only when the binder lives in this process and
            // was attached under this descriptor; the instanceof test keeps an object of some
            // other type registered under the same name from being cast.
            IInterface iInterface = obj.queryLocalInterface("com.hihonor.hwddmp.servicebus.IDataBus");
            // In every other case a new Proxy is built on each call, so repeated calls with one
            // remote binder give separate but equivalent proxies.
            return iInterface != null && iInterface instanceof IDataBus ? (IDataBus) iInterface : new Proxy(obj);
        }

        /**
         * Every method follows one pattern: obtain request and reply parcels, write the interface
         * token first so the service can check that the call targets this interface, write the
         * arguments, call transact with flags 0 so it blocks until the service replies, and call
         * readException before reading any result.
         */
        public static class Proxy implements IDataBus {
            /**
             * Binder of the remote service; every call goes through it, and asBinder returns it
             * unchanged.
             */
            public IBinder remote;

            public Proxy(IBinder obj) {
                remote = obj;
            }

            @Override
            public long openSession(String mySessionName, String peerSessionName, String peerDeviceId, String groupId, SessionAttribute attr) throws RemoteException {
                // Both parcels come from the platform pool and go back to it in the finally block,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                long res = 0L;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeString(mySessionName);
                    data.writeString(peerSessionName);
                    data.writeString(peerDeviceId);
                    data.writeString(groupId);
                    // A nullable parcelable is written as a presence flag: 1 followed by the
                    // object's fields, or a lone 0, so the service can rebuild a null.
                    // sendStreamMessage, sendProxyMessage and closeFileChannel use the same
                    // convention.
                    if (attr != null) {
                        data.writeInt(1);
                        attr.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 38 selects openSession on the service. The codes do not follow
                    // declaration order, so each proxy's number must match the service's numbering
                    // exactly, or the call reaches a different handler.
                    remote.transact(38, data, reply, 0);
                    // This must come before reading the result: if the service threw, the
                    // exception is rethrown here and the reply holds no return value.
                    reply.readException();
                    // The session comes back as a long, unlike the int status returned by the
                    // close and send methods.
                    res = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public int closeChannel(String myBusName, String peerDeviceId, int routeType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeString(myBusName);
                    data.writeString(peerDeviceId);
                    // routeType is written as a plain int after the two strings, and the service
                    // reads the three values in this order.
                    data.writeInt(routeType);
                    remote.transact(29, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public int closeThirdDevChannel(String deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeString(deviceId);
                    remote.transact(36, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public int closeSheerChannel(long channelId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    // Channel ids are 64-bit and sent with writeLong. The close calls for sheer,
                    // proxy and stream channels share this layout and differ only in their
                    // transaction code.
                    data.writeLong(channelId);
                    remote.transact(34, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            /**
             * The payload goes as a length-prefixed byte array, and size is sent separately after
             * it rather than taken from data.length. Parcel encodes a null array as a negative
             * length.
             */
            @Override
            public int sendSheerMessage(long channelId, byte[] data, int size) throws RemoteException {
                Parcel dataIn = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    dataIn.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    dataIn.writeLong(channelId);
                    dataIn.writeByteArray(data);
                    dataIn.writeInt(size);
                    remote.transact(33, dataIn, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    dataIn.recycle();
                }
                return res;
            }

            @Override
            public int closeProxyChannel(long channelId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeLong(channelId);
                    remote.transact(24, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public int sendStreamMessage(long channelId, StubMessage stubMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeLong(channelId);
                    // A null message is still sent, as a 0 flag with no body.
                    if (stubMessage != null) {
                        data.writeInt(1);
                        stubMessage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(39, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public int closeStreamChannel(long channelId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeLong(channelId);
                    remote.transact(40, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public void sendFileRate(long channelId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeLong(channelId);
                    this.remote.transact(44, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setStreamLeaseTime(long channelId, int minutes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeLong(channelId);
                    // minutes is passed as given; this proxy applies no range check.
                    data.writeInt(minutes);
                    remote.transact(50, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public int setProxyLeaseTime(long channelId, int minutes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeLong(channelId);
                    data.writeInt(minutes);
                    // Same layout as setStreamLeaseTime, a long then an int, told apart only by
                    // code 51.
                    remote.transact(51, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public int sendProxyMessage(long channelId, StubMessage stubMessage, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeLong(channelId);
                    if (stubMessage != null) {
                        data.writeInt(1);
                        stubMessage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // flags comes after the optional message, so for a null message the service
                    // reads the 0 presence flag and then flags directly.
                    data.writeInt(flags);
                    remote.transact(31, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public int closeFileChannel(FileChannel fileChannel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    // The whole FileChannel object is flattened into the request, not just an id.
                    if (fileChannel != null) {
                        data.writeInt(1);
                        fileChannel.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(27, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }



            @Override
            public int registerCallback(String service, String group, IChannelListener channelListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeString(service);
                    data.writeString(group);
                    // The listener's binder is sent so the service can call back into this
                    // process; a null listener is written as a null binder.
                    data.writeStrongBinder(channelListener != null ? channelListener.asBinder() : null);
                    remote.transact(18, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int removeChannelListener(String service, String group) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeString(service);
                    data.writeString(group);
                    // Unregistering names the listener only by service and group; no listener
                    // binder is sent.
                    remote.transact(19, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            /**
             * Like registerCallback, but a peer string goes between group and the listener binder,
             * and the call uses its own code, 59.
             */
            @Override
            public int addListener(String service, String group, String peer, IChannelListener channelListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res = 0;
                try {
                    data.writeInterfaceToken("com.hihonor.hwddmp.servicebus.IDataBus");
                    data.writeString(service);
                    data.writeString(group);
                    data.writeString(peer);
                    data.writeStrongBinder(channelListener != null ? channelListener.asBinder() : null);
                    remote.transact(59, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }
        }
    }
}
