/*
 * Stand-in for the system's data-bus service (registered with the service manager as
 * "DdmpDataBusService", descriptor com.hihonor.hwddmp.servicebus.IDataBus). The real service links
 * this device's apps to session servers on other devices; it is part of the system and is not
 * rebuilt. This plain binder answers the calls IDataBus.Proxy writes for session servers and
 * their channels:
 * - register a session server (addListener, registerCallback) and remove it (removeChannelListener);
 * - open a session to a server of another device: it makes the channel id, hands the caller's
 *   server its end as a stub (proxy) channel through the server's IChannelListener, and tells
 *   that device; opening to a device that is not linked, or to a server it does not serve, fails
 *   with NO_SERVER;
 * - send (the channel's sealed bytes go to the other device), lease, close; for stub channels and
 *   for stream (nstackx) channels.
 * Other devices link in through attach(): a Device serves named session servers, opens sessions
 * to this device's servers (connect, as a stub or a stream channel, with or without priority
 * slices) and gets each session's bytes; its bytes reach the local server through the listener's
 * data callback, and its close through the release callback. Each linked device shares one
 * channel key with this device, made here when it links; every session with it uses that key.
 * What each channel sent is kept in a public field.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBusService extends Binder {
    /** The name the system registers the service under. */
    public static final String NAME = "DdmpDataBusService";

    /** Result of an open to a device that is not linked or a server it does not serve. */
    public static final long NO_SERVER = -16;

    private static final String DESCRIPTOR = "com.hihonor.hwddmp.servicebus.IDataBus";
    private static final String LISTENER = "com.hihonor.hwddmp.servicebus.IChannelListener";

    // IDataBus transaction codes, as IDataBus.Proxy writes them (proxy: stub channels, stream:
    // nstackx channels)
    private static final int REGISTER = 18;
    private static final int UNREGISTER = 19;
    private static final int CLOSE_PROXY = 24;
    private static final int SEND_PROXY = 31;
    private static final int OPEN_SESSION = 38;
    private static final int SEND_STREAM = 39;
    private static final int CLOSE_STREAM = 40;
    private static final int LEASE_STREAM = 50;
    private static final int LEASE_PROXY = 51;
    private static final int ADD_LISTENER = 59;

    // IChannelListener transaction codes
    private static final int ON_STUB_CHANNEL = 3;
    private static final int ON_RELEASE = 9;
    private static final int ON_DATA = 14;
    private static final int ON_STREAM_CHANNEL = 15;

    /** The session servers of this device's apps, by bus name. */
    public final Map<String, IBinder> servers = new ConcurrentHashMap<>();
    /** Every block of bytes a channel sent, by channel id. */
    public final Map<Long, List<byte[]>> sent = new ConcurrentHashMap<>();
    /** The open sessions, by the channel id of this device's end. */
    public final Map<Long, Session> sessions = new ConcurrentHashMap<>();

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, byte[]> keys = new ConcurrentHashMap<>();
    private final AtomicLong channelIds = new AtomicLong(100);
    private final SecureRandom random = new SecureRandom();
    // the link to the other devices: their callbacks run here, in order, not on the caller's thread
    private final ExecutorService link = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DataBusService-link");
        thread.setDaemon(true);
        return thread;
    });

    /** Another device linked to this one through the bus; by default it serves no session server. */
    public interface Device {
        /** Whether a session server of this name runs on the device. */
        default boolean serves(String server) {
            return false;
        }

        /** A session from this device's server was opened to one of the device's servers. */
        default void onOpened(Session session) {
        }

        /** Bytes this device's end of the session sent. */
        default void onReceived(Session session, byte[] bytes) {
        }

        /** This device's end closed the session. */
        default void onClosed(Session session) {
        }
    }

    /** A session between a server of this device and a server of a linked device. */
    public final class Session {
        public final long channelId;
        public final String localServer;
        public final String deviceId;
        public final String peerServer;
        /** The channel key both ends seal their bytes with. */
        public final byte[] key;
        final boolean stream;
        final boolean priority;

        Session(String localServer, String deviceId, String peerServer, boolean stream, boolean priority) {
            this.channelId = channelIds.incrementAndGet();
            this.localServer = localServer;
            this.deviceId = deviceId;
            this.peerServer = peerServer;
            this.key = keys.get(deviceId);
            this.stream = stream;
            this.priority = priority;
        }

        /** The linked device sends bytes to this device's end; the listener's result. */
        public int send(byte[] bytes) {
            return sessions.get(channelId) == this ? call(localServer, ON_DATA, p -> {
                p.writeLong(channelId);
                p.writeByteArray(bytes);
            }) : -1;
        }

        /** The linked device closes the session; this device's end is released. */
        public void close() {
            if (sessions.remove(channelId) != null) {
                call(localServer, ON_RELEASE, p -> p.writeLong(channelId));
            }
        }
    }

    /** Links another device to this one. */
    public void attach(String deviceId, Device device) {
        byte[] key = new byte[16];
        random.nextBytes(key);
        keys.putIfAbsent(deviceId, key);
        devices.put(deviceId, device);
    }

    /**
     * A linked device opens a session from its server to a server of this device, over a stub or
     * a stream channel, sliced by priority or not: the server gets its end as the server side.
     * Null when the device is not linked or the server is not registered.
     */
    public Session connect(String deviceId, String peerServer, String localServer, boolean stream, boolean priority) {
        if (!servers.containsKey(localServer) || !devices.containsKey(deviceId)) {
            return null;
        }
        Session session = new Session(localServer, deviceId, peerServer, stream, priority);
        sessions.put(session.channelId, session);
        if (handChannel(session, true) < 0) {
            sessions.remove(session.channelId);
            return null;
        }
        return session;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != INTERFACE_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
        }
        switch (code) {
            case ADD_LISTENER:
            case REGISTER: {
                String server = skipThen(data).readString();
                if (code == ADD_LISTENER) {
                    data.readString(); // the listener's version info
                }
                servers.put(server, data.readStrongBinder());
                return answer(reply, 0);
            }
            case UNREGISTER:
                return answer(reply, servers.remove(skipThen(data).readString()) != null ? 0 : -1);
            case OPEN_SESSION: {
                String myServer = data.readString();
                String peerServer = data.readString();
                String deviceId = data.readString();
                data.readString(); // group
                reply.writeNoException();
                reply.writeLong(open(myServer, peerServer, deviceId));
                return true;
            }
            case SEND_PROXY:
            case SEND_STREAM: {
                Session session = sessions.get(data.readLong());
                StubMessage message = data.readInt() != 0 ? StubMessage.CREATOR.createFromParcel(data) : null;
                if (session == null || message == null) {
                    return answer(reply, -1);
                }
                byte[] bytes = Arrays.copyOfRange(message.data, message.offset, message.offset + message.length);
                sent.computeIfAbsent(session.channelId, k -> new CopyOnWriteArrayList<>()).add(bytes);
                link.execute(() -> devices.get(session.deviceId).onReceived(session, bytes));
                return answer(reply, 0);
            }
            case LEASE_PROXY:
            case LEASE_STREAM:
                return answer(reply, sessions.containsKey(data.readLong()) ? 0 : -1);
            case CLOSE_PROXY:
            case CLOSE_STREAM: {
                Session session = sessions.remove(data.readLong());
                if (session != null) {
                    link.execute(() -> devices.get(session.deviceId).onClosed(session));
                }
                return answer(reply, session != null ? 0 : -1);
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    private long open(String myServer, String peerServer, String deviceId) {
        Device device = devices.get(deviceId);
        if (!servers.containsKey(myServer) || device == null || !device.serves(peerServer)) {
            return NO_SERVER;
        }
        Session session = new Session(myServer, deviceId, peerServer, false, false);
        sessions.put(session.channelId, session);
        if (handChannel(session, false) < 0) {
            sessions.remove(session.channelId); // the caller's server refused its end
        } else {
            link.execute(() -> device.onOpened(session));
        }
        return session.channelId;
    }

    /** Hands the local server its end of the session, parcelled as a stub or a stream channel. */
    private int handChannel(Session session, boolean serverSide) {
        String prop;
        try {
            prop = new JSONObject().put("PEER_DEVICE_ID", session.deviceId).put("PEER_BUS_NAME", session.peerServer)
                    .put("PEER_UID", 0).put("PEER_PID", 0).put("MY_BUS_NAME", session.localServer)
                    .put("GROUP_ID", "").put("BUS_VERSION", 1).put("ROUTE_TYPE", 2)
                    .put("CHANNEL_TYPE", 2).put("HAS_PRIORITY", session.priority).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return call(session.localServer, session.stream ? ON_STREAM_CHANNEL : ON_STUB_CHANNEL, p -> {
            p.writeLong(session.channelId);
            p.writeInt(1);
            p.writeLong(session.channelId);
            if (session.stream) { // channel id, session id, server side, key, properties, status
                p.writeInt((int) session.channelId);
                p.writeInt(serverSide ? 1 : 0);
                p.writeByteArray(session.key);
                p.writeString(prop);
                p.writeInt(0);
            } else { // channel id, server side, key, properties, paused, number
                p.writeInt(serverSide ? 1 : 0);
                p.writeByteArray(session.key);
                p.writeString(prop);
                p.writeInt(0);
                p.writeInt((int) session.channelId);
            }
        });
    }

    private interface Args {
        void write(Parcel p);
    }

    /** Calls a session server's listener; its result, -1 when the server is gone. */
    private int call(String server, int code, Args args) {
        IBinder listener = servers.get(server);
        if (listener == null) {
            return -1;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(LISTENER);
            args.write(data);
            listener.transact(code, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } catch (RemoteException e) {
            return -1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Skips the package name that leads the server calls. */
    private static Parcel skipThen(Parcel data) {
        data.readString();
        return data;
    }

    private static boolean answer(Parcel reply, int result) {
        reply.writeNoException();
        reply.writeInt(result);
        return true;
    }
}
