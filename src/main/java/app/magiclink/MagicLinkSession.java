/*
 * Connects one named link session to its receivers. The constructor registers the session and its
 * listener with the shared MagicLinkManager; initSessionServer then creates the server,
 * openSession opens an outgoing SessionControl, and the lease methods keep it renewed. Incoming
 * bytes reach putReceiveFrame directly or via MESSAGE_PUT_FRAME on the message thread. VTP and TCP
 * session names feed their receiver's depacketizer; other names queue fragments that
 * takeReceiveFrame reassembles. putSendFrame adds a two-byte type/finished header. deInit closes
 * everything and queues an end marker to wake a blocked reader.
 */
package app.magiclink;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.nearby.DetailWatcher;
import app.nearby.SessionControl;
import com.hihonor.hwddmp.servicebus.SessionAttribute;

import app.channel.ByteUtils;
import app.log.Logger;

import receiver.TcpReceiver;
import receiver.VtpReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class MagicLinkSession {
    private static final String TAG = "TorriNia-MgcLkSession";

    /**
     * Codes for messageHandler: MESSAGE_PUT_FRAME expects a MagicLinkListener.Payload in obj,
     * MESSAGE_SEND_FRAME a byte[] in obj with the frame type in arg1, and MESSAGE_MAGICLINK_STAT a
     * Bundle.
     */
    private static final int MESSAGE_PUT_FRAME = 0;

    private static final int MESSAGE_SEND_FRAME = 1;

    private static final int MESSAGE_MAGICLINK_STAT = 2;

    /**
     * Lease codes are handled by LeaseHandler on its own looper, so sharing the values 1 and 2
     * with MESSAGE_SEND_FRAME and MESSAGE_MAGICLINK_STAT causes no clash.
     */
    protected static final int MESSAGE_MAGICLINK_LEASE_SERVER = 1;

    protected static final int MESSAGE_MAGICLINK_LEASE_CLIENT = 2;

    /**
     * Sessions renewed by the lease methods and closed by closeSession; the copy-on-write list
     * lets those loops iterate while the list is being modified.
     */
    public final List<SessionControl> sessionSTList = new CopyOnWriteArrayList<>();

    public final MagicLinkManager magicLinkManager;

    public final String sessionName;

    public final MagicLinkListener listener;

    /**
     * Set after each send to whether the session used reports itself as server.
     */
    public boolean sending = false;

    /**
     * Session that putSendFrame sends through; openSession replaces it on every open attempt.
     */
    public SessionControl sessionST;

    public TcpReceiver tcpReceiver = null;

    public VtpReceiver vtpReceiver = null;

    /**
     * Frame length announced by the last type-0 VTP frame; the next type-1 frame must carry
     * exactly this many payload bytes.
     */
    public int vtpFrameLength = 0;

    public HandlerThread messageThread;

    public Handler messageHandler;

    /**
     * Fragments parsed by putReceiveFrame, taken and joined by takeReceiveFrame.
     */
    public final LinkedBlockingQueue<MagicLinkSession.DataFrame> receiveQueue =
            new LinkedBlockingQueue<>();

    public final LinkedBlockingQueue<byte[]> bufferQueue = new LinkedBlockingQueue<>();

    /**
     * True only if both registrations in the constructor succeeded; deInit does nothing otherwise.
     */
    public boolean initialized = false;

    public boolean initializing = false;

    /**
     * Whether the session server exists; openSession refuses to run without it.
     */
    public boolean serverOpened = false;

    /**
     * Set by openSession; cleared only when closeSession closes every entry of sessionSTList.
     */
    public boolean sessionOpened = false;

    /**
     * Runs the periodic lease messages on the thread created in initSessionServer.
     */
    public Handler leaseHandler;

    /**
     * Static forwarders that let the handlers reach the instance methods.
     */
    public static void handleReceivedFrame(MagicLinkSession session, byte[] bytes) {
        session.putReceiveFrame(bytes);
    }

    public static void handleSendFrame(MagicLinkSession session, byte[] bytes, byte type) {
        session.putSendFrame(bytes, type);
    }

    public static MagicLinkManager getManager(MagicLinkSession session) {
        return session.magicLinkManager;
    }

    public static String describeMessage(MagicLinkSession session, int what) {
        return session.messageName(what);
    }

    public static void leaseServerSession(MagicLinkSession session) {
        session.applyServerLease();
    }

    public static void leaseClientSession(MagicLinkSession session) {
        session.applyClientLease();
    }

    /**
     * One fragment or reassembled frame: type and finished come from the two header bytes, and
     * length is the count of valid bytes in data, which takeReceiveFrame uses when copying.
     */
    public static class DataFrame {
        public byte[] data;

        public int type;

        public int finished;

        public int length;

        public DataFrame(byte[] src, int type, int finished, int len) {
            this.data = src;
            this.type = type;
            this.finished = finished;
            this.length = len;
        }

        public DataFrame() {
        }

        /**
         * length is left out of the text.
         */
        @Override
        public String toString() {
            return "MagicLinkDataFrame{"
                            + "data="
                            + Arrays.toString(this.data)
                            + ", type="
                            + this.type
                            + ", finished="
                            + this.finished
                            + '}';
        }
    }

    /**
     * Runs on the lease thread and dispatches to the server or client renewal; each of those
     * reposts its own message.
     */
    public class LeaseHandler extends Handler {
        public LeaseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_MAGICLINK_LEASE_SERVER:
                    leaseServerSession(MagicLinkSession.this);
                    break;
                case MESSAGE_MAGICLINK_LEASE_CLIENT:
                    leaseClientSession(MagicLinkSession.this);
                    break;
                default:
                    Logger.info("TorriNia-MgcLkSession", "unknown msg type...");
                    break;
            }
        }
    }

    /**
     * Any listener already registered under the same name is removed first so registration can
     * succeed. If either registration fails, both are rolled back and initialized stays false,
     * which makes deInit a no-op; initializing is set in both cases.
     */
    public MagicLinkSession(String sessionName, MagicLinkListener listener) {
        Logger.info("TorriNia-MgcLkSession", "init in.");
        this.initializing = true;
        this.magicLinkManager = MagicLinkManager.getInstance();
        if (this.magicLinkManager.isRegistered(sessionName)) {
            Logger.info("TorriNia-MgcLkSession", "init: ISessionListenerST duplicated.");
            this.magicLinkManager.unregisterListener(sessionName);
        }
        this.sessionName = sessionName;
        this.listener = listener;
        // Linked before registration, so the listener already refers to this session once the
        // manager holds it.
        this.listener.setSession(this);
        boolean registerListener = this.magicLinkManager.registerListener(sessionName, listener);
        boolean registerSession = this.magicLinkManager.registerSession(this);
        if (!registerListener) {
            Logger.info("TorriNia-MgcLkSession", "registerMagicLinkListener failed.");
        }
        if (!registerSession) {
            Logger.info("TorriNia-MgcLkSession", "registerMagicLinkSession failed.");
        }
        this.initialized = registerListener && registerSession;
        if (!this.initialized) {
            this.magicLinkManager.unregisterSession(this);
            this.magicLinkManager.unregisterListener(sessionName);
        }
        Logger.info(
                "TorriNia-MgcLkSession",
                this.initialized ? "init: Initialization success." : "init: Initialization failed.");
    }

    /**
     * Posts to the message thread, with arg1 carrying the frame type for MESSAGE_SEND_FRAME; the
     * message is silently dropped while messageHandler is null, before initMessageHandler or after
     * the message thread is quit.
     */
    public void sendMessage(int messageType, int arg1, Object data) {
        if (this.messageHandler != null) {
            Message message = this.messageHandler.obtainMessage(messageType, arg1, 0, data);
            this.messageHandler.sendMessage(message);
        }
    }

    /**
     * Same as sendMessage but arg1 is 0; suits MESSAGE_PUT_FRAME and MESSAGE_MAGICLINK_STAT, which
     * read only obj.
     */
    public void sendMessageWithArg(int messageType, Object data) {
        if (this.messageHandler != null) {
            Message message = this.messageHandler.obtainMessage(messageType, data);
            this.messageHandler.sendMessage(message);
        }
    }

    public void setSessionOpened(boolean status) {
        this.sessionOpened = status;
    }

    public void setSessionST(SessionControl sessionST) {
        this.sessionST = sessionST;
    }

    /**
     * Blocks until a whole frame is available. Fragments are taken in order until one has finished
     * == 1, then their data is joined. Example: (type 3, finished 0, 4 bytes) then (type 3,
     * finished 1, 2 bytes) give one 6-byte frame of type 3 with finished 1. Returns null if the
     * thread is interrupted or if the fragments disagree on type; in both cases the fragments
     * already taken are lost.
     */
    public MagicLinkSession.DataFrame takeReceiveFrame() {
        Logger.debug(
                TAG,
                "takeReceiveFrame length before take = " + this.receiveQueue.size());
        boolean needMoreData = true;
        byte[] result = null;
        int type = -1;
        MagicLinkSession.DataFrame dataFrame = null;
        int length = 0;
        List<MagicLinkSession.DataFrame> frames = new ArrayList<>();
        while (needMoreData) {
            try {
                dataFrame = this.receiveQueue.take();
                if (dataFrame == null) {
                    break;
                }
                // End marker queued by deInit: {127,127,127} parsed into type 127, finished 127,
                // data {127}. It is returned as is so a blocked reader wakes up, and any partial
                // fragments collected so far are dropped.
                if (dataFrame.type == 127
                        && dataFrame.finished == 127
                        && dataFrame.data.length > 0
                        && dataFrame.data[0] == 127) {
                    Logger.info(TAG, "takeReceiveFrame, unique end data.");
                    return dataFrame;
                }
                // The last fragment of a frame carries finished == 1.
                if (dataFrame.finished == 1) {
                    needMoreData = false;
                    type = dataFrame.type;
                }
                length += dataFrame.length;
                frames.add(dataFrame);
            } catch (InterruptedException e) {
                Logger.info(TAG, "takeFrame exception.");
                // Restores the interrupt flag that take() cleared, so callers can still see it.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // length is the sum of each fragment's length, so the buffer fits every copy exactly.
        result = new byte[length];
        int startPos = 0;
        MagicLinkSession.DataFrame previous = null;
        for (MagicLinkSession.DataFrame frame : frames) {
            // Every fragment must carry the same type as the one before it.
            if (previous != null && frame.type != previous.type) {
                Logger.info(TAG, "data frame illegal.");
                return null;
            }
            System.arraycopy(frame.data, 0, result, startPos, frame.length);
            startPos += frame.length;
            previous = frame;
        }
        Logger.debug(
                TAG,
                "take done, session: "
                        + this.sessionName.substring(33)
                        + " len:"
                        + length
                        + " frm:"
                        + Arrays.toString(result));
        return new MagicLinkSession.DataFrame(result, type, 1, length);
    }

    /**
     * Renews each live entry of sessionSTList with leaseSession(10), skipping null or dead ones.
     * It then reposts itself 540000 ms (9 minutes) later. Removing pending messages first keeps at
     * most one client lease message queued, so repeated calls do not multiply the timer.
     */
    public final void applyClientLease() {
        Logger.error(TAG, "apply lease client session");
        for (SessionControl sessionST : sessionSTList) {
            if (sessionST == null || !sessionST.isAlive()) {
                Logger.info(TAG, "sessionST is null or not alive");
                continue;
            }
            int ret = sessionST.leaseSession(10);
            Logger.warn(TAG, "Leased SessionST:" + sessionST + " lease client res : " + ret);
        }
        if (leaseHandler != null) {
            leaseHandler.removeMessages(MESSAGE_MAGICLINK_LEASE_CLIENT);
            leaseHandler.sendEmptyMessageDelayed(MESSAGE_MAGICLINK_LEASE_CLIENT, 540000L);
        }
    }

    /**
     * Server counterpart of applyClientLease, with the same loop and 9-minute repost. It uses its
     * own message code, so both timers can run side by side.
     */
    public final void applyServerLease() {
        Logger.error(TAG, "apply lease server session");
        for (SessionControl sessionST : sessionSTList) {
            if (sessionST == null || !sessionST.isAlive()) {
                Logger.info(TAG, "sessionST is null or not alive");
                continue;
            }
            int ret = sessionST.leaseSession(10);
            Logger.warn(TAG, "Leased SessionST:" + sessionST + " lease server res : " + ret);
        }
        if (leaseHandler != null) {
            leaseHandler.removeMessages(MESSAGE_MAGICLINK_LEASE_SERVER);
            leaseHandler.sendEmptyMessageDelayed(MESSAGE_MAGICLINK_LEASE_SERVER, 540000L);
        }
    }

    /**
     * Requires initMessageHandler to have run, since messageThread is dereferenced without a null
     * check.
     */
    public boolean isMessageThreadAlive() {
        return this.messageThread.isAlive();
    }

    // Returns true while the session is still open, i.e. when closing failed.
    public boolean closeSession() {
        int closeLen;
        Logger.info(TAG, "closeSession in.");
        // With no open session there is nothing to close, and false reports it as closed.
        if (!this.sessionOpened) {
            Logger.info(TAG, "Session already closed.");
            return false;
        }
        try {
            // The size is read once at the start, and entries are closed by index.
            closeLen = sessionSTList.size();
            Logger.error(TAG, "closeSession in, mSessionSTLease size is " + closeLen);
            int closeN = 0;
            for (int i = 0; i < closeLen; i++) {
                if (DetailWatcher.closeSession(sessionSTList.get(i)) == 0) {
                    ++closeN;
                } else {
                    Logger.info(
                            TAG, "closed failed SessionName:" + sessionSTList.get(i).getMySessionName());
                }
            }
            // Only a full success marks the session closed; one failed close or an exception keeps
            // sessionOpened true.
            if (closeN == closeLen) {
                this.sessionOpened = false;
            }
        } catch (Exception e) {
            Logger.info(TAG, "closeSession exception:" + e);
        }
        Logger.info(TAG, this.sessionOpened ? "Close Session failed." : "Close Session success.");
        return this.sessionOpened;
    }

    /**
     * Removes the session server once no session is open. If a session is open and closeSession
     * succeeds, the server is removed but the message thread keeps running. If closeSession fails,
     * nothing is removed. If no session was open on entry, the server is removed and the message
     * thread quit. serverOpened stays true when removal returns non-zero.
     */
    public void closeSessionServer() {
        Logger.info("TorriNia-MgcLkSession", "closeSessionServer in.");
        if (this.sessionOpened && !closeSession()) {
            int ret = DetailWatcher.removeSessionServer("com.hihonor.torrinia", this.sessionName);
            this.serverOpened = ret != 0;
            Logger.info(
                    TAG,
                    this.serverOpened ? "Close SessionServer failed." : "Close SessionServer success.");
        } else {
            if (this.sessionOpened) {
                Logger.info("TorriNia-MgcLkSession", "Close Session failed.");
                return;
            }
            int ret = DetailWatcher.removeSessionServer("com.hihonor.torrinia", this.sessionName);
            this.serverOpened = ret != 0;
            if (this.messageThread != null) {
                this.messageThread.quit();
                this.messageHandler = null;
            }
            Logger.info(
                    TAG,
                    this.serverOpened
                            ? "Close SessionServer failed."
                            : "Close SessionServer success.");
        }
    }

    /**
     * Tears down in order: sessions, server, message thread, queues and receivers, then the lease
     * thread, and finally unregisters from the manager.
     */
    public void deInit() {
        Logger.info("TorriNia-MgcLkSession", "deInit in.");
        if (!this.initialized) {
            Logger.info("TorriNia-MgcLkSession", "deInit: Not initialized.");
            return;
        }
        closeSession();
        closeSessionServer();
        if (this.messageThread != null) {
            this.messageThread.quit();
        }
        this.initializing = false;
        this.messageThread = null;
        this.messageHandler = null;
        // Clearing the queue before the end marker goes in means a reader blocked in
        // takeReceiveFrame takes the marker next, not stale fragments.
        this.receiveQueue.clear();
        this.tcpReceiver = null;
        this.vtpReceiver = null;
        // putReceiveFrame parses these bytes into the marker takeReceiveFrame looks for: type 127,
        // finished 127, data {127}.
        putReceiveFrame(new byte[]{127, 127, 127});
        this.bufferQueue.clear();
        sessionSTList.clear();
        if (this.leaseHandler != null) {
            // Drops pending lease messages so no renewal runs after teardown, then ends the lease
            // thread.
            this.leaseHandler.removeCallbacksAndMessages(null);
            this.leaseHandler.getLooper().quit();
        }
        boolean unregisterSession = this.magicLinkManager.unregisterSession(this);
        boolean unregisterListener = this.magicLinkManager.unregisterListener(this.sessionName);
        Logger.info(
                "TorriNia-MgcLkSession",
                unregisterSession & unregisterListener
                        ? "deInit: deInit success."
                        : "deInit: deInit failed.");
    }

    public String getSessionName() {
        return this.sessionName;
    }

    /**
     * Starts the message thread once; while messageThread is set, later calls return early. The
     * handler unpacks each message code and forwards it to putReceiveFrame, putSendFrame or the
     * manager's notifyLinkStatus.
     */
    public final void initMessageHandler() {
        Logger.info(TAG, "init messageHandler in.");
        if (this.messageThread != null) {
            Logger.info(TAG, "MessageHandler already initialized.");
            return;
        }
        this.messageThread = new HandlerThread("MagicLinkMessageHandler");
        this.messageThread.start();
        this.messageHandler =
                new Handler(this.messageThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        Logger.info(
                                TAG,
                                "msg.what = " + MagicLinkSession.describeMessage(MagicLinkSession.this, msg.what));
                        switch (msg.what) {
                            case MESSAGE_PUT_FRAME: {
                                MagicLinkListener.Payload payload = (MagicLinkListener.Payload) msg.obj;
                                MagicLinkSession.handleReceivedFrame(MagicLinkSession.this, payload.data);
                                break;
                            }
                            case MESSAGE_SEND_FRAME: {
                                byte[] src = (byte[]) msg.obj;
                                // arg1 carries the frame type; the cast keeps only its low byte.
                                byte type = (byte) msg.arg1;
                                MagicLinkSession.handleSendFrame(MagicLinkSession.this, src, type);
                                break;
                            }
                            case MESSAGE_MAGICLINK_STAT: {
                                // Anything but a Bundle is ignored.
                                if (!(msg.obj instanceof Bundle)) {
                                    Logger.info(TAG, "msg object invalid");
                                    break;
                                }
                                Bundle bundle = (Bundle) msg.obj;
                                if (bundle == null) {
                                    Logger.info(TAG, "msg bundle is null");
                                    break;
                                }
                                if (MagicLinkSession.getManager(MagicLinkSession.this) == null) {
                                    break;
                                }
                                // Missing keys read as 0 for the ints and null for the name, by
                                // Bundle's defaults.
                                int eventType = bundle.getInt("EVENT_TYPE");
                                int errorNo = bundle.getInt("STATUS_CODE");
                                String sessionName = bundle.getString("SESSION_NAME");
                                int status = bundle.getInt("STATUS_INFO");
                                MagicLinkSession.getManager(MagicLinkSession.this)
                                        .notifyLinkStatus(eventType, errorNo, sessionName, status);
                                break;
                            }
                            default: {
                                Logger.info(TAG, "Unknown message");
                            }
                        }
                    }
                };
    }

    public boolean isSessionOpened() {
        return this.sessionOpened;
    }

    public boolean isServerOpened() {
        return this.serverOpened;
    }

    public boolean isSending() {
        return this.sending;
    }

    /**
     * Gives a log name for a message-thread code; any other value yields UNKNOWN MESSAGE.
     */
    public final String messageName(int messageId) {
        switch (messageId) {
            case MESSAGE_PUT_FRAME:
                return "MESSAGE_PUT_FRAME";
            case MESSAGE_SEND_FRAME:
                return "MESSAGE_SEND_FRAME";
            case MESSAGE_MAGICLINK_STAT:
                return "MESSAGE_MAGICLINK_STAT";
            default:
                break;
        }
        return "UNKNOWN MESSAGE.";
    }

    /**
     * Stores the receiver that putTcpReceiveFrame feeds; until it is set, TCP frames are dropped.
     * The name argument is only logged.
     */
    public void onTcpTake(String sessionName, TcpReceiver receiver) {
        Logger.debug(TAG, "onTcpTake, Session:" + sessionName.substring(33));
        tcpReceiver = receiver;
    }

    /**
     * Stores the receiver that putVtpReceiveFrame feeds; until it is set, VTP frames are dropped.
     */
    public void onVtpTake(String sessionName, VtpReceiver receiver) {
        Logger.debug(TAG, "onVtpTake, Session:" + sessionName.substring(33));
        this.vtpReceiver = receiver;
    }

    /**
     * Opens an outgoing session. Returns 0 on success or when one is already open, and -1 when no
     * server exists or the open fails. Returns -2 when an error code is reported while the manager
     * maps this name to a different session object. The VTP and TCP names use reconnectAttribute;
     * every other name uses sessionAttribute.
     */
    public int openSession(String appPackageName, String tokenString) {
        int ret;
        Logger.info(TAG, this.sessionName.substring(33) + ": openSession in.");
        if (!this.serverOpened) {
            Logger.info(TAG, "MagicSessionServer not created.");
            return -1;
        }
        if (this.sessionOpened) {
            return 0;
        }

        SessionAttribute attribute;
        if (MagicLinkManager.vtpSessionName.equals(this.sessionName)
                || MagicLinkManager.tcpSessionName.equals(this.sessionName)) {
            attribute = MagicLinkManager.reconnectAttribute;
        } else {
            attribute = MagicLinkManager.sessionAttribute;
        }

        SessionControl newSessionST =
                DetailWatcher.openSession(
                        this.sessionName,
                        appPackageName,
                        tokenString,
                        attribute);
        // On failure sessionST is cleared, so putSendFrame stops sending through an earlier
        // session.
        if (newSessionST != null) {
            this.sessionST = newSessionST;
        } else {
            this.sessionST = null;
        }

        Logger.info(TAG, this.sessionName.substring(33) + ": sessionST = " + this.sessionST);
        if (this.sessionST != null) {
            this.sessionOpened = true;
            ret = 0;
        } else {
            ret = -1;
        }

        // The error code is checked whether or not the open returned a session.
        int code = DetailWatcher.getErrorCode();
        if (code != 0) {
            Logger.info(TAG, "openSession," + this.sessionName.substring(33) + ",code:" + code);
            MagicLinkSession magicLinkSessionByName =
                    this.magicLinkManager.findSession(this.sessionName);
            Logger.error(
                    TAG,
                    "getMagicLinkSessionByName: "
                            + magicLinkSessionByName
                            + ",this session:"
                            + this);
            // Link status is reported only if this object is the manager's session for the name,
            // or none is found. When another object holds the name, -2 is returned with
            // sessionOpened and sessionST already set above.
            if (magicLinkSessionByName == null || magicLinkSessionByName.equals(this)) {
                this.magicLinkManager.notifyLinkStatus(
                        3701,
                        code,
                        this.sessionName,
                        1);
            } else {
                Logger.info(
                        TAG,
                        "openSession in "
                                + this.sessionName.substring(33)
                                + ", but not opened in this time.");
                return -2;
            }
        }

        Logger.warn(
                TAG,
                "sessionName "
                        + this.sessionName.substring(33)
                        + (this.sessionOpened ? " Session open success." : " Session open failed."));
        return ret;
    }

    /**
     * Recreates the session server: any server with the same name is removed first, with its
     * result only logged, then a new one is created with the listener. The lease thread is
     * replaced on every call, even when creation fails. The message thread starts only when
     * creation returns 0.
     */
    public boolean initSessionServer() {
        int removeResult = DetailWatcher.removeSessionServer("com.hihonor.torrinia", this.sessionName);
        Logger.info(TAG, "removeSessionServer = " + removeResult);
        int createResult = DetailWatcher.createSessionServer("com.hihonor.torrinia", this.sessionName, this.listener);
        Logger.info(TAG, "createSessionServer = " + createResult);
        // Quitting the old looper ends the previous lease thread, so repeated calls leave no
        // earlier lease threads running.
        if (this.leaseHandler != null) {
            this.leaseHandler.removeCallbacksAndMessages(null);
            this.leaseHandler.getLooper().quit();
        }
        HandlerThread sessionLeaseHandlerThread = new HandlerThread("sessionLeaseHandler");
        sessionLeaseHandlerThread.start();
        this.leaseHandler = new LeaseHandler(sessionLeaseHandlerThread.getLooper());
        this.serverOpened = createResult == 0;
        if (this.serverOpened) {
            initMessageHandler();
        }
        return this.serverOpened;
    }

    /**
     * Routes by session name: VTP and TCP names go to their receivers, and any other name is split
     * at a two-byte header. Example: {5, 0, 10, 20, 30} becomes a fragment of type 5, finished 0
     * and data {10, 20, 30}. Header bytes are signed, so 0x80 becomes type -128.
     */
    public final void putReceiveFrame(byte[] src) {
        byte[] dst;
        MagicLinkSession.DataFrame dataFrame;
        Logger.debug(TAG, "putReceiveFrame len " + src.length);

        if (MagicLinkManager.vtpSessionName.equals(this.sessionName)) {
            putVtpReceiveFrame(src);
            return;
        } else if (MagicLinkManager.tcpSessionName.equals(this.sessionName)) {
            putTcpReceiveFrame(src);
            return;
        }

        // At least the two header bytes are needed; a 2-byte input yields an empty fragment.
        if (src.length < 2) {
            Logger.info(TAG, "putReceiveFrame, data len is not valid " + src.length);
            return;
        }

        dataFrame = new MagicLinkSession.DataFrame();
        dst = new byte[src.length - 2];

        System.arraycopy(src, 2, dst, 0, src.length - 2);
        dataFrame.type = src[0];
        dataFrame.finished = src[1];
        dataFrame.data = dst;
        dataFrame.length = dst.length;

        try {
            this.receiveQueue.put(dataFrame);
        } catch (InterruptedException e) {
            // If interrupted, this fragment is logged and lost.
            Logger.info(TAG, "putFrame exception.");
        }

        Logger.debug(
                TAG,
                "put done, session:"
                        + this.sessionName.substring(33)
                        + " len:"
                        + src.length
                        + " frm:"
                        + dataFrame);
    }

    /**
     * Sends src as one complete frame: the header is type then finished = 1, so the receiver never
     * waits for more fragments. The limit 1048574 keeps the total at 1048576 bytes or less
     * including the header; larger inputs are only logged. Nothing is sent when sessionST is null
     * or not alive.
     */
    public final void putSendFrame(byte[] src, byte type) {
        int id = -1;
        int len = src.length;
        if (len <= 1048574) {
            int lenTotal = len + 2;
            byte[] dst = new byte[lenTotal];
            dst[0] = type;
            dst[1] = 1;
            System.arraycopy(src, 0, dst, 2, len);
            if (this.sessionST == null) {
                Logger.info(TAG, "sessionST is null");
                return;
            }
            Logger.debug(TAG, "putSendFrame before type=" + type + " length=" + len);
            // Read into a local so the checks and the send all use the same session object even if
            // the field changes.
            SessionControl sessionST = this.sessionST;
            if (sessionST != null && sessionST.isAlive()) {
                id = sessionST.sendBytes(dst);
                Logger.debug(TAG, "sendBytes: id=" + id + " length=" + lenTotal);
            }
            if (sessionST != null && sessionST.isAlive()) {
                this.sending = sessionST.isServer();
            }
            Logger.debug(TAG, "putSendFrame done type=" + type + " len=" + len);
        } else {
            Logger.info(TAG, "putSendFrame err type=" + type + " len invalid " + len);
        }
    }

    /**
     * After the two-byte header, ByteUtils.bytesToInt decodes the frame length from the bytes
     * starting at offset 2, and the payload starts at offset 6, so inputs must exceed 6 bytes.
     * Example: a 10-byte input gives a 4-byte payload. The announced length must lie in
     * 1..10485760 (10 MiB) before the payload goes to the depacketizer with timestamp 0.
     */
    public final void putTcpReceiveFrame(byte[] src) {
        if (tcpReceiver == null) {
            Logger.info(TAG, "tcpReceiver is null.");
            return;
        }
        if (!tcpReceiver.isReceiving()) {
            Logger.info(TAG, "putTcpReceiveFrame, mTcpReceiver is not valid");
            return;
        }
        if (src.length <= 6) {
            Logger.info(TAG, "putTcpReceiveFrame, data len is not valid");
            return;
        }
        Logger.debug(TAG, "putTcpReceiveFrame new path");
        byte[] head = new byte[src.length - 2];
        System.arraycopy(src, 2, head, 0, src.length - 2);
        // Four length bytes plus two header bytes come before the payload.
        int payloadLen = src.length - 4 - 2;
        byte[] payload = new byte[payloadLen];
        System.arraycopy(src, 6, payload, 0, src.length - 4 - 2);
        int frameLength = ByteUtils.bytesToInt(head);
        if (frameLength <= 0 || frameLength > 10485760) {
            Logger.info(
                    TAG,
                    "putTcpReceiveFrame leh err " + payloadLen + " frameLength " + frameLength);
            return;
        }
        if (tcpReceiver.depacketizer == null) {
            Logger.info(TAG, "mTcpReceiver mRtpDepacketizer is null.");
            return;
        }
        try {
            Logger.debug(
                    TAG,
                    "putTcpReceiveFrame "
                            + tcpReceiver.mediaType
                            + "read done, readLen "
                            + payloadLen
                            + "frameLength "
                            + frameLength);
            tcpReceiver.depacketizer.depacketize(payload, 0L);
        } catch (IOException e) {
            Logger.info(TAG, "putTcpReceiveFrame IOException : " + e.toString());
        }
        Logger.debug(
                TAG,
                "putTcpReceiveFrame out "
                        + tcpReceiver.mediaType
                        + ", readLen "
                        + payloadLen
                        + "frameLength "
                        + frameLength);
    }

    /**
     * VTP frames come in pairs keyed by src[0]. Type 0 carries the frame length, stored in
     * vtpFrameLength; the following type 1 must carry exactly that many bytes, which go to the
     * depacketizer. src[1] is skipped. For audio receivers each type-1 frame also updates the
     * delay tracking below.
     */
    public final void putVtpReceiveFrame(byte[] src) {
        if (vtpReceiver == null) {
            Logger.info(TAG, "mVtpReceiver is null.");
            return;
        }
        if (!vtpReceiver.isReceiving()) {
            Logger.warn(TAG, "putVtpReceiveFrame, mVtpReceiver is not valid");
            return;
        }

        if (src.length < 2) {
            Logger.info(TAG, "putVtpReceiveFrame, data len is not valid " + src.length);
            return;
        }

        Logger.debug(TAG, "putVtpReceiveFrame new path");
        byte type = src[0];
        int payloadLen = src.length - 2;
        byte[] payload = new byte[payloadLen];
        System.arraycopy(src, 2, payload, 0, src.length - 2);
        switch (type) {
            case 0:
                // A header that is not 4 bytes long is logged but still decoded.
                if (payloadLen != 4) {
                    Logger.info(
                            TAG, "putVtpReceiveFrame head len err, type " + type + " len " + payloadLen);
                }
                vtpFrameLength = ByteUtils.bytesToInt(payload);
                Logger.debug(
                        TAG,
                        "putVtpReceiveFrame type "
                                + type
                                + " datalen "
                                + payloadLen
                                + " framelen "
                                + vtpFrameLength);
                // The rejected value stays in vtpFrameLength, so a following type-1 frame is still
                // compared against it.
                if (vtpFrameLength <= 0 || vtpFrameLength > 10485760) {
                    Logger.info(
                            TAG,
                            "putVtpReceiveFrame frameLength err, type "
                                    + type
                                    + " datalen "
                                    + payloadLen
                                    + " framelen "
                                    + vtpFrameLength);
                    return;
                }
                return;
            case 1:
                // Must match the length from the last type-0 frame.
                if (payloadLen != vtpFrameLength) {
                    Logger.info(
                            TAG,
                            "putVtpReceiveFrame len err, type "
                                    + type
                                    + "len "
                                    + payloadLen
                                    + " expect is"
                                    + vtpFrameLength);
                    return;
                }
                if (vtpReceiver.depacketizer == null) {
                    Logger.info(TAG, "mVtpReceiver mRtpDepacketizer is null.");
                    return;
                }
                try {
                    Logger.debug(
                            TAG,
                            "putVtpReceiveFrame "
                                    + vtpReceiver.mediaType
                                    + " read done, type "
                                    + type
                                    + ", readLen "
                                    + payloadLen
                                    + " frameLength "
                                    + vtpFrameLength);
                    vtpReceiver.depacketizer.depacketize(payload, 0L);
                } catch (IOException e) {
                    Logger.info(TAG, "putVtpReceiveFrame IOException : " + e.toString());
                }

                if (!vtpReceiver.isAudio) {
                    return;
                }

                VtpReceiver vtpReceiver = this.vtpReceiver;
                long timeUs = vtpReceiver.depacketizer.getTimestamp(true);
                // Same timestamp as the previous sample: no new timing sample.
                if (timeUs == vtpReceiver.lastTimestamp) {
                    return;
                }
                // uptimeMillis is scaled to microseconds so it can be compared with timeUs.
                long nowUs = (SystemClock.uptimeMillis()) * 1000;
                // diff is how much the local-minus-remote time offset has grown since the last
                // sample. Example: last offset 1,000,000 - 400,000 = 600,000; now 1,100,000 -
                // 480,000 = 620,000; diff is 20,000 µs, or 20 ms, under the 50 ms limit.
                long diff = nowUs - timeUs - (vtpReceiver.lastLocalTime - vtpReceiver.lastTimestamp);
                // A lastTimestamp of -1 suppresses the warning.
                if (diff > 50000L
                        && vtpReceiver.lastTimestamp != -1) {
                    Logger.warn(
                            TAG,
                            "NOTICE : video frame network transmission takes too long, diff is "
                                    + diff / 1000
                                    + " ms, timestamp is "
                                    + timeUs
                                    + ", frameLength is "
                                    + vtpFrameLength);
                    vtpReceiver.logNetStats();
                }

                Logger.debug(
                        TAG,
                        "putVtpReceiveFrame out, frame network transmission diff is "
                                + diff / 1000
                                + " ms, timestamp is "
                                + timeUs
                                + ", frameLength is "
                                + vtpFrameLength);

                // Stores this sample as the baseline for the next diff.
                vtpReceiver.lastTimestamp = timeUs;
                vtpReceiver.lastLocalTime = nowUs;
                return;

            default:
                Logger.info(TAG, "putVtpReceiveFrame, unmatched, type " + type);
                return;
        }
    }
}
