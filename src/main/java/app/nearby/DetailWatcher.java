package app.nearby;

import app.log.LogUtil;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import errcode.ErrCodeHolder;

/**
 * Static entry points to the data bus for the app: session servers and sessions go through
 * NearbyInterface, closes through AppStateManager. Error codes are kept per thread, so they must
 * be read on the thread that made the failed call.
 */
public class DetailWatcher {
    private static final String TAG = "DetailWatcher";

    /**
     * Same code NearbyInterface sets when it has no data bus binder.
     */
    private static final int ERR_NO_BINDER = 400004;

    /**
     * Registers a session server: peers can then open sessions to this name.
     *
     * @param pkgName package name of the app
     * @param sessionName bus name of the server
     * @param listener receives the server's sessions and their data
     * @return 0 on success, negative on failure
     */
    public static int createSessionServer(String pkgName, String sessionName, SessionEventListener listener) {
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogUtil.logError(TAG, "createSessionServer: data bus unavailable");
            return -1;
        }
        return nearbyInterface.createSessionServer(pkgName, sessionName, listener);
    }

    /**
     * Removes a session server and closes its sessions.
     *
     * @param pkgName package name of the app
     * @param sessionName bus name of the server
     * @return 0 on success, -1 when it was not registered
     */
    public static int removeSessionServer(String pkgName, String sessionName) {
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogUtil.logError(TAG, "removeSessionServer: data bus unavailable");
            return -1;
        }
        return nearbyInterface.removeSessionServer(pkgName, sessionName);
    }

    /**
     * Opens a session from this side's server to a peer's server, in no group. A client open
     * blocks until the bus reports the channel, so it must not run on the main thread.
     *
     * @param mySessionName bus name of this side's server
     * @param peerSessionName bus name of the peer's server
     * @param peerDeviceId device id of the peer
     * @param attribute session attributes
     * @return the session, or null with the reason in getErrorCode()
     */
    public static SessionControl openSession(String mySessionName, String peerSessionName, String peerDeviceId,
        SessionAttribute attribute) {
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            ErrCodeHolder.setErrCode(ERR_NO_BINDER);
            LogUtil.logError(TAG, "openSession: data bus unavailable");
            return null;
        }
        return nearbyInterface.openSession(mySessionName, peerSessionName, peerDeviceId, "", attribute);
    }

    /**
     * Closes a session opened or accepted by this side, without calling back its listener.
     *
     * @param session session to close
     * @return 0 once the session is closed, -1 for no session
     */
    public static int closeSession(SessionControl session) {
        if (!(session instanceof SessionImpl)) {
            LogUtil.logError(TAG, "closeSession: invalid session");
            return -1;
        }
        AppStateManager.getInstance().closeSession((SessionImpl) session, true, true);
        return 0;
    }

    /**
     * Code of the last failed call on this thread, 0 for none.
     */
    public static int getErrorCode() {
        return ErrCodeHolder.getErrCode();
    }

    /**
     * Detailed reason of the last failed call on this thread, 0 for none. The bus reports one code
     * per failure, so this is the same code as getErrorCode().
     */
    public static int getDetailCode() {
        return ErrCodeHolder.getErrCode();
    }
}
