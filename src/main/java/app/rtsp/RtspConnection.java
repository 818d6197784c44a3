package app.rtsp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.magiclink.MagicLinkManager;
import app.rtsp.net.NetSession;
import app.rtsp.net.SessionCallback;
import app.log.Logger;

import java.nio.charset.StandardCharsets;

/**
 * RTSP Controller class.
 */
public class RtspConnection implements SessionCallback {

    /**
     * RTSP listener
     */
    public RtspListener listener = null;

    /**
     * RTSP session instance
     */
    public NetSession session;

    /**
     * The Handler that deals with the stop and timeout messages.
     */
    public Handler handler;

    /**
     * Thread that handles time-based events (e.g. timeouts).
     */
    public HandlerThread thread;

    /**
     * Constructor
     *
     * @param listener  Listener to receive callback from the peer
     */
    public RtspConnection(RtspListener listener) {
        this.session = new NetSession(this, true);

        this.listener = listener;
        Logger.debug("TorriNia-RTSP-NetM", "Controller is SetRtspCtlListener.");

        // Messages 5, 6 and 7 are handled on this thread. After closeSocket quits it, the
        // controller cannot be reused.
        this.thread = new HandlerThread("RtspNetSender");
        this.thread.start();
        this.handler = new MessageHandler(thread.getLooper());
    }

    /**
     * The session callbacks below dereference listener without a null check, so the constructor
     * argument must not be null.
     */
    @Override
    public void onPort(int port) {
        Logger.debug("TorriNia-RTSP-NetM", "onLocalReady.");
        listener.onLocalReady(port);
    }

    @Override
    public void onError(String error) {
        Logger.error("TorriNia-RTSP-NetM", "onRcvError.");
        // A receive error and a closed connection are both reported to the listener as onFailure.
        listener.onFailure();
    }

    @Override
    public void onConnected() {
        listener.onConnected();
    }

    @Override
    public void onData(byte[] data) {
        // Responses are told apart from requests only by the "RTSP/" status-line prefix.
        String rawMsg = new String(data, StandardCharsets.UTF_8);
        Logger.debug("TorriNia-RTSP-NetM", "OnData " +
                (rawMsg.startsWith("RTSP/") ? "Response" : "Request") + System.lineSeparator());
        RtspResponseParser msg = RtspResponseParser.parseRtspResponse(rawMsg);
        // Messages that fail to parse are dropped without telling the listener.
        if (msg == null) {
            Logger.error("TorriNia-RTSP-NetM", "OnData invalid msg.");
            return;
        }
        // distinguish request or response
        if (rawMsg.startsWith("RTSP/")) {
            listener.onResponse(msg);
        } else {
            listener.onRequest(msg);
        }
    }

    @Override
    public void onClosed() {
        Logger.error("TorriNia-RTSP-NetM", "onClosed.");
        listener.onFailure();
    }

    /**
     * Close RTSP connection
     */
    public void closeSocket() {
        Logger.info("TorriNia-RTSP-NetM", "closeSocket.");
        if (null != session) {
            session.close();
            // After this, sendRequest, setIgnoreEncryption and setNegAlgorithmId log and return.
            // start does not check and would throw.
            session = null;
        }

        //clean message in queue
        Logger.debug("TorriNia-RTSP-NetM", "removing message and stop " +
                "thread is " + (null != thread));
        if (null != thread) {
            // Pending stop and timeout messages are removed so that none of them calls the
            // listener after close.
            handler.removeMessages(5);
            handler.removeMessages(6);
            handler.removeMessages(7);
            thread.quit();
        }
    }

    /**
     * Send Rtsp requests.
     *
     * @param message The given raw RTSP message.
     * @return True if successfully, otherwise false.
     */
    public boolean sendRequest(String message) {
        String info = "";
        // Null or empty messages are refused and reported as false.
        if (!TextUtils.isEmpty(message)) {
            byte[] msg = message.getBytes(StandardCharsets.UTF_8);
            if (null != session) {
                return session.sendData(msg);
            } else {
                info = "sendRtspRequest session is null.";
            }
        } else {
            info = "request string is null";
        }
        Logger.error("TorriNia-RTSP-NetM", info);
        return false;
    }

    public class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug("TorriNia-RTSP-NetM",
                    "handleMessage id: " + msg.what);
            // 5 calls onStop. 6 and 7 report failure, and 6 also drops a pending 5 so that onStop
            // does not follow the failure.
            switch (msg.what) {
                case 5:
                    listener.onStop();
                    break;
                case 6:
                    Logger.error("TorriNia-RTSP-NetM", "KA timeout.");
                    listener.onFailure();
                    getHandler(RtspConnection.this)
                        .removeMessages(5);
                    break;
                case 7:
                    Logger.error("TorriNia-RTSP-NetM", "NEG timeout.");
                    listener.onFailure();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Set whether the session bypasses encryption.
     *
     * @param flag Input no encryption flag
     */
    public void setIgnoreEncryption(boolean flag) {
        if (session != null) {
            Logger.debug("TorriNia-RTSP-NetM", "Set ignore encryption flag is " + flag);
            session.setBypassCrypto(flag);
        } else {
            Logger.error("TorriNia-RTSP-NetM", "Set ignore encryption flag fail for session closed.");
        }
    }

    /**
     * Set encryption algorithm
     *
     * @param algorithmId the agreed algorithm
     */
    public void setNegAlgorithmId(int algorithmId) {
        if (session != null) {
            Logger.debug("TorriNia-RTSP-NetM", "AuthNeg: setting NegAlgorithmId " + algorithmId);
            session.setEncryptMode(algorithmId);
        } else {
            Logger.error("TorriNia-RTSP-NetM", "setNegAlgorithmId fail for session closed.");
        }
    }

    /**
     * Start the authentication process, either as server or as client.
     *
     * @param localIp:    local IP address
     * @param remoteIp:   remote IP address
     * @param isServer:   indicates whether the current role is server or not
     * @param sessionKey: session key passed to the session
     * @param port:       peer port
     *
     * @return The result of starting the session.
     */
    public int start(String localIp, String remoteIp, int port, boolean isServer, byte[] sessionKey) {
        // session is not null-checked, so this must run before closeSocket. Both roles pass the
        // same session name for the two name arguments.
        if (isServer) {
            String sessionName = MagicLinkManager.rtspSessionName;
            return session.startServer(localIp, remoteIp, sessionKey, sessionName, sessionName);
        } else {
            String sessionName = MagicLinkManager.rtspSessionName;
            return session.startClient(remoteIp, port, sessionKey, sessionName, sessionName);
        }
    }

    /**
     * Get the RTSP message handler
     *
     * @return The RTSP message handler
     */
    public static Handler getHandler(RtspConnection connection) {
        return connection.handler;
    }

    /**
     * Get the RTSP message listener
     *
     * @return The RTSP message listener
     */
    public static RtspListener getListener(RtspConnection connection) {
        return connection.listener;
    }
}
