/*
 * Bridges one session to the transport layer in both directions. Transport callbacks carry a
 * session name. The callbacks use it to look up the registered MagicLinkSession through the
 * MagicLinkManager singleton, then hand received bytes to that session's message thread as Payload
 * objects, or a close event as a Bundle. The open, send and take methods act instead on the
 * session held in mMagicLinkSession, which the constructor or setSession supplies. takeFrame pulls
 * a 4-byte length frame and then a content frame, decrypts the content and posts it to a
 * NetSession. mIsClosedReported ties accept to close, so each accept is followed by at most one
 * close report.
 */
package app.magiclink;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import zenravik.report.ProcessReportUtil;
import app.nearby.DetailWatcher;
import app.nearby.SessionControl;
import app.nearby.SessionEventListener;
import app.rtsp.net.NetSession;
import receiver.TcpReceiver;
import receiver.VtpReceiver;
import app.log.Logger;

/**
 * MagicLinkManager.createServerSession builds one instance per session name, and the same object
 * also serves as the SessionCallback whose shutdown deinitializes its session.
 */
public class MagicLinkListener implements SessionEventListener, SessionCallback {

    /**
     * 会话
     */
    public MagicLinkSession mMagicLinkSession;

    /**
     * MagicLinkManager实例
     */
    public final MagicLinkManager mManager = MagicLinkManager.getInstance();

    /**
     * session已经关闭，关闭处理是否已上报状态标志
     */
    public boolean mIsClosedReported = false;

    /**
     * Stores the session that openSession, the send and take methods and shutdown act on;
     * setSession can replace it later.
     */
    public MagicLinkListener(MagicLinkSession magicLinkSession) {
        mMagicLinkSession = magicLinkSession;
    }

    /**
     * MagicLinkManager.shutdown invokes this for every registered listener; the work is
     * deinitializing the held session, not a session looked up by name.
     */
    @Override
    public void shutdown() {
        // substring(33) strips the 33-character prefix "com.hihonor.zenravik.magiclink.", so
        // "com.hihonor.zenravik.magiclink.RTSP" logs as "RTSP". A name shorter than 33
        // characters throws StringIndexOutOfBoundsException.
        Logger.info("TorriNia-MgcLkListener",
            "Session: " + mMagicLinkSession.getSessionName().substring(33)
                + " shutting down");
        mMagicLinkSession.deInit();
    }

    /**
     * 打开会话，等待客户端链接
     *
     * @param sessionName 会话名称
     * @param streamType 流类型
     * @param templateType 模板类型
     * @return 打开会话结果，-1为失败，0为成功
     */
    public int openSession(String sessionName, String streamType, String templateType) {
        // openSession, receiveRemoteControl, both send methods and takeFrame all cut the name with
        // substring(33) for logging, so each needs a non-null name of at least that length before
        // any work is done.
        Logger.info("TorriNia-MgcLkListener", "MagicLink" + ":" + sessionName.substring(33) + " " +"openSession"
            + " " + "waiting for client.");
        // The first attempt always runs; a -2 result is returned at once with no retry and no log
        // line, while -1 may lead to retries below.
        int openSessionResult = mMagicLinkSession.openSession(streamType, templateType);
        if (openSessionResult == -2) {
            return openSessionResult;
        }

        boolean isToRetry = true;
        if (openSessionResult == -1) {
            // The detail code is read once, after the first failure, and decides for the whole
            // retry loop; a code found in either list, for example 600012 or 600025, turns retries
            // off.
            int detailCode = DetailWatcher.getDetailCode();

            if (MagicLinkManager.transientErrorCodes.contains(detailCode)) {
                isToRetry = false;
            }
            if (MagicLinkManager.fatalErrorCodes.contains(detailCode)) {
                isToRetry = false;
            }
        }

        // Up to five more attempts follow while the result stays -1, so at most six calls in all;
        // the loop ends as soon as a call returns anything other than -1.
        int retry = 0;
        while ((openSessionResult == -1) && isToRetry && (retry < 5)) {
            ++retry;
            openSessionResult = mMagicLinkSession.openSession(streamType, templateType);
        }
        if (openSessionResult == -1) {
            Logger.info("TorriNia-MgcLkListener", "MagicLink" + " "
                + "openSession failed." + " " + "Type: Server");
            return openSessionResult;
        }
        // Any result other than -1 that reaches here, including a -2 from a retry, is logged as
        // success and returned as 0.
        Logger.info("TorriNia-MgcLkListener", "MagicLink" + " "
            + "openSession success." + " " + "Type: Server");
        return 0;
    }

    /**
     * 获取远控数据
     *
     * @return 远控数据
     */
    public MagicLinkSession.DataFrame receiveRemoteControl(String sessionName) {
        // Returns the next frame from the held session's receive queue; sessionName is used only
        // for the log line, and no type or end-of-stream check is applied, unlike in takeFrame.
        Logger.verbose("TorriNia-MgcLkListener",
            "Session:" + sessionName.substring(33) + " receiving remote control.");
        return mMagicLinkSession.takeReceiveFrame();
    }

    public void sendDataGroup(String sessionName, byte[] head, byte[] body) {
        Logger.verbose("TorriNia-MgcLkListener",
            "Session:" + sessionName.substring(33) + " snd data grp");
        // The head is sent before the body, with second argument 0 and 1 respectively; takeFrame
        // likewise expects a type-0 frame before a type-1 frame.
        mMagicLinkSession.sendMessage(1, 0, head);
        mMagicLinkSession.sendMessage(1, 1, body);
    }

    /**
     * 发送数据单包
     *
     * @param data 数据
     */
    public void sendDataSingle(String sessionName, byte[] data) {
        Logger.verbose("TorriNia-MgcLkListener",
            "Session:" + sessionName.substring(33) + " sending data single.");
        // Sends only the body form, with second argument 1 and no preceding head.
        mMagicLinkSession.sendMessage(1, 1, data);
    }

    /**
     * 获取TCP数据帧组
     *
     * @param sessionName 会话名称
     * @param tcpReceiver tcp接收端
     */
    public void takeTcpFrameGroup(String sessionName, TcpReceiver tcpReceiver) {
        Logger.verbose("TorriNia-MgcLkListener", "TCP taking frame group.");
        // A null receiver is logged and ignored, so the session's onTcpTake is never called with
        // null.
        if (tcpReceiver == null) {
            Logger.info("TorriNia-MgcLkListener", "tcpReceiver is null.");
            return;
        }
        mMagicLinkSession.onTcpTake(sessionName, tcpReceiver);
    }

    /**
     * 获取VTP数据帧组
     *
     * @param sessionName 会话名称
     * @param vtpReceiver VTP接收端
     */
    public void takeVtpFrameGroup(String sessionName, VtpReceiver vtpReceiver) {
        Logger.verbose("TorriNia-MgcLkListener", "VTP taking frame group.");
        // Same guard as the TCP path: onVtpTake is never called with a null receiver.
        if (vtpReceiver == null) {
            Logger.info("TorriNia-MgcLkListener", "vtpReceiver is null.");
            return;
        }
        mMagicLinkSession.onVtpTake(sessionName, vtpReceiver);
    }

    /**
     * 获取一组音视频数据帧
     *
     * @param sessionName 音视频write通道名称
     * @param netSession netSession
     * @return 获取结果
     */
    public int takeFrame(String sessionName, NetSession netSession) {
        // Handles one length/content pair per pass until the queue yields null, an end marker or
        // any malformed pair; every exit returns 0, so callers cannot tell a clean end from a
        // rejected frame.
        Logger.verbose("TorriNia-MgcLkListener", "Session:" + sessionName.substring(33)
            + " about to take frame.");

        while (true) {
            MagicLinkSession.DataFrame frame = mMagicLinkSession.takeReceiveFrame();
            // A null frame ends the whole call immediately, without a log line.
            if (frame == null) {
                return 0;
            }

            if (isEndOfStream(frame)) {
                Logger.info("TorriNia-MgcLkListener",
                    "onRtTakingFrameGroup in, first take frame is finished.");
                break;
            }

            if (frame.type != 0) {
                Logger.info("TorriNia-MgcLkListener", "frame type unmatched."
                    + " " + "0 expected.");
                break;
            }

            // The head frame must carry exactly 4 bytes, which NetSession.bytesToInt turns into
            // the expected content length.
            int bodyLen = frame.data.length;
            if (bodyLen != 4) {
                Logger.info("TorriNia-MgcLkListener", "read fail: read expect 4, but read is"
                    + " " + bodyLen);
                break;
            }

            int frameLen = NetSession.bytesToInt(frame.data);
            // Lengths above 65000 are rejected. A negative value, if bytesToInt yields one, passes
            // this check but cannot equal an array length below, so that pair still ends the loop.
            // Example: a head decoding to 1200 requires a type-1 frame of exactly 1200 bytes.
            if (frameLen > 65000) {
                Logger.info("TorriNia-MgcLkListener", "Read fail: invalid frame length "
                    + frameLen);
                break;
            }

            // The content frame is taken straight after the head, so the two frames of a pair must
            // sit next to each other in the queue.
            MagicLinkSession.DataFrame contentFrame = mMagicLinkSession.takeReceiveFrame();
            if (contentFrame == null) {
                return 0;
            }

            if (isEndOfStream(contentFrame)) {
                Logger.info("TorriNia-MgcLkListener",
                    "onRtTakingFrameGroup in, second take frame is finished.");
                break;
            }

            if (contentFrame.type != 1) {
                Logger.info("TorriNia-MgcLkListener", "frame type unmatched."
                    + " " + "1 expected.");
                break;
            }

            // body长度与帧头中的长度不一致
            int contentLen = contentFrame.data.length;
            if (contentLen != frameLen) {
                Logger.info("TorriNia-MgcLkListener",
                    "IOException: read is" + contentLen + " " + "expect is" + frameLen);
                break;
            }

            // The content passes through a 65000-byte buffer into an array of exactly frameLen
            // bytes; because contentLen equals frameLen here, frameData ends up holding the same
            // bytes as contentFrame.data.
            byte[] receiveBuf = new byte[65000];
            System.arraycopy(contentFrame.data, 0, receiveBuf, 0, frameLen);

            byte[] frameData = new byte[frameLen];
            System.arraycopy(receiveBuf, 0, frameData, 0, frameLen);

            // A null result from decrypt stops the loop; otherwise the plaintext is posted with
            // first argument 2 and the next pair is taken.
            byte[] decryptData = netSession.decrypt(frameData);
            if (decryptData == null) {
                Logger.info("TorriNia-MgcLkListener", "Receive data frames is null!");
                break;
            }

            netSession.postMessage(2, decryptData);
        }
        return 0;
    }

    /**
     * Replaces the session used by the open, send, take and shutdown methods; the callbacks are
     * unaffected because they look sessions up by name.
     */
    public void setSession(MagicLinkSession magicLinkSession) {
        mMagicLinkSession = magicLinkSession;
    }

    /**
     * A frame is the end marker only when type, finished and the first data byte are all 127; the
     * first byte is read only after both header fields match, so such a frame must then carry at
     * least one byte.
     */
    public final boolean isEndOfStream(MagicLinkSession.DataFrame frame) {
        if ((frame.type == 127) && (frame.finished == 127)) {
            if (frame.data[0] == 127) {
                return true;
            }
        }
        return false;
    }

    /**
     * Audio, message and video send results, commands and acks are accepted and ignored.
     */
    @Override
    public void onAudioReceived(SessionControl sessionST, byte[] data) {
    }

    @Override
    public void onAudioSendResult(SessionControl sessionST, int msgType, int result) {
    }

    @Override
    public void onMessageReceived(SessionControl sessionST, byte[] data) {
        // Synchronized on this listener, so its three receive callbacks run one at a time; the
        // target session comes from the manager's registry by the callback's name, not from
        // mMagicLinkSession.
        synchronized (this) {
            Logger.verbose("TorriNia-MgcLkListener", "onMessageReceived in.");
            MagicLinkSession magicLinkSession = mManager
                .findSession(sessionST.getMySessionName());
            if (magicLinkSession == null) {
                Logger.info("TorriNia-MgcLkListener",
                        "onMessageReceived, this session is not exist.");
                return;
            }
            // When the session's message thread is not alive, the data is dropped without a log
            // line; otherwise it is posted as message 0 wrapped in a Payload.
            if (magicLinkSession.isMessageThreadAlive()) {
                magicLinkSession.sendMessageWithArg(0, new Payload(data));
            }
        }
    }

    @Override
    public void onMessageSendResult(SessionControl sessionST, int msgID, int result) {
    }

    @Override
    public void onCommandReceived(SessionControl sessionST, byte[] data) {
    }

    @Override
    public void onCommandSendResult(SessionControl sessionST, int msgID, int result) {
    }

    /**
     * Returns -1 for a null control or an unregistered name, and 0 in every other case.
     */
    @Override
    public int onSessionAccepted(SessionControl sessionST) {
        if (sessionST == null) {
            Logger.info("TorriNia-MgcLkListener",
                "onSessionOpened but sessionST is null ");
            return -1;
        }
        Logger.info("TorriNia-MgcLkListener", "onSessionOpened in.sessionST = " + sessionST);
        // Timing marks depend on side and name prefix. On the client side, TCP or VTP names mark
        // the media connect end and REMOTE names mark the remote-control end. On the server side,
        // only RTSP names mark the negotiation start. startsWith also matches longer names
        // beginning with the current value.
        boolean isServer = sessionST.isServer();
        if (!isServer) {
            if (sessionST.getMySessionName().startsWith(MagicLinkManager.tcpSessionName)
                || sessionST.getMySessionName().startsWith(MagicLinkManager.vtpSessionName)) {
                ProcessReportUtil.getEntry().setMediaConnectEndTime(System.currentTimeMillis());
            } else if (sessionST.getMySessionName().startsWith(MagicLinkManager.remoteSessionName)) {
                ProcessReportUtil.getEntry().setRCtrlEndTime(System.currentTimeMillis());
            }
        } else {
            if (sessionST.getMySessionName().startsWith(MagicLinkManager.rtspSessionName)) {
                ProcessReportUtil.getEntry().setRtspNegoStartTime(System.currentTimeMillis());
            }
        }
        // Reset before the lookup, so the next close on this listener is reported again even if
        // the lookup below fails.
        mIsClosedReported = false;
        MagicLinkSession session = mManager.findSession(sessionST.getMySessionName());
        if (session == null) {
            Logger.info("TorriNia-MgcLkListener",
                "onSessionOpened, this session is not exist.");
            return -1;
        }
        int eventCode = MagicLinkSession.MESSAGE_MAGICLINK_LEASE_SERVER;
        // Marks the session open and records the control both as current and in sessionSTList;
        // isConnected depends on this opened flag.
        session.setSessionOpened(true);
        session.setSessionST(sessionST);
        session.sessionSTList.add(sessionST);

        // If the lease handler already exists, the lease event goes out at once: the server code
        // for a server-side control, the client code otherwise.
        if (session.leaseHandler != null) {
            if (sessionST.isServer()) {
                session.leaseHandler.sendEmptyMessage(eventCode);
            } else {
                eventCode = MagicLinkSession.MESSAGE_MAGICLINK_LEASE_CLIENT;
                session.leaseHandler.sendEmptyMessage(eventCode);
            }
        } else {
            // Otherwise a one-shot thread checks again after 1000 ms. If the handler has appeared
            // by then, the same event is sent; if not, this accept sends no lease event. The
            // looper is quit safely after the runnable runs.
            HandlerThread leaseCheckThread = new HandlerThread("SessionLeaseHandlerThread");
            Logger.debug("TorriNia-MgcLkListener", "SessionLeaseHandlerThread start");
            leaseCheckThread.start();
            Handler handler = new Handler(leaseCheckThread.getLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (session.leaseHandler != null) {
                        if (sessionST.isServer()) {
                            int eventCode = MagicLinkSession.MESSAGE_MAGICLINK_LEASE_SERVER;
                            session.leaseHandler.sendEmptyMessage(eventCode);
                        } else {
                            int eventCode = MagicLinkSession.MESSAGE_MAGICLINK_LEASE_CLIENT;
                            session.leaseHandler.sendEmptyMessage(eventCode);
                        }
                    }
                    leaseCheckThread.quitSafely();
                }
            }, 1000);
        }

        return 0;
    }

    @Override
    public void onSessionClosed(SessionControl sessionST) {
        Logger.debug("TorriNia-MgcLkListener", "onSessionClosed in ");
        if (sessionST == null) {
            Logger.info("TorriNia-MgcLkListener",
                "onSessionOpened but sessionST is null ");
            return;
        }
        // The session is found by the control's name; a null control or unknown name returns with
        // nothing changed.
        MagicLinkSession session = mManager
            .findSession(sessionST.getMySessionName());
        if (session == null) {
            Logger.info("TorriNia-MgcLkListener",
                "onSessionClosed, this session is not exist.");
            return;
        }
        Logger.warn("TorriNia-MgcLkListener",
            "onSessionClosed sessionST isServerSide:" + sessionST.isServer());
        // A close is handled only when the session's isSending() equals the closing side's
        // isServer(). Otherwise the session stays marked open.
        boolean isServerSide = sessionST.isServer();
        // 判断断开是否来自于本session
        if (session.isSending() != isServerSide) {
            Logger.warn("TorriNia-MgcLkListener",
                sessionST.getMySessionName() + " differ in unsing session for sever side.");
            return;
        }
        // Only a close that passes the side check clears the opened flag and current control,
        // after which isConnected returns false for this name.
        session.setSessionOpened(false);
        session.setSessionST(null);

        int statusInfo = sessionST.getCloseReason();
        if (statusInfo == 0) {
            Logger.warn("TorriNia-MgcLkListener",
                sessionST.getMySessionName() + " " + "close success.");
        }

        // Only the first passing close after each onSessionAccepted produces an event; later
        // closes still clear the state above but send nothing.
        if (mIsClosedReported) {
            return;
        }
        mIsClosedReported = true;
        // The event carries EVENT_TYPE 3, STATUS_CODE set to the close reason, STATUS_INFO fixed
        // at 0 and the full session name, and is posted as message 2.
        Bundle bundle = new Bundle();
        int eventCode = 3;
        bundle.putInt("EVENT_TYPE", eventCode);
        // 关闭状态码
        bundle.putInt("STATUS_CODE", statusInfo);
        bundle.putString("SESSION_NAME", sessionST.getMySessionName());
        // 关闭状态信息
        int statusCode = 0;
        bundle.putInt("STATUS_INFO", statusCode);

        Logger.info("TorriNia-MgcLkListener",
            "closeSession," + sessionST.getMySessionName().substring(33) + ",code:" + statusInfo
                + ",isServerSide:" + sessionST.isServer());

        // If the message thread is not alive the event is dropped, yet mIsClosedReported stays
        // true, so nothing more is sent until the next accept.
        if (session.isMessageThreadAlive()) {
            session.sendMessageWithArg(2, bundle);
        }
    }

    @Override
    public void onBytesReceived(SessionControl sessionST, byte[] data) {
        // Follows the same path as onMessageReceived: the bytes are wrapped in a Payload and
        // posted as message 0 while the message thread is alive.
        synchronized (this) {
            Logger.verbose("TorriNia-MgcLkListener",
                "onBytesReceived in. len " + data.length);

            MagicLinkSession magicLinkSession = mManager
                .findSession(sessionST.getMySessionName());
            if (magicLinkSession == null) {
                Logger.info("TorriNia-MgcLkListener",
                        "onBytesReceived, this session is not exist.");
                return;
            }
            if (magicLinkSession.isMessageThreadAlive()) {
                magicLinkSession.sendMessageWithArg(0, new Payload(data));
            }
        }
    }

    @Override
    public void onVideoReceived(SessionControl sessionST, byte[] data) {
        synchronized (this) {
            Logger.verbose("TorriNia-MgcLkListener",
                "onVideoReceived in. len " + data.length);

            MagicLinkSession magicLinkSession = mManager
                .findSession(sessionST.getMySessionName());
            if (magicLinkSession == null) {
                Logger.info("TorriNia-MgcLkListener",
                    "onVideoReceived, this session is not exist.");
                return;
            }
            // Besides posting like the other receive callbacks, this stamps the first-frame times;
            // the two setters take separate currentTimeMillis readings, so the values can differ
            // slightly.
            long receiveTime = ProcessReportUtil.getEntry().getFirstFrameWaitEndTime();
            // Both times are set only while getFirstFrameWaitEndTime returns 0, so only the first video
            // frame after that is timed.
            if (receiveTime == 0L) {
                ProcessReportUtil.getEntry().setFirstFrameWaitEndTime(System.currentTimeMillis());
                ProcessReportUtil.getEntry().setFirstFrameReceiveStartTime(System.currentTimeMillis());
            }
            if (magicLinkSession.isMessageThreadAlive()) {
                magicLinkSession.sendMessageWithArg(0, new Payload(data));
            }
        }
    }

    @Override
    public void onVideoSendResult(SessionControl sessionST, int msgID, int result) {
    }

    @Override
    public void onAckReceived(SessionControl sessionST, int ack) {
    }

    @Override
    public void onBytesSendResult(SessionControl sessionST, int dataLarge, int result) {
        // Send results are only logged; no retry or status report follows.
        Logger.info("TorriNia-MgcLkListener",
            "send byte:" + dataLarge + " result = " + result);
    }

    /**
     * 参数封装类
     */
    public static class Payload {
        /**
         * 参数
         */
        public byte[] data;

        /**
         * 参数构造函数
         *
         * @param arg 参数
         */
        public Payload(byte[] arg) {
            // Keeps the caller's array reference without copying, so later changes to that array
            // are visible to whoever reads the Payload.
            data = arg;
        }
    }
}
