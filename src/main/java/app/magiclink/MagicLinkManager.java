/*
 * Keeps a process-wide registry of sessions and their listeners keyed by full session name. Open,
 * send, receive and take requests go to the listener registered under the requested name, and
 * except for openSession only after the session passes a connection check. init chooses the five
 * session names, optionally with a hashed device suffix, and creates a server session for each;
 * shutdown walks the listener registry, shuts each listener down and removes both of its entries.
 * Link status events pass through recordLinkStatus, which drops any status and code pair seen
 * since the last init or shutdown, before they reach the LinkStatusListener.
 */
package app.magiclink;

import android.text.TextUtils;

import zenravik.report.ProcessReportUtil;
import app.rtsp.net.NetSession;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import receiver.TcpReceiver;
import receiver.VtpReceiver;
import app.channel.ByteUtils;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listeners bind to getInstance(), so a manager built with the public constructor is not the one
 * their callbacks consult.
 */
public class MagicLinkManager implements SessionCallback {

    /**
     * Shared by every instance; the constructor writes channel types under key 1 on both
     * attributes and key 6 only on this one, and openSession sets a retry count on
     * reconnectAttribute.
     */
    public static final SessionAttribute sessionAttribute = new SessionAttribute(2);

    public static final SessionAttribute reconnectAttribute = new SessionAttribute(32);

    /**
     * These name fields are reassigned on every init; MagicLinkListener matches accepted controls
     * against them with startsWith, and log lines cut them with substring(33).
     */
    public static String rtspSessionName = "com.hihonor.zenravik.magiclink.RTSP";

    public static String tcpSessionName = "com.hihonor.zenravik.magiclink.TCP";

    public static String vtpSessionName = "com.hihonor.zenravik.magiclink.VTP";

    public static String rtcpSessionName = "com.hihonor.zenravik.magiclink.RTCP";

    public static String remoteSessionName = "com.hihonor.zenravik.magiclink.REMOTE";

    /**
     * createServerSession synchronizes on this map.
     */
    public final Map<Integer, MagicLinkSession> sessionsById;

    /**
     * Listener registry; isConnected requires an entry here as well as in sessionsByName, and
     * every routing method takes its listener from here.
     */
    public final Map<String, MagicLinkListener> listenersByName;

    /**
     * Session registry filled by registerSession and read by findSession; MagicLinkListener
     * callbacks resolve sessions here by name.
     */
    public final Map<String, MagicLinkSession> sessionsByName;

    /**
     * 状态监听接口
     */
    public LinkStatusListener linkStatusListener;

    /**
     * 链路状态上报历史
     */
    public List<String> linkStatusHistory = new ArrayList<>();

    /**
     * Set lazily by getInstance under the class lock.
     */
    public static MagicLinkManager instance = null;

    /**
     * Written onto reconnectAttribute before a TCP or VTP session is opened.
     */
    public static int maxRetryCount = 10;

    /**
     * Filled by initErrorCodes; MagicLinkListener.openSession turns retries off when the first
     * failure's detail code is in either list, so both lists act alike there.
     */
    public static final List<Integer> fatalErrorCodes = new ArrayList<>();

    public static final List<Integer> transientErrorCodes = new ArrayList<>();

    /**
     * Each construction appends the codes to the static lists again and rewrites the shared
     * attributes; the maps start at capacity 16 and are wrapped so each single get, put or remove
     * is synchronized.
     */
    public MagicLinkManager() {
        initErrorCodes();
        sessionsById = Collections.synchronizedMap(new HashMap<Integer, MagicLinkSession>(16));
        listenersByName = Collections.synchronizedMap(new HashMap<String,
            MagicLinkListener>(16));
        sessionsByName = Collections.synchronizedMap(new HashMap<String,
            MagicLinkSession>(16));

        int[] channelType = {3, 1, 2};
        sessionAttribute.setAttribute(1, channelType);
        reconnectAttribute.setAttribute(1, channelType);

        int[] videoTact = new int[]{4};
        sessionAttribute.setAttribute(6, videoTact);
    }

    /**
     * Synchronized on the class, so concurrent first calls still build a single instance.
     */
    public static synchronized MagicLinkManager getInstance() {
        if (instance == null) {
            instance = new MagicLinkManager();
        }
        return instance;
    }

    /**
     * Appends without clearing, so a second construction leaves every code twice in its list;
     * contains checks behave the same either way.
     */
    public static void initErrorCodes() {
        fatalErrorCodes.add(600025);
        fatalErrorCodes.add(610025);
        fatalErrorCodes.add(620025);
        fatalErrorCodes.add(630025);

        transientErrorCodes.add(600012);
        transientErrorCodes.add(610012);
        transientErrorCodes.add(620012);
        transientErrorCodes.add(630012);
    }
    /**
     * 系统停止
     */
    @Override
    public void shutdown() {
        Logger.info("TorriNia-MgcLkManager",
            "disconnection detected. MagicLink system shutting down.");
        // Iterates over a CopyOnWriteArraySet snapshot of the entries, so removals from
        // listenersByName inside the loop do not disturb iteration; the loop also stops once the
        // map is empty.
        Iterator<Map.Entry<String, MagicLinkListener>> iter = new CopyOnWriteArraySet<>(
            listenersByName.entrySet()).iterator();
        while (!listenersByName.isEmpty() && iter.hasNext()) {
            Map.Entry<String, MagicLinkListener> entry = iter.next();
            Logger.info("TorriNia-MgcLkManager", "mRegisteredListeners next entry = " + entry);
            MagicLinkListener mListener = entry.getValue();
            // Each listener deinitializes its own session before both of its registry entries are
            // removed under the same key; sessionsById and the static names are left as they are.
            mListener.shutdown();
            listenersByName.remove(entry.getKey());
            sessionsByName.remove(entry.getKey());
        }
        // Clearing the history lets every status and code pair be reported again.
        if (linkStatusHistory.size() > 0) {
            linkStatusHistory.clear();
        }
    }
    /**
     * 判断会话是否已打开
     *
     * @param sessionName 会话名称
     * @param whetherSTNew 是否放行新投屏的RTSP会话
     * @return 是否连接
     */
    public final boolean isConnected(String sessionName, boolean whetherSTNew) {
        // Three checks must pass: a listener under the name, a session under it, and the session's
        // opened flag, which onSessionAccepted sets and a passing onSessionClosed clears.
        if (sessionsByName == null) {
            Logger.info("TorriNia-MgcLkManager", "mRegisteredMagicLinkSessions is null");
            return false;
        }
        if (!listenersByName.containsKey(sessionName)) {
            Logger.info("TorriNia-MgcLkManager","Session:" + sessionName + " not registered.");
            return false;
        }
        if (sessionsByName.get(sessionName) == null) {
            Logger.info("TorriNia-MgcLkManager","Session:" + sessionName + " not registered.");
            return false;
        }
        // With whetherSTNew, the opened check is skipped only when the name equals the current
        // RTSP name, is not the PCPADACC RTSP name, and is longer than 37 characters. That means
        // the 37-character base "com.hihonor.zenravik.magiclink.RTSP" plus the suffix added in
        // init.
        if (whetherSTNew) {
            // 新投屏场景下（RTSP会话名带后缀）不检查连接状态
            if (sessionName.equals(rtspSessionName)
                && !sessionName.equals(
                    "com.hihonor.zenravik.magiclink.RTSP_PCPADACC")) {
                // Only takeFrame passes true for whetherSTNew; every other route always requires
                // the opened flag.
                if (sessionName.length() > 37) {
                    Logger.info("TorriNia-MgcLkManager", "MagicLinkSession:"
                        + sessionName + " not check in new screenshare");
                    return true;
                }
            }
        }
        if (!sessionsByName.get(sessionName).isSessionOpened()) {
            Logger.info("TorriNia-MgcLkManager",
                "MagicLinkSession:" + sessionName + " not connected");
            return false;
        }
        return true;
    }

    /**
     * The lookup runs before the lock is taken. An unknown name gets a new listener and a
     * MagicLinkSession built around it; a known session whose server is not open is initialized
     * again. The init result is only logged, and nothing is stored in the maps here.
     */
    public void createServerSession(String sessionName) {
        MagicLinkSession magicLinkSession = findSession(sessionName);
        synchronized (sessionsById) {
            if (magicLinkSession == null) {
                // magicLinkSession is null on this branch, so the listener is constructed holding
                // null; setSession can supply a session later.
                MagicLinkListener listener = new MagicLinkListener(magicLinkSession);
                magicLinkSession = new MagicLinkSession(sessionName, listener);
                boolean serverInit = magicLinkSession.initSessionServer();
                Logger.info("TorriNia-MgcLkManager",
                    "Session server creating result: " + serverInit);
            } else {
                if (!magicLinkSession.isServerOpened()) {
                    boolean serverInit = magicLinkSession.initSessionServer();
                    Logger.info("TorriNia-MgcLkManager",
                        "Session server creating result: " + serverInit);
                }
            }
        }
    }

    public MagicLinkSession findSession(String session) {
        return sessionsByName.get(session);
    }

    /**
     * Names come from three tiers: the accompanying-mode suffix when isPcPadAccompanying is set,
     * the base names otherwise, and a non-empty devicesessionName, whose hash replaces either of
     * the first two and is also stored in the process report.
     */
    public void init(int deviceType, String deviceId, boolean isPcPadAccompanying, String devicesessionName) {

        Logger.info("TorriNia-MgcLkManager",
            "MagicLinkManager init in, isPcPadAccompanying is " + isPcPadAccompanying);
        // A non-empty device session name overrides these: its hash is appended to the base names,
        // e.g. "com.hihonor.zenravik.magiclink.RTSP" followed by the hash. Maps keep any entries
        // made under earlier names.
        if (isPcPadAccompanying) {
            rtspSessionName = "com.hihonor.zenravik.magiclink.RTSP_PCPADACC";
            tcpSessionName = "com.hihonor.zenravik.magiclink.TCP_PCPADACC";
            vtpSessionName = "com.hihonor.zenravik.magiclink.VTP_PCPADACC";
            rtcpSessionName = "com.hihonor.zenravik.magiclink.RTCP_PCPADACC";
            remoteSessionName = "com.hihonor.zenravik.magiclink.REMOTE_PCPADACC";
        } else {
            rtspSessionName = "com.hihonor.zenravik.magiclink.RTSP";
            tcpSessionName = "com.hihonor.zenravik.magiclink.TCP";
            vtpSessionName = "com.hihonor.zenravik.magiclink.VTP";
            rtcpSessionName = "com.hihonor.zenravik.magiclink.RTCP";
            remoteSessionName = "com.hihonor.zenravik.magiclink.REMOTE";
        }

        if (!TextUtils.isEmpty(devicesessionName)) {
            String devicesessionNameHashcode = ByteUtils.hash(devicesessionName,"wndSessionName");
            ProcessReportUtil.getEntry().setSessionName(devicesessionNameHashcode);

            rtspSessionName = "com.hihonor.zenravik.magiclink.RTSP" + devicesessionNameHashcode;
            tcpSessionName = "com.hihonor.zenravik.magiclink.TCP" + devicesessionNameHashcode;
            vtpSessionName = "com.hihonor.zenravik.magiclink.VTP" + devicesessionNameHashcode;
            rtcpSessionName = "com.hihonor.zenravik.magiclink.RTCP" + devicesessionNameHashcode;
            remoteSessionName = "com.hihonor.zenravik.magiclink.REMOTE" + devicesessionNameHashcode;
        }

        // Server sessions are created in the order RTSP, TCP, VTP, RTCP, REMOTE under the names
        // just chosen; a known session whose server is already open is left alone.
        createServerSession(rtspSessionName);
        createServerSession(tcpSessionName);
        createServerSession(vtpSessionName);
        createServerSession(rtcpSessionName);
        createServerSession(remoteSessionName);

        // Clearing here lets status pairs recorded before this init be reported again.
        if (linkStatusHistory.size() > 0) {
            linkStatusHistory.clear();
        }
    }

    /**
     * 记录链路状态信息，判断是否需要上报
     *
     * @param code       事件编码
     * @param sessionName 会话名称
     * @param status     状态码
     * @return 是否需要上报
     */
    public final boolean recordLinkStatus(int code, String sessionName, int status) {
        // The key holds only status and code; status 3 with code 0 gives ":3:0". sessionName is
        // not part of it, so the same pair from another session is not reported again. Entries
        // stay until init or shutdown clears them.
        String value = ":" + status + ":" + code;
        // A linear search over the history: the first time a pair appears it is appended and true
        // is returned, and every later time false.
        boolean needReport = true;
        for (int i = 0; i < linkStatusHistory.size(); i++) {
            String lastTime = linkStatusHistory.get(i);
            if (value.equals(lastTime)) {
                needReport = false;
                break;
            }
        }
        if (needReport) {
            linkStatusHistory.add(value);
        }
        return needReport;
    }
    /**
     * 打开magiclink会话
     *
     * @param sessionName  会话名称
     * @param streamType   流类型
     * @param templateType 模板类型
     * @return 打开会话结果，-1为失败，0为成功
     */
    public int openSession(String sessionName, String streamType, String templateType) {
        // Returns -1 when the session is already connected, when no listener is registered, or
        // when the listener's open fails; otherwise it returns the listener's result, 0 or -2.
        if (listenersByName == null) {
            Logger.info("TorriNia-MgcLkManager", "mRegisteredListeners is null.");
            return 0;
        }
        if (isConnected(sessionName, false)) {
            Logger.info("TorriNia-MgcLkManager", "Session:" + sessionName + " already connected.");
            return -1;
        }
        // For TCP and VTP only, the shared reconnectAttribute gets retry count maxRetryCount
        // before the open, and that setting remains for later sessions.
        if (MagicLinkManager.tcpSessionName.equals(sessionName) || MagicLinkManager.vtpSessionName.equals(sessionName)) {
            MagicLinkManager.reconnectAttribute.setRetryCount(MagicLinkManager.maxRetryCount);
        }
        MagicLinkListener magicLinkListener = listenersByName.get(sessionName);
        if (magicLinkListener == null) {
            return -1;
        }
        return magicLinkListener.openSession(sessionName, streamType, templateType);
    }

    /**
     * 通知链路状态
     *
     * @param statusInfo       状态信息
     * @param code       事件编码
     * @param sessionName 会话名称
     * @param statusCode     状态码
     */
    public void notifyLinkStatus(int statusInfo, int code, String sessionName, int statusCode) {
        // Recording happens even with no listener set, so a pair seen while linkStatusListener is
        // null is never forwarded until the history is cleared. Example: notifyLinkStatus(1, 0,
        // name, 3) builds key ":3:0" and calls onLinkStatusChange(1, 0, name, 3), so code arrives
        // as statusInfo and statusCode arrives as code.
        boolean isReport = recordLinkStatus(code, sessionName, statusCode);
        Logger.warn("TorriNia-MgcLkManager",
            "onLinkStatusChange in,"
                + sessionName.substring(33) + ",status:" + statusCode + ",code:" + code + ",isNeedUpdate:" + isReport);
        if (isReport && linkStatusListener != null) {
            linkStatusListener.onLinkStatusChange(statusInfo, code, sessionName, statusCode);
        }
    }

    /**
     * 远控获取数据
     *
     * @param sessionName 远控通道名称
     * @return 获取结果
     */
    public MagicLinkSession.DataFrame receiveRemoteControl(String sessionName) {
        // Returns null when the name is not connected or has no listener; otherwise it returns the
        // listener's next received frame, which may itself be null.
        Logger.verbose("TorriNia-MgcLkManager",
            "Session:" + sessionName.substring(33) + " onReceivingRemoteControl in.");
        MagicLinkSession.DataFrame retval = null;
        if (isConnected(sessionName, false)) {
            MagicLinkListener magicLinkListener = listenersByName.get(sessionName);
            if (magicLinkListener != null) {
                return magicLinkListener.receiveRemoteControl(sessionName);
            }
        }
        return retval;
    }

    /**
     * 获取一组音视频数据帧
     *
     * @param sessionName    音视频write通道名称
     * @param netSession     netSession
     * @return 获取结果
     */
    public int takeFrame(String sessionName, NetSession netSession) {
        // Uses the relaxed connection check; returns -1 when that check fails or no listener is
        // found, otherwise the listener's result, which is 0 on every exit of
        // MagicLinkListener.takeFrame.
        Logger.verbose("TorriNia-MgcLkManager",
            "Session:" + sessionName.substring(33) + " onTakingFrame in.");
        int result = -1;
        if (isConnected(sessionName, true)) {
            MagicLinkListener magicLinkListener = listenersByName.get(sessionName);
            if (magicLinkListener != null) {
                return magicLinkListener.takeFrame(sessionName, netSession);
            }
        }
        return result;
    }

    /**
     * 发送数据组包
     *
     * @param sessionName 会话名称
     * @param head 数据头
     * @param body 数据体
     */
    public void sendDataGroup(String sessionName, byte[] head, byte[] body) {
        // Data for a name that is not connected is dropped with no error returned; sendDataSingle
        // and both take-frame-group methods follow the same rule.
        Logger.verbose("TorriNia-MgcLkManager", "Session:" + sessionName.substring(33) + " " + "sndDataGrp");
        if (isConnected(sessionName, false)) {
            MagicLinkListener magicLinkListener = listenersByName.get(sessionName);
            if (magicLinkListener != null) {
                magicLinkListener.sendDataGroup(sessionName, head, body);
            }
        }
    }

    /**
     * 发送数据单包
     *
     * @param data 数据
     */
    public void sendDataSingle(String sessionName, byte[] data) {
        Logger.verbose("TorriNia-MgcLkManager",
            "Session:" + sessionName.substring(33) + " onSendingDataSingle in.");
        if (isConnected(sessionName, false)) {
            MagicLinkListener magicLinkListener = listenersByName.get(sessionName);
            if (magicLinkListener != null) {
                magicLinkListener.sendDataSingle(sessionName, data);
            }
        }
    }

    /**
     * 获取TCP数据帧组
     *
     * @param sessionName   会话名称
     * @param tcpReceiver tcp接收端
     */
    public void takeTcpFrameGroup(String sessionName, TcpReceiver tcpReceiver) {
        // The receiver is passed on only after the connection check; its null check happens
        // afterwards, in the listener.
        Logger.verbose("TorriNia-MgcLkManager", "Session:" + sessionName.substring(33) + " "
            + "onTcpTakingFrameGroup in.");
        if (isConnected(sessionName, false)) {
            MagicLinkListener magicLinkListener = listenersByName.get(sessionName);
            if (magicLinkListener != null) {
                magicLinkListener.takeTcpFrameGroup(sessionName, tcpReceiver);
            }
        }
    }

    /**
     * 获取VTP数据帧组
     *
     * @param sessionName 会话名称
     * @param vtpReceiver VTP接收端
     */
    public void takeVtpFrameGroup(String sessionName, VtpReceiver vtpReceiver) {
        Logger.verbose("TorriNia-MgcLkManager",
            "Session:" + sessionName.substring(33) + " onVtpTakingFrameGroup in.");
        if (isConnected(sessionName, false)) {
            MagicLinkListener magicLinkListener = listenersByName.get(sessionName);
            if (magicLinkListener != null) {
                magicLinkListener.takeVtpFrameGroup(sessionName, vtpReceiver);
            }
        }
    }

    /**
     * put replaces any listener already stored under the name, and true is returned whenever the
     * put runs.
     */
    public boolean registerListener(String sessionName, MagicLinkListener magicLinkListener) {
        Logger.info("TorriNia-MgcLkManager", "Session: " + sessionName.substring(33));
        if (listenersByName == null) {
            Logger.info("TorriNia-MgcLkManager", "mRegisteredListeners is null.");
            return false;
        }
        listenersByName.put(sessionName, magicLinkListener);
        return true;
    }
    /**
     * 注册magiclink信息
     *
     * @param magicLinkSession 会话
     * @return 注册结果
     */
    public boolean registerSession(MagicLinkSession magicLinkSession) {
        // Keyed by the session's own name at this moment; a later init that changes the static
        // names does not rename existing entries, so lookups under the new names miss them.
        Logger.info("TorriNia-MgcLkManager",
            "magicLinkSession = " + magicLinkSession.getSessionName().substring(33));
        sessionsByName.put(magicLinkSession.getSessionName(), magicLinkSession);
        return true;
    }

    /**
     * Checks only the listener map, so a name with a listener but no registered session counts as
     * registered while isConnected reports false.
     */
    public boolean isRegistered(String sessionName) {
        return listenersByName.containsKey(sessionName);
    }

    /**
     * 注册状态监听
     *
     * @param listener 监听实例
     */
    public void setLinkStatusListener(LinkStatusListener listener) {
        // Only one status listener is kept; a later call replaces it, and null stops forwarding
        // while notifyLinkStatus still records history.
        linkStatusListener = listener;
    }

    /**
     * Returns true only when a listener was removed; the session under the same name stays
     * registered until unregisterSession.
     */
    public boolean unregisterListener(String sessionName) {
        return (listenersByName.remove(sessionName) != null);
    }

    /**
     * Removes by the session's current name and returns true only when an entry existed; its
     * listener stays in listenersByName.
     */
    public boolean unregisterSession(MagicLinkSession magicLinkSession) {
        return (sessionsByName.remove(magicLinkSession.getSessionName()) != null);
    }
}
