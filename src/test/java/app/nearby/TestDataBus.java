package app.nearby;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.channel.IChannelListener;

import com.hihonor.hwddmp.servicebus.DataBusService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test side of the data bus: installs the system's data-bus service (the stand-in) as the system
 * registers it, plays the bus's calls into a session server's listener where a test needs raw
 * channel ids or a sheer channel, and records what sessions receive.
 */
public final class TestDataBus {
    /** Registers a fresh data-bus service with the service manager, where NearbyInterface finds it. */
    public static DataBusService install() {
        DataBusService bus = new DataBusService();
        addSystemService(DataBusService.NAME, bus);
        NearbyInterface.instance = null;
        return bus;
    }

    /** Registers a system service as the system does, for ServiceManager.getService to find. */
    public static void addSystemService(String name, IBinder binder) {
        ShadowServiceManager.addBinderService(name, IInterface.class, () -> binder);
        ReflectionHelpers.setField(services().get(name), "cachedBinder", binder);
    }

    private static Map<String, ?> services() {
        return ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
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
        services().remove(DataBusService.NAME);
    }
}
