package app.nearby;

import android.app.Application;
import android.text.TextUtils;

import app.log.LogUtil;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.servicebus.SessionAttribute;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the process's open sessions. A session joins when its channel is accepted and
 * leaves when it is closed; the data bus callbacks find it again by channel id.
 */
public class AppStateManager {
    private static final String TAG = "AppStateManager";

    private static volatile AppStateManager instance;

    /**
     * Sessions in the order they were added. Iteration works on a snapshot, so a session can be
     * closed and removed while the list is walked.
     */
    private final CopyOnWriteArrayList<SessionImpl> sessions = new CopyOnWriteArrayList<>();

    private volatile boolean initialized = false;

    /**
     * Selects sessions for removeSessionsMatching.
     */
    public interface AppStateListener {
        /**
         * @param session a registered session
         * @return true to close and remove the session; by default none is selected
         */
        default boolean matches(SessionImpl session) {
            return false;
        }
    }

    public static AppStateManager getInstance() {
        if (instance == null) {
            synchronized (AppStateManager.class) {
                if (instance == null) {
                    instance = new AppStateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Ready once the current application is known, since accepted sessions are bound to it. The
     * first successful check also starts the foreground and background tracking.
     */
    public boolean isInitialized() {
        if (!initialized) {
            synchronized (this) {
                Application application = ApplicationHelper.getCurrentApplication();
                if (!initialized && application != null) {
                    ApplicationHelper.registerLifecycleCallbacks();
                    initialized = true;
                }
            }
        }
        return initialized;
    }

    /**
     * Adds the session and enables its channel for sending.
     *
     * @param session session with its channel set
     * @return false when the session has no channel
     */
    public boolean addSession(SessionImpl session) {
        if (session == null || session.getChannel() == null) {
            LogUtil.logError(TAG, "addSession: invalid session");
            return false;
        }
        sessions.addIfAbsent(session);
        int ret = session.enable();
        LogUtil.info(TAG, "addSession: enable ret=" + ret + " " + session);
        return true;
    }

    /**
     * @return the registered session whose channel has this id, or null
     */
    public SessionImpl getSessionByChannelId(long channelId) {
        for (SessionImpl session : sessions) {
            if (session.getChannelId() == channelId) {
                return session;
            }
        }
        return null;
    }

    /**
     * Finds an open session between the same two session servers of the same devices.
     *
     * @param mySessionName bus name of this side's server
     * @param peerSessionName bus name of the peer's server
     * @param peerDeviceId device id of the peer
     * @param groupId group of the session
     * @param attribute attributes of the open request; they do not tell sessions apart
     * @return the session, or null
     */
    public SessionImpl findSession(String mySessionName, String peerSessionName, String peerDeviceId,
        String groupId, SessionAttribute attribute) {
        for (SessionImpl session : sessions) {
            if (TextUtils.equals(mySessionName, session.getMySessionName())
                && TextUtils.equals(peerSessionName, session.getPeerSessionName())
                && TextUtils.equals(peerDeviceId, session.getPeerDeviceId())
                && TextUtils.equals(groupId, session.getGroupId())
                && session.isAlive()) {
                return session;
            }
        }
        return null;
    }

    /**
     * Removes the session of a channel the peer closed and closes it as a super terminal
     * session: its event listener hears of the close, its session listener does not.
     */
    public void removeSessionByChannelId(long channelId) {
        SessionImpl session = getSessionByChannelId(channelId);
        if (session == null || !sessions.remove(session)) {
            LogUtil.info(TAG, "removeSessionByChannelId: no session for channelId=" + channelId);
            return;
        }
        session.onSuperTerminalClosed();
    }

    /**
     * Removes the session and closes its channel.
     *
     * @param session session to close
     * @param silent true to close without calling back the session's listeners
     * @param isLocal true when this side closes, so the data bus is asked to close the channel too
     */
    public void closeSession(SessionImpl session, boolean silent, boolean isLocal) {
        if (session == null) {
            return;
        }
        sessions.remove(session);
        session.close(silent, isLocal);
    }

    /**
     * Closes and removes every session the listener selects; super terminal sessions close the
     * way removeSessionByChannelId closes them, the others notify their listeners.
     */
    public void removeSessionsMatching(AppStateListener listener) {
        for (SessionImpl session : sessions) {
            if (!listener.matches(session) || !sessions.remove(session)) {
                continue;
            }
            LogUtil.info(TAG, "removeSessionsMatching: " + session);
            if (session.isSuperTerminal()) {
                session.onSuperTerminalClosed();
            } else {
                session.close(false, false);
            }
        }
    }

    /**
     * Hands received bytes to the session of the channel.
     *
     * @return the number of bytes handed on, 0 when no session took them
     */
    public int dispatchSheerData(long channelId, byte[] data) {
        SessionImpl session = getSessionByChannelId(channelId);
        if (session == null) {
            LogUtil.logError(TAG, "dispatchSheerData: no session for channelId=" + channelId);
            return 0;
        }
        return session.onDataAvailable(data) < 0 ? 0 : data.length;
    }

    /**
     * Hands received bytes with their BLE characteristic to the session of the channel.
     *
     * @return the number of bytes handed on, 0 when no session took them
     */
    public int dispatchSheerDataExMLink(long channelId, MLCharacteristic characteristic, byte[] data) {
        SessionImpl session = getSessionByChannelId(channelId);
        if (session == null) {
            LogUtil.logError(TAG, "dispatchSheerDataExMLink: no session for channelId=" + channelId);
            return 0;
        }
        return session.onBytesReceivedExBle(characteristic, data) < 0 ? 0 : data.length;
    }

    /**
     * Told by the activity lifecycle callbacks when the app's last started activity comes or goes.
     */
    public void notifyForegroundChanged(boolean foreground, String packageName) {
        LogUtil.info(TAG, "app " + packageName + (foreground ? " in foreground" : " in background")
            + ", sessions=" + sessions.size());
    }
}
