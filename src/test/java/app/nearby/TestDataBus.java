package app.nearby;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import app.channel.IChannelListener;
import app.channel.IDataBus;
import com.hihonor.hwddmp.servicebus.StubMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test-local data bus binder: installed as NearbyInterface's binder, it keeps what channels send
 * (sendMessageWithFlags) by channel id, answers every other call with 0, and plays the bus's
 * calls into a session server's listener binder.
 */
public final class TestDataBus extends Binder {
    public final Map<Long, List<byte[]>> sent = new ConcurrentHashMap<>();

    public static TestDataBus install() {
        TestDataBus bus = new TestDataBus();
        NearbyInterface.instance = new NearbyInterface();
        NearbyInterface.instance.dataBusBinder = IDataBus.Stub.asInterface(bus);
        return bus;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == 31 || code == 39) {
            data.enforceInterface("com.hihonor.hwddmp.servicebus.IDataBus");
            long channelId = data.readLong();
            StubMessage msg = data.readInt() != 0 ? StubMessage.CREATOR.createFromParcel(data) : null;
            sent.computeIfAbsent(channelId, k -> new ArrayList<>()).add(msg.data);
        }
        reply.writeNoException();
        reply.writeInt(0);
        return true;
    }

    /** The bus hands the server a stub channel, written as the bus parcels it. */
    public static int openStubChannel(String server, long id, byte[] key, String peer, boolean priority) {
        String prop = "{\"PEER_DEVICE_ID\":\"dev-" + peer + "\",\"PEER_BUS_NAME\":\"" + peer
            + "\",\"PEER_UID\":1000,\"PEER_PID\":1,\"MY_BUS_NAME\":\"" + server
            + "\",\"GROUP_ID\":\"\",\"BUS_VERSION\":1,\"ROUTE_TYPE\":2,\"HAS_PRIORITY\":" + priority + "}";
        return call(server, 3, p -> {
            p.writeLong(id);
            p.writeInt(1);
            p.writeLong(id); // channel id, server side, key, prop, paused, channel number
            p.writeInt(1);
            p.writeByteArray(key);
            p.writeString(prop);
            p.writeInt(0);
            p.writeInt(0);
        });
    }

    /** The bus hands the server a stream-typed nstackx channel. */
    public static int openNstackxChannel(String server, long id, byte[] key, String peer, boolean priority) {
        String prop = "{\"PEER_DEVICE_ID\":\"dev-" + peer + "\",\"PEER_BUS_NAME\":\"" + peer
            + "\",\"MY_BUS_NAME\":\"" + server + "\",\"ROUTE_TYPE\":2,\"CHANNEL_TYPE\":2,\"HAS_PRIORITY\":"
            + priority + "}";
        return call(server, 15, p -> {
            p.writeLong(id);
            p.writeInt(1);
            p.writeLong(id); // channel id, session id, server side, key, prop, status
            p.writeInt(7);
            p.writeInt(1);
            p.writeByteArray(key);
            p.writeString(prop);
            p.writeInt(0);
        });
    }

    /** The bus hands the server a sheer channel. */
    public static int openSheerChannel(String server, long id, String peer) {
        return call(server, 12, p -> {
            p.writeLong(id);
            p.writeInt(1);
            p.writeLong(id);
            p.writeString(server);
            p.writeString("local");
            p.writeString("dev-" + peer);
            p.writeString("");
        });
    }

    /** The bus delivers bytes received on a channel; 0 when a session took them. */
    public static int push(String server, long id, byte[] bytes) {
        return call(server, 14, p -> {
            p.writeLong(id);
            p.writeByteArray(bytes);
        });
    }

    /** The bus reports the channel closed. */
    public static int release(String server, long id) {
        return call(server, 9, p -> p.writeLong(id));
    }

    private interface Args {
        void write(Parcel p);
    }

    private static int call(String server, int code, Args args) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(IChannelListener.Stub.DESCRIPTOR);
            args.write(data);
            NearbyInterface.instance.getEntry(server).transact(code, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Session server callbacks, keeping what each session receives. */
    public static class Recorder implements SessionEventListener {
        public final List<byte[]> received = new ArrayList<>();
        public SessionControl session;

        @Override
        public int onSessionAccepted(SessionControl s) {
            session = s;
            return 0;
        }

        @Override
        public void onBytesReceived(SessionControl s, byte[] data) {
            received.add(data);
        }

        @Override
        public void onMessageReceived(SessionControl s, byte[] data) {
            received.add(data);
        }

        @Override
        public void onAckReceived(SessionControl s, int ackId) {
        }

        @Override
        public void onAudioReceived(SessionControl s, byte[] data) {
        }

        @Override
        public void onAudioSendResult(SessionControl s, int id, int errorCode) {
        }

        @Override
        public void onBytesSendResult(SessionControl s, int id, int errorCode) {
        }

        @Override
        public void onCommandReceived(SessionControl s, byte[] data) {
        }

        @Override
        public void onCommandSendResult(SessionControl s, int id, int errorCode) {
        }

        @Override
        public void onMessageSendResult(SessionControl s, int id, int errorCode) {
        }

        @Override
        public void onSessionClosed(SessionControl s) {
        }

        @Override
        public void onVideoReceived(SessionControl s, byte[] data) {
        }

        @Override
        public void onVideoSendResult(SessionControl s, int id, int errorCode) {
        }
    }

    /** Closes every registered session and drops the bus, so tests don't share state. */
    public static void reset() {
        AppStateManager.getInstance().removeSessionsMatching(new AppStateManager.AppStateListener() {
            @Override
            public boolean matches(SessionImpl session) {
                return true;
            }
        });
        NearbyInterface.instance = null;
    }
}
