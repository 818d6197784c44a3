/*
 * Wraps one DataChannel and routes traffic between it and two listeners: listener, a
 * SessionEventListener, and sessionListener, the older SessionListener. Outbound calls such as
 * sendBytes, enable, leaseSession and the file operations check their arguments and forward to the
 * channel, returning -1 when no channel is set. Inbound calls (on*Received, on*SendResult and the
 * close handlers) check the data and hand it to a listener, usually returning 0 on delivery and -1
 * otherwise. Getters that read from the channel return a sentinel (-1, 0, false or null) without
 * one. closeReason and closedByUser are set from outside and used by the close paths to pick a
 * route-based reason.
 */
package app.nearby;

import app.channel.DataChannel;
import app.log.LogUtil;
import com.hihonor.hwddmp.servicebus.FileChannel;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import trace.HiTraceWrapper;

import java.util.ArrayList;
import java.util.List;

public class SessionImpl implements Session, SessionControl {
    private static final String TAG = "SessionImpl";
    /**
     * Null until setChannel is called. Each method reads it once into a local, so its null check
     * and its use see the same reference.
     */
    public DataChannel channel;
    public final Object channelLock;
    /**
     * Starts at 0 and resetCloseReason sets it back to 0. The close handlers keep any value of
     * 700000 or more; a lower value is replaced by a route-based code unless closedByUser is set.
     */
    public int closeReason;
    /**
     * When true, onSessionClosed and onSuperTerminalClosed leave closeReason unchanged.
     */
    public boolean closedByUser;
    public Session.Extension extension;
    /**
     * Preferred over sessionListener for bytes and messages. It is the only target for stream,
     * video, audio, command, QoE and send-result events.
     */
    public SessionEventListener listener;
    public int mode;
    public List<String> pendingList;
    public String sessionName;
    /**
     * Set to null by close. It is the only target of onBytesReceivedExBle and the fallback for
     * bytes and messages when listener is null.
     */
    public SessionListener sessionListener;

    /**
     * closeReason and closedByUser keep their field defaults of 0 and false.
     */
    public SessionImpl() {
        this.extension = null;
        this.channelLock = new Object();
        this.pendingList = new ArrayList();
        this.mode = 0;
        this.channel = null;
        this.sessionListener = null;
    }

    public void resetCloseReason() {
        this.closeReason = 0;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public String getSessionName() {
        return this.sessionName;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    @Override // app.nearby.SessionControl
    public void setClosedByUser(boolean closedByUser) {
        this.closedByUser = closedByUser;
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    public void setListener(SessionEventListener listener) {
        this.listener = listener;
    }

    @Override // app.nearby.SessionControl
    public boolean isAlive() {
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "isAlive: channel is null");
            return false;
        }
        // True only when a channel is set and reports itself enabled; onDataAvailable relies on
        // this.
        return dataChannel.isEnabled();
    }

    public boolean isSuperTerminal() {
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            return false;
        }
        return dataChannel.isForSuperTerminal();
    }

    public void setCloseReason(int closeReason) {
        this.closeReason = closeReason;
    }

    @Override // app.nearby.SessionControl
    public int getCloseReason() {
        return this.closeReason;
    }

    public int getChannelType() {
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "getChannelType: channel is null");
            return 0;
        }
        return dataChannel.getChannelType();
    }

    @Override // app.nearby.Session
    public int getRouteType() {
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "getRouteType: channel is null");
            // The -1 returned without a channel matches no branch of the close-reason mapping, so
            // the reason stays unchanged.
            return -1;
        }
        return dataChannel.getRouteType();
    }

    @Override // app.nearby.Session
    public long getChannelId() {
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "getChannelId: channel is null");
            return -1L;
        }
        return dataChannel.getChannelHandle();
    }

    @Override // app.nearby.Session
    public String getMySessionName() {
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "getMySessionName: channel is null");
            return null;
        }
        return dataChannel.getMyBusName();
    }

    @Override // app.nearby.Session
    public boolean isServer() {
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "isServerSide: channel is null");
            return false;
        }
        return dataChannel.isServerSide();
    }

    public String getPeerSessionName() {
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "getPeerSessionName: channel is null");
            return null;
        }
        return dataChannel.getPeerBusName();
    }

    public String getGroupId() {
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "getGroupId: channel is null");
            return null;
        }
        return dataChannel.getGroupId();
    }

    public String getPeerDeviceId() {
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "getPeerDeviceId: channel is null");
            return null;
        }
        return dataChannel.getPeerDeviceId();
    }

    @Override // app.nearby.SessionControl
    public int sendBytes(byte[] data) {
        // Rejects null, empty and oversized payloads before touching the channel. For example,
        // 4194304 bytes is accepted, while 4194305 returns -1.
        if (data == null || data.length == 0 || data.length > 4194304) {
            LogUtil.logError(TAG, "sendBytes: invalid param");
            return -1;
        }
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "sendBytes: channel is null");
            return -1;
        }
        return dataChannel.sendBytes(data);
    }

    public int cancelFile(String path) {
        DataChannel dataChannel = this.channel;
        // instanceof is also false when the channel is null or is not a FileChannel, and -1 is
        // returned in either case.
        if (!(dataChannel instanceof FileChannel)) {
            LogUtil.logError(TAG, "sendFile: channel is null");
            return -1;
        }
        return ((FileChannel) dataChannel).cancelFile(path);
    }

    public String createFileWithUri(String path, String clientPath) {
        DataChannel dataChannel = this.channel;
        if (!(dataChannel instanceof FileChannel)) {
            LogUtil.logError(TAG, "createFileWithUri: channel is null");
            // The failure result is an empty string rather than null; otherwise the result is
            // whatever sendFile returns.
            return "";
        }
        return ((FileChannel) dataChannel).sendFile(path, clientPath);
    }

    public int enable() {
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "enable: channel is null");
            return -1;
        }
        return dataChannel.enable();
    }

    @Override // app.nearby.SessionControl
    public int leaseSession(int minutes) {
        // Accepts 1 to 10 minutes inclusive. For example, 0 or 11 returns -1 even before the
        // channel check.
        if (minutes < 1 || minutes > 10) {
            return -1;
        }
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "leaseSession: channel is null");
            return -1;
        }
        return dataChannel.setLeaseTime(minutes);
    }

    public void setChannel(DataChannel dataChannel) {
        LogUtil.info(TAG, "set channel");
        this.channel = dataChannel;
    }

    public DataChannel getChannel() {
        return this.channel;
    }

    /**
     * silent suppresses listener notification, and isLocal is passed to close. Listeners are notified
     * before sessionListener is cleared; the reverse order would make onSessionClosed return -1
     * without calling it. sessionListener is cleared even when no channel is set.
     */
    public void close(boolean silent, boolean isLocal) {
        LogUtil.info(TAG, "close silent=" + silent + toString());
        DataChannel dataChannel = this.channel;
        if (dataChannel != null) {
            int disableResult = dataChannel.disable();
            // A nonzero disable result skips the listener notice, but the channel is still closed
            // on the next line.
            if (!silent && disableResult == 0) {
                onSessionClosed();
            }
            dataChannel.close(isLocal);
        }
        this.sessionListener = null;
    }

    /**
     * Always returns 0; nonzero disable and close codes are only logged.
     */
    public int closeSuperTerminal(boolean isLocal) {
        LogUtil.debug(TAG, "close super terminal");
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "closeST: channel is null");
            // Returns 0 even when there is no channel, so callers cannot tell this case apart from
            // a successful close.
            return 0;
        }
        int disableResult = dataChannel.disable();
        if (disableResult != 0) {
            LogUtil.logError(TAG, "closeST: channel disable ret=" + disableResult);
        }
        int closeResult = dataChannel.close(isLocal);
        if (closeResult != 0) {
            LogUtil.logError(TAG, "closeST: close channel ret=" + closeResult);
        }
        return 0;
    }

    /**
     * There are three outcomes. It returns -1 for empty data or a missing channel, and 0 when the
     * channel is disabled, in which case the data is dropped. Otherwise it returns the channel's
     * own result, with this session passed in so the channel can call back into the on*Received
     * methods.
     */
    public int onDataAvailable(byte[] data) {
        if (data == null || data.length == 0) {
            LogUtil.logError(TAG, "onDataAvailable: empty data");
            return -1;
        }
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            LogUtil.logError(TAG, "onDataAvailable: channel is null" + toString());
            return -1;
        } else if (!isAlive()) {
            LogUtil.debug(TAG, "onDataAvailable: session not Alive" + toString());
            return 0;
        } else {
            return dataChannel.onDataAvailable(this, data);
        }
    }

    public int onMessageReceived(byte[] data) {
        // sessionListener is captured before the data check. listener takes priority, so when both
        // are set only listener receives the message; sessionListener gets it only when listener
        // is null.
        SessionListener sessionListener = this.sessionListener;
        if (data == null || data.length == 0) {
            LogUtil.logError(TAG, "onMessageReceived: empty data");
            return -1;
        }
        SessionEventListener sessionEventListener = this.listener;
        if (sessionEventListener != null) {
            LogUtil.debug(TAG, "onMessageReceived: length=" + data.length + toString());
            sessionEventListener.onMessageReceived(this, data);
            return 0;
        } else if (sessionListener == null) {
            LogUtil.logError(TAG, "onMessageReceived: no listener" + toString());
            return -1;
        } else {
            LogUtil.debug(TAG, "onMessageReceived: length=" + data.length + toString());
            sessionListener.onMessageReceived(this, data);
            return 0;
        }
    }

    public void onReceiveFileFinished(String[] fileNames) {
        DataChannel dataChannel = this.channel;
        // A missing or non-file channel is only logged; the received file names are discarded.
        if (!(dataChannel instanceof FileChannel)) {
            LogUtil.logError(TAG, "onReceiveFileFinished: channel is null");
        } else {
            ((FileChannel) dataChannel).onReceiveFilesFinished(fileNames);
        }
    }

    /**
     * Unlike bytes and messages, there is no fallback to sessionListener here; a missing listener
     * returns -1. The video and audio handlers below follow the same rule.
     */
    public int onStreamReceived(byte[] data) {
        if (data == null || data.length == 0) {
            LogUtil.logError(TAG, "onStreamReceived: empty data");
            return -1;
        } else if (this.listener == null) {
            LogUtil.logError(TAG, "onStreamReceived: no listener" + toString());
            return -1;
        } else {
            LogUtil.debug(TAG, "onStreamReceived: length=" + data.length + toString());
            this.listener.onStreamReceived(this, data);
            return 0;
        }
    }

    public int onVideoReceived(byte[] data) {
        if (data == null || data.length == 0) {
            LogUtil.logError(TAG, "onVideoReceived: empty data");
            return -1;
        } else if (this.listener == null) {
            LogUtil.logError(TAG, "onVideoReceived: no listener" + toString());
            return -1;
        } else {
            LogUtil.debug(TAG, "onVideoReceived: length=" + data.length + toString());
            this.listener.onVideoReceived(this, data);
            return 0;
        }
    }

    public int onAudioReceived(byte[] data) {
        if (data == null || data.length == 0) {
            LogUtil.logError(TAG, "onAudioReceived: empty data");
            return -1;
        } else if (this.listener == null) {
            LogUtil.logError(TAG, "onAudioReceived: no listener" + toString());
            return -1;
        } else {
            LogUtil.debug(TAG, "onAudioReceived: length=" + data.length + toString());
            this.listener.onAudioReceived(this, data);
            return 0;
        }
    }

    /**
     * Uses only the SessionListener. With no characteristic, or one whose getUuid() is null, the bytes
     * go to onMessageReceived. Otherwise the listener must also implement BleListener, or the call
     * returns -1.
     */
    public int onBytesReceivedExBle(MLCharacteristic characteristic, byte[] data) {
        if (data == null || data.length == 0) {
            LogUtil.logError(TAG, "onBytesReceivedExBle: empty data");
            return -1;
        } else if (this.sessionListener == null) {
            LogUtil.logError(TAG, "onBytesReceivedExBle: no listener" + toString());
            return -1;
        } else if (characteristic == null || characteristic.getUuid() == null) {
            this.sessionListener.onMessageReceived(this, data);
            LogUtil.debug(TAG, "onBytesReceivedExBle: TLV length=" + data.length + toString());
            return 0;
        } else if (BleListener.class.isAssignableFrom(this.sessionListener.getClass())) {
            LogUtil.debug(TAG, "onBytesReceivedExBle: Transparent length=" + data.length + toString());
            ((BleListener) this.sessionListener).onBleBytesReceived(this, characteristic, data);
            return 0;
        } else {
            LogUtil.logError(TAG, "onBytesReceivedExBle: listener not ListenerExBle");
            return -1;
        }
    }

    /**
     * Same priority as onMessageReceived: listener first, and sessionListener only when listener
     * is null.
     */
    public int onBytesReceived(byte[] data) {
        SessionListener sessionListener = this.sessionListener;
        if (data == null || data.length == 0) {
            LogUtil.logError(TAG, "onBytesReceived: empty data");
            return -1;
        }
        SessionEventListener sessionEventListener = this.listener;
        if (sessionEventListener != null) {
            LogUtil.debug(TAG, "onBytesReceived: length=" + data.length + toString());
            sessionEventListener.onBytesReceived(this, data);
            return 0;
        } else if (sessionListener == null) {
            LogUtil.logError(TAG, "onBytesReceived: no listener" + toString());
            return -1;
        } else {
            LogUtil.debug(TAG, "onBytesReceived: length=" + data.length + toString());
            sessionListener.onBytesReceived(this, data);
            return 0;
        }
    }

    /**
     * qoeEvent is passed through unchecked, so null reaches the listener.
     */
    public int onQoeEvent(String qoeEvent) {
        SessionEventListener sessionEventListener = this.listener;
        if (sessionEventListener == null) {
            LogUtil.logError(TAG, "onQoeEvent: no listener " + toString());
            return -1;
        }
        LogUtil.debug(TAG, "onQoeEvent: qoeEvent=" + qoeEvent + toString());
        sessionEventListener.onQoeEvent(this, qoeEvent);
        return 0;
    }

    public int onCommandReceived(byte[] data) {
        // At least 16 bytes are required for the trace header. Exactly 16 bytes passes and
        // delivers an empty payload to the listener.
        if (data == null || data.length < 16) {
            LogUtil.debug(TAG, "onCommandReceived: invalid data");
            return -1;
        } else if (this.listener == null) {
            LogUtil.debug(TAG, "onCommandReceived: no listener" + toString());
            return -1;
        } else {
            LogUtil.debug(TAG, "onCommandReceived: length=" + data.length + toString());
            // The last 16 bytes carry the trace header, the rest is the command payload.
            byte[] traceHeader = new byte[16];
            // Example: a 20-byte input gives a payload of bytes 0 to 3 and a trace header of bytes
            // 4 to 19.
            byte[] payload = new byte[data.length - 16];
            System.arraycopy(data, data.length - 16, traceHeader, 0, 16);
            System.arraycopy(data, 0, payload, 0, data.length - 16);
            // The wrapper is built from the trailing header and activated before the listener
            // call, and both trace points record the payload length.
            HiTraceWrapper hiTraceWrapper = new HiTraceWrapper(traceHeader);
            hiTraceWrapper.activate();
            hiTraceWrapper.tracePoint(3, "onCommandReceived: length=%d", Integer.valueOf(payload.length));
            hiTraceWrapper.tracePoint(2, "onCommandReceived: send length=%d", Integer.valueOf(payload.length));
            this.listener.onCommandReceived(this, payload);
            return 0;
        }
    }

    /**
     * Notifies listener first if it is set, then sessionListener. The return value depends only on
     * sessionListener: it is -1 when that is null, even if listener was notified.
     */
    public final int onSessionClosed() {
        SessionListener sessionListener;
        SessionEventListener sessionEventListener = this.listener;
        if (sessionEventListener != null) {
            LogUtil.info(TAG, "onSessionClosed: " + toString() + "getRouteType : " + getRouteType() + " isClosedByUser : " + this.closedByUser);
            // When the user did not close the session and the reason is below 700000, routes 3 and
            // 4 become 720000, route 2 becomes 730000 and route 1 becomes 710000. Any other route
            // keeps the current reason. For example, route 2 with reason 0 becomes 730000, while a
            // reason of 710005 is kept.
            if (!this.closedByUser && this.closeReason < 700000) {
                if (getRouteType() != 4 && getRouteType() != 3) {
                    if (getRouteType() == 2) {
                        setCloseReason(730000);
                    } else if (getRouteType() == 1) {
                        setCloseReason(710000);
                    }
                } else {
                    setCloseReason(720000);
                }
            }
            sessionEventListener.onSessionClosed(this);
        }
        sessionListener = this.sessionListener;
        if (sessionListener == null) {
            LogUtil.logError(TAG, "onSessionClosed: no listener" + toString());
            return -1;
        }
        LogUtil.info(TAG, "onSessionClosed: " + toString());
        sessionListener.onSessionClosed(this);
        return 0;
    }

    /**
     * Uses the same close-reason mapping as onSessionClosed, but only listener is told and
     * sessionListener is not. Returns 0 even when no listener is set, and then the channel is not
     * closed.
     */
    public int onSuperTerminalClosed() {
        SessionEventListener sessionEventListener = this.listener;
        if (sessionEventListener != null) {
            LogUtil.info(TAG, "onSessionSTClosed: " + toString() + " isClosedByUser : " + this.closedByUser);
            if (!this.closedByUser && this.closeReason < 700000) {
                if (getRouteType() != 4 && getRouteType() != 3) {
                    if (getRouteType() == 2) {
                        setCloseReason(730000);
                    } else if (getRouteType() == 1) {
                        setCloseReason(710000);
                    }
                } else {
                    setCloseReason(720000);
                }
            }
            // The channel is disabled and closed before the listener hears of the closure.
            closeSuperTerminal(false);
            sessionEventListener.onSessionClosed(this);
        }
        return 0;
    }

    /**
     * A nonzero errorCode becomes 801000 plus its absolute value, and 0 passes through unchanged.
     * For example, -5 becomes 801005 and 7 becomes 801007. For Integer.MIN_VALUE, Math.abs returns
     * the value unchanged, so the result is -2146682648.
     */
    public int onBytesSendResult(int id, int errorCode) {
        SessionEventListener sessionEventListener = this.listener;
        if (sessionEventListener == null) {
            LogUtil.logError(TAG, "onSendBytesResult: no listener " + toString());
            return -1;
        }
        LogUtil.debug(TAG, "onSendBytesResult: bytesId=" + id + " errorCode=" + errorCode + toString());
        if (errorCode != 0) {
            errorCode = Math.abs(errorCode) + 801000;
        }
        sessionEventListener.onBytesSendResult(this, id, errorCode);
        return 0;
    }

    /**
     * Same error mapping as onBytesSendResult.
     */
    public int onCommandSendResult(int id, int errorCode) {
        SessionEventListener sessionEventListener = this.listener;
        if (sessionEventListener == null) {
            LogUtil.logError(TAG, "onSendCommandResult: no listener " + toString());
            return -1;
        }
        LogUtil.debug(TAG, "onSendCommandResult: cmdId=" + id + " errorCode=" + errorCode + toString());
        if (errorCode != 0) {
            errorCode = Math.abs(errorCode) + 801000;
        }
        sessionEventListener.onCommandSendResult(this, id, errorCode);
        return 0;
    }

    /**
     * Same error mapping as onBytesSendResult.
     */
    public int onMessageSendResult(int id, int errorCode) {
        SessionEventListener sessionEventListener = this.listener;
        if (sessionEventListener == null) {
            LogUtil.logError(TAG, "onSendMessageResult: no listener " + toString());
            return -1;
        }
        LogUtil.debug(TAG, "onSendMessageResult: msgId=" + id + " errorCode=" + errorCode + toString());
        if (errorCode != 0) {
            errorCode = Math.abs(errorCode) + 801000;
        }
        sessionEventListener.onMessageSendResult(this, id, errorCode);
        return 0;
    }

    /**
     * Same error mapping as onBytesSendResult.
     */
    public int onStreamSendResult(int id, int errorCode) {
        SessionEventListener sessionEventListener = this.listener;
        if (sessionEventListener == null) {
            LogUtil.logError(TAG, "onSendStreamResult: no listener " + toString());
            return -1;
        }
        LogUtil.debug(TAG, "onSendStreamResult: streamId=" + id + " errorCode=" + errorCode + toString());
        if (errorCode != 0) {
            errorCode = Math.abs(errorCode) + 801000;
        }
        sessionEventListener.onStreamSendResult(this, id, errorCode);
        return 0;
    }

    /**
     * Same error mapping as onBytesSendResult.
     */
    public int onVideoSendResult(int id, int errorCode) {
        SessionEventListener sessionEventListener = this.listener;
        if (sessionEventListener == null) {
            LogUtil.logError(TAG, "onSendVideoResult: no listener " + toString());
            return -1;
        }
        LogUtil.debug(TAG, "onSendVideoResult: videoId=" + id + " errorCode=" + errorCode + toString());
        if (errorCode != 0) {
            errorCode = Math.abs(errorCode) + 801000;
        }
        sessionEventListener.onVideoSendResult(this, id, errorCode);
        return 0;
    }

    /**
     * Same error mapping as onBytesSendResult.
     */
    public int onAudioSendResult(int id, int errorCode) {
        SessionEventListener sessionEventListener = this.listener;
        if (sessionEventListener == null) {
            LogUtil.logError(TAG, "onSendCommandResult: no listener " + toString());
            return -1;
        }
        LogUtil.debug(TAG, "onSendCommandResult: audioId=" + id + " errorCode=" + errorCode + toString());
        if (errorCode != 0) {
            errorCode = Math.abs(errorCode) + 801000;
        }
        sessionEventListener.onAudioSendResult(this, id, errorCode);
        return 0;
    }

    /**
     * Appended to almost every log line in this class; it falls back to a fixed marker when no
     * channel is set.
     */
    @Override
    public String toString() {
        DataChannel dataChannel = this.channel;
        if (dataChannel == null) {
            return "[Session]null";
        }
        return dataChannel.toString();
    }
}
