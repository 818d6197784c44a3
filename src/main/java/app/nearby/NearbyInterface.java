/*
 * Client-side bridge from app code to a remote data bus service reached over Binder. A lazily
 * created singleton gets the IDataBus proxy in one of two ways, binding a service or polling
 * ServiceManager, watches it for death, and on loss rebinds and registers every stored session
 * server again. Session servers live in a name-keyed map of SessionChannelListener stubs
 * registered with the service. The service calls back into those stubs to open channels, deliver
 * data and report file, link and device events, which they route to SessionImpl objects held by
 * AppStateManager. A client open asks the service for a channel id and then blocks on a
 * SessionWaiter keyed by that id until a callback delivers the session, an error event arrives or
 * the timeout passes.
 */
package app.nearby;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.text.TextUtils;

import com.hihonor.hwddmp.sdkdfx.SessionEventReporter;
import com.hihonor.hwddmp.servicebus.DirectChannel;
import com.hihonor.hwddmp.servicebus.FileChannel;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.servicebus.NstackxStubChannel;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.servicebus.SheerChannel;
import com.hihonor.hwddmp.servicebus.StubChannel;
import com.hihonor.hwddmp.servicebus.StubMessage;

import app.channel.DataChannel;
import app.channel.IChannelListener;
import app.channel.IDataBus;
import app.channel.SharedMemoryHelper;
import app.log.LogUtil;
import app.log.PackageNameResolver;
import app.log.SystemUtils;
import app.log.ThreadUtils;
import errcode.ErrCodeHolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyInterface {
    /**
     * Written once under instanceLock; volatile so the unlocked first check in getInstance sees a
     * fully built object.
     */
    public static volatile NearbyInterface instance;

    public static final Object instanceLock = new Object();

    /**
     * Application context used for bindService; assigned in fetchDataBus only on the binding path,
     * and bindBusService will not bind while it is null.
     */
    public Context context;

    /**
     * Created on the first bind on API 29 and later, then reused: one core thread, up to eight,
     * idle extras end after 30 s, and the SynchronousQueue hands each task straight to a thread
     * instead of queueing it.
     */
    public ThreadPoolExecutor executor;

    /**
     * Created once and reused by every bindService call, so its callbacks always update this
     * instance.
     */
    public ServiceConnection serviceConnection;

    /**
     * Starts closed; onServiceConnected opens it to release bindDataBus, which closes it again
     * after its wait.
     */
    public ConditionVariable bindCondition = new ConditionVariable(false);

    /**
     * Guards dataBusBinder and deathRecipient on the read, init, link and rebind paths; reentrant,
     * so initService can call fetchDataBus and linkDeath while holding it.
     */
    public final ReentrantLock stateLock = new ReentrantLock();

    /**
     * Channel id to the waiter of a blocking open. Compound get-then-put steps also synchronize on
     * the map itself, so two threads cannot both create a waiter for one id.
     */
    public final Map<Long, SessionWaiter> pendingSessions = new ConcurrentHashMap<>();

    /**
     * Monitor for the one-time creation of handlerThread and handler in ensureHandlerThread.
     */
    public Object syncObject = new Object();

    /**
     * Current service proxy; null until found, and null again for a moment during a rebind.
     */
    public IDataBus dataBusBinder = null;

    /**
     * Linked to the current binder; replaced on each linkDeath and cleared by unlinkDeath.
     */
    public DataBusDeathRecipient deathRecipient = null;

    /**
     * Session name to its registered listener stub. It is a plain HashMap, so access goes through
     * readLock for lookups and the re-register loop, and through writeLock for add and remove.
     */
    public Map<String, SessionChannelListener> sessionEntries = new HashMap<>();

    public ReadWriteLock rwLock = new ReentrantReadWriteLock();

    public Lock readLock = this.rwLock.readLock();

    public Lock writeLock = this.rwLock.writeLock();

    /**
     * Shared by all listeners of this instance; created on first need and then kept running.
     */
    public HandlerThread handlerThread = null;

    public Handler handler = null;

    /**
     * Double-checked creation, then initService on every call. initService returns at once while a
     * binder is held, so later calls are cheap. While no binder can be obtained, each call retries
     * the lookup and this returns null.
     */
    public static NearbyInterface getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new NearbyInterface();
                }
            }
        }
        if (instance.initService() != 0) {
            LogUtil.logError("NearbyInterface", "getInstance: init failed");
            return null;
        }
        return instance;
    }

    /**
     * Looks up the provider class and its static getUriForFile by reflection and invokes it.
     * Returns null for a null context, when the class or method is absent, when the call throws,
     * or when the result is not a Uri.
     */
    public static Uri getFileUri(Context context, String authority, File file) {
        Uri uri = null;
        if (context == null) {
            LogUtil.logError("NearbyInterface", "empty context error");
            return null;
        }
        try {
            Object object = Class.forName("com.hihonor.nearbysdk.provider.DFileProvider").getMethod("getUriForFile", new Class[]{Context.class, String.class, File.class}).invoke(null, new Object[]{context, authority, file});
            if (object instanceof Uri)
                uri = (Uri)object;
        } catch (ClassNotFoundException|NoSuchMethodException|InvocationTargetException|IllegalAccessException classNotFoundException) {
            LogUtil.logError("NearbyInterface", "get url error: " + classNotFoundException.getMessage());
            classNotFoundException.printStackTrace();
        }
        return uri;
    }

    // True if the path lies in the app's internal files or caches directory.
    public static boolean isPrivatePath(Context context, String path) {
        if (context != null && !TextUtils.isEmpty(path)) {
            try {
                // Both the fixed /data/data form and the path the system reports are checked,
                // since getFilesDir may report a different prefix for the same directory. The
                // match is a plain string prefix test.
                String filesDir = "/data/data/" + context.getPackageName() + "/files";
                String userFilesDir = context.getFilesDir().getPath();
                if (!TextUtils.isEmpty(filesDir) && (path.startsWith(filesDir) || path.startsWith(userFilesDir)))
                    return true;
                String cachesDir = "/data/data/" + context.getPackageName() + "/cache";
                String userCachesDir = context.getCacheDir().getPath();
                if (!TextUtils.isEmpty(cachesDir))
                    return path.startsWith(cachesDir) || path.startsWith(userCachesDir);
            } catch (NullPointerException nullPointerException) {
                LogUtil.logError("NearbyInterface", "check private failed");
            }
            // A NullPointerException from either directory lookup ends here with false.
            return false;
        }
        LogUtil.logError("NearbyInterface", "context null or no path");
        return true;
    }

    // Adds group read/write/execute permissions to a path under the external files directory.
    public static void grantGroupAccess(Context context, String path) {
        File externalFilesDir = context.getExternalFilesDir("");
        if (externalFilesDir != null && !TextUtils.isEmpty(path)) {
            try {
                // The path is compared as given with the canonical form of the directory, so a
                // path written through a symlinked or relative form of the directory does not
                // match and nothing is changed.
                if (path.startsWith(externalFilesDir.getCanonicalPath())) {
                    File file = new File(path);
                    Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file.toPath());
                    // The set size before adding tells whether any group bit was missing; the file
                    // is rewritten only then. Example: rwx------ has 3 entries, grows to 6 as
                    // rwxrwx--- and is written back; rwxrwx--- stays at 6 and is left alone.
                    int size = permissions.size();
                    permissions.add(PosixFilePermission.GROUP_READ);
                    permissions.add(PosixFilePermission.GROUP_WRITE);
                    permissions.add(PosixFilePermission.GROUP_EXECUTE);
                    if (permissions.size() > size) {
                        LogUtil.info("NearbyInterface", "permission error change permission");
                        Files.setPosixFilePermissions(file.toPath(), permissions);
                    }
                }
            } catch (IOException ioException) {
                LogUtil.info("NearbyInterface", "get or set permission error: " + ioException.getMessage());
            }
        }
    }

    /**
     * Tag for timeout reports: the first four characters of the peer id, then the start time and
     * the channel id joined with no separator. Example: peer ABCD9876, start 1700, channel 42
     * gives ABCD170042. Returns empty for ids shorter than four characters or for negative channel
     * ids.
     */
    public final String buildChannelName(String peerDeviceId, long channelId, long startTime) {
        if (TextUtils.isEmpty(peerDeviceId) || peerDeviceId.length() < 4 || channelId < 0L)
            return "";
        return peerDeviceId.substring(0, 4) + startTime + channelId;
    }

    /**
     * Reads the binder under stateLock so callers see the value set by init or rebind. Callers
     * keep using the returned proxy even if a rebind swaps it afterwards.
     */
    public final IDataBus getDataBus() {
        this.stateLock.lock();
        try {
            return this.dataBusBinder;
        } finally {
            this.stateLock.unlock();
        }
    }

    /**
     * SystemUtils.isForeground() picks the route. When it is false, the service is bound through
     * the application context with a short wait. When it is true, ServiceManager is polled for up
     * to 60 s. On failure dataBusBinder stays null, and callers check for that.
     */
    public final void fetchDataBus() {
        if (!SystemUtils.isForeground()) {
            this.context = SystemUtils.getAppContext();
            bindDataBus();
        } else {
            this.dataBusBinder = IDataBus.Stub.asInterface(getServiceFromManager("DdmpDataBusService"));
        }
    }

    public int getLastErrorCode() {
        return ErrCodeHolder.getErrCode();
    }

    public final SessionChannelListener getEntry(String sessionName) {
        this.readLock.lock();
        try {
            return this.sessionEntries.get(sessionName);
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Returns the waiter for the channel, creating one with the given timeout if absent. A
     * listener callback may already have created it through addPendingSession and delivered the
     * session; that waiter is then returned as is, and the timeout given here is ignored.
     */
    public final SessionWaiter getOrCreatePendingSession(long channelId, int timeoutMs) {
        synchronized (this.pendingSessions) {
            SessionWaiter sessionWaiter = this.pendingSessions.get(Long.valueOf(channelId));
            if (sessionWaiter == null) {
                sessionWaiter = new SessionWaiter(channelId, timeoutMs);
                this.pendingSessions.put(Long.valueOf(channelId), sessionWaiter);
            }
            return sessionWaiter;
        }
    }

    /**
     * Null when no session server with that name is stored.
     */
    public String getPackageNameBySession(String sessionName) {
        SessionChannelListener sessionChannelListener = getEntry(sessionName);
        if (sessionChannelListener == null) {
            LogUtil.logError("NearbyInterface", "getPkgNameBySessionName can't find " + sessionName);
            return null;
        }
        return sessionChannelListener.getPkgName();
    }

    // Polls ServiceManager for up to 60 s until the service appears.
    public final IBinder getServiceFromManager(String serviceName) {
        LogUtil.info("NearbyInterface", "getServiceFromManager: " + serviceName);
        IBinder iBinder = null;
        try {
            // Reached by reflection because ServiceManager is a hidden platform class. Any
            // reflection failure skips the loop and yields null.
            Method method = Class.forName("android.os.ServiceManager").getMethod("getService", new Class[]{String.class});
            long deadline = SystemClock.uptimeMillis();
            deadline += 60000L;
            while (true) {
                Object object = method.invoke(null, new Object[]{serviceName});
                if (object instanceof IBinder) {
                    iBinder = (IBinder)object;
                    break;
                }
                // Retries every 500 ms, and the last sleep is cut to what remains, so one final
                // lookup happens at the deadline. Example: with 300 ms left it sleeps 300 ms,
                // tries once more, then sees no time left and stops. The calling thread is blocked
                // throughout.
                long remaining = deadline - SystemClock.uptimeMillis();
                if (remaining > 0L) {
                    if (remaining > 500L) {
                        SystemClock.sleep(500L);
                        continue;
                    }
                    SystemClock.sleep(remaining);
                    continue;
                }
                break;
            }
        } catch (InvocationTargetException|NoSuchMethodException|IllegalAccessException|ClassNotFoundException invocationTargetException) {
            LogUtil.logError("NearbyInterface", "failed to reflect " + serviceName + " service from ServiceManager, reason: " + invocationTargetException.getMessage());
        }
        if (iBinder == null) {
            LogUtil.logError("NearbyInterface", "Can not find " + serviceName + " from ServiceManager");
            return null;
        }
        return iBinder;
    }

    /**
     * Idempotent under stateLock. Returns 0 if a binder is held; otherwise it fetches one and
     * links the death recipient. -1 means no binder was found, and the next call tries again.
     */
    public final int initService() {
        this.stateLock.lock();
        try {
            if (this.dataBusBinder != null)
                return 0;
            fetchDataBus();
            if (this.dataBusBinder != null) {
                linkDeath();
                return 0;
            }
            LogUtil.logError("NearbyInterface", "init getService failed DdmpDataBusService");
        } finally {
            this.stateLock.unlock();
        }
        return -1;
    }

    /**
     * Each call replaces any earlier recipient with a fresh one, so unlinkDeath always removes the
     * one linked to the current binder. A link failure is only logged, and the binder is then used
     * without death notice.
     */
    public final void linkDeath() {
        this.stateLock.lock();
        try {
            if (this.deathRecipient != null)
                this.deathRecipient = null;
            this.deathRecipient = new DataBusDeathRecipient();
            if (this.dataBusBinder != null) {
                IDataBus iDataBus = this.dataBusBinder;
                iDataBus.asBinder().linkToDeath(this.deathRecipient, 0);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "Failed to link to death, error: " + remoteException.getMessage());
        } finally {
            this.stateLock.unlock();
        }
    }

    /**
     * Used for server-side opens that find an existing session: hands it to the session server's
     * SessionEventListener through onSessionAccepted. A missing listener entry or callback ends
     * the call with a log entry.
     */
    public final void notifySessionOpened(SessionImpl session) {
        if (session == null) {
            LogUtil.logError("NearbyInterface", "notifySessionOpened: session is null");
            return;
        }
        SessionChannelListener sessionChannelListener = getEntry(session.getMySessionName());
        if (sessionChannelListener == null) {
            LogUtil.logError("NearbyInterface", "notifySessionOpened: channel listenr is null");
            return;
        }
        SessionEventListener sessionEventListener = sessionChannelListener.getSessionCallback();
        if (sessionEventListener == null) {
            LogUtil.logError("NearbyInterface", "notifySessionOpened: session listenr is null");
            return;
        }
        int ret = sessionEventListener.onSessionAccepted(session);
        if (ret < 0)
            LogUtil.logError("NearbyInterface", "notifySessionOpened: call onSessionOpened failed");
    }

    // Parameter format: "<channelId>;<errorCode>".
    public final void onOpenChannelEvent(String param) {
        String[] parts = param.split(";");
        if (parts.length != 2) {
            LogUtil.logError("NearbyInterface", "onEventOpenChannelFailed: invalid param, param numbers=" + parts.length);
            return;
        }
        // Example: 42;-1000 records -1000 on any waiter for channel 42 and marks its session
        // closed by the user; 42;-5 records -5 and sets it as the close reason. Non-numeric parts
        // are logged and ignored.
        try {
            long channelId = Long.parseLong(parts[0]);
            int errorCode = Integer.parseInt(parts[1]);
            LogUtil.logError("NearbyInterface", "onEventOpenChannelFailed : " + channelId + " errorCode : " + errorCode);
            // Recorded on the waiter first, so a blocked openSession returns this code instead of
            // the timeout code.
            setErrCode(channelId, errorCode);
            SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
            if (sessionImpl != null)
                if (errorCode == -1000) {
                    sessionImpl.setClosedByUser(true);
                } else {
                    sessionImpl.setCloseReason(errorCode);
                }
            return;
        } catch (NumberFormatException numberFormatException) {
            LogUtil.logError("NearbyInterface", "onEventOpenChannelFailed, NumberFormatException: invalid param, param=" + param);
            return;
        }
    }

    /**
     * Validates the arguments, then asks the service for a channel id. On failure it returns -1 or
     * the service's negative id and leaves a code in ErrCodeHolder: 400001 for bad arguments,
     * 400002 when AppStateManager is not initialized, 400004 with no binder, 400006 on
     * RemoteException, 400003 when the service returns exactly -1, and mapChannelErrorCode for any
     * other negative id.
     */
    public final long openChannel(String mySessionName, String peerSessionName, String peerDeviceId, String groupId, SessionAttribute attribute) {
        if (TextUtils.isEmpty(mySessionName) || TextUtils.isEmpty(peerSessionName) || TextUtils.isEmpty(peerDeviceId) || groupId == null) {
            ErrCodeHolder.setErrCode(400001);
            LogUtil.logError("NearbyInterface", "openChannel: invalid param");
            return -1L;
        }
        if (!AppStateManager.getInstance().isInitialized()) {
            ErrCodeHolder.setErrCode(400002);
            return -1L;
        }
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            ErrCodeHolder.setErrCode(400004);
            LogUtil.logError("NearbyInterface", "openChannel: binder is null");
            return -1L;
        }
        // Clears the incoming caller's identity so the outgoing call is made as this process when
        // this runs inside a binder callback; restored before return.
        long identity = Binder.clearCallingIdentity();
        long channelId = -1L;
        try {
            channelId = iDataBus.openSession(mySessionName, peerSessionName, peerDeviceId, groupId, attribute);
            if (channelId < 0L) {
                if (channelId != -1L) {
                    ErrCodeHolder.setErrCode(mapChannelErrorCode(channelId));
                } else {
                    ErrCodeHolder.setErrCode(400003);
                }
                LogUtil.logError("NearbyInterface", "openChannelST failed channelId=" + channelId);
            }
        } catch (RemoteException remoteException) {
            ErrCodeHolder.setErrCode(400006);
            LogUtil.logError("NearbyInterface", "openChannel RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return channelId;
    }

    /**
     * Client opens block until the channel is accepted, so they are refused on the main thread
     * with 600022. An existing matching session is reused: a client gets it back directly, while a
     * server gets null and the session is reported again through notifySessionOpened. A
     * server-side open returns null with 400007 after openChannel, leaving delivery to the
     * listener callbacks.
     */
    public SessionControl openSession(String mySessionName, String peerSessionName, String peerDeviceId, String groupId, SessionAttribute attribute) {
        ErrCodeHolder.clear();
        LogUtil.info("NearbyInterface", "openSessionST: sessionName=" + mySessionName + " peerSessionName=" + peerSessionName);
        boolean isServerSide = attribute.isServerSide();
        if (ThreadUtils.isMainThread() && !isServerSide) {
            ErrCodeHolder.setErrCode(600022);
            LogUtil.logError("NearbyInterface", "openSessionST: can't open in main thread");
            return null;
        }
        AppStateManager appStateManager = AppStateManager.getInstance();
        LogUtil.info("NearbyInterface", "openSessionST: sessionName=" + mySessionName + " peerSessionName=" + peerSessionName);
        SessionImpl sessionImpl = appStateManager.findSession(mySessionName, peerSessionName, peerDeviceId, groupId, attribute);
        if (sessionImpl != null) {
            LogUtil.info("NearbyInterface", "openSessionST: getSessionImpl succ");
            if (isServerSide) {
                LogUtil.info("NearbyInterface", "openSessionST: open session step is asynchronous, this session is exist");
                notifySessionOpened(sessionImpl);
                return null;
            }
            return sessionImpl;
        }
        long startTime = System.currentTimeMillis();
        long channelId = openChannel(mySessionName, peerSessionName, peerDeviceId, groupId, attribute);
        if (channelId < 0L) {
            LogUtil.logError("NearbyInterface", "openSessionST: openChannel channelId=" + channelId);
            return sessionImpl;
        }
        if (isServerSide) {
            LogUtil.info("NearbyInterface", "openSessionST: open session step is asynchronous");
            ErrCodeHolder.setErrCode(400007);
            return sessionImpl;
        }
        // Wait timeout from attribute 7, kept within 10000..20000.
        int timeoutMs = 20000;
        int[] timeoutAttribute = attribute.getAttribute(7);
        // Example: {5000} becomes 10000, {30000} becomes 20000 and {15000} stays as it is; with no
        // value the timeout stays at 20000.
        if (timeoutAttribute != null && timeoutAttribute.length > 0) {
            timeoutMs = attribute.getAttribute(7)[0];
            if (timeoutMs < 10000)
                timeoutMs = 10000;
            if (timeoutMs > 20000)
                timeoutMs = 20000;
        }
        SessionWaiter sessionWaiter = getOrCreatePendingSession(channelId, timeoutMs);
        if (sessionWaiter == null) {
            ErrCodeHolder.setErrCode(400005);
            LogUtil.logError("NearbyInterface", "openSessionST: getPendingSession failed");
            return null;
        }
        // waitForSession also removes the waiter, so the entry for this channel id does not
        // outlive this call.
        sessionImpl = waitForSession(sessionWaiter, channelId);
        if (sessionImpl == null) {
            // State 0 means no error event reached the waiter. A null result then counts as a
            // timeout with code 600010, and the elapsed time is reported with the channel tag.
            // Otherwise the first error recorded by setErrCode becomes the code.
            if (sessionWaiter.getState() == 0) {
                ErrCodeHolder.setErrCode(600010);
                long endTime = System.currentTimeMillis();
                String channelTag = buildChannelName(peerDeviceId, channelId, startTime);
                SessionEventReporter.reportOpenSessionTimeout(mySessionName, endTime - startTime, attribute.getSessionType(), channelTag);
            } else {
                ErrCodeHolder.setErrCode(sessionWaiter.getState());
            }
            LogUtil.logError("NearbyInterface", "openSessionST: getSessionImpl failed " + ErrCodeHolder.getErrCode());
            return null;
        }
        // The session type from the attribute becomes the mode that later steers inbound data
        // dispatch.
        sessionImpl.setMode(attribute.getSessionType());
        LogUtil.info("NearbyInterface", "openSessionST: succ " + sessionImpl.toString());
        return sessionImpl;
    }

    /**
     * Recovery after the service is lost. It first drops every session from AppStateManager, so no
     * session remains tied to the old binder's channels. It then unlinks and clears the binder,
     * fetches a new one and links death. Only when that succeeds are all stored session servers
     * registered again; otherwise it returns -1 and keeps the entries for a later rebind.
     */
    public final int rebindDataBus() {
        AppStateManager.getInstance().removeSessionsMatching(new AppStateManager.AppStateListener() {
            @Override
            public boolean matches(SessionImpl session) {
                return (session != null);
            }
        });
        this.stateLock.lock();
        try {
            if (this.dataBusBinder != null) {
                unlinkDeath();
                this.dataBusBinder = null;
            }
            if (this.dataBusBinder == null) {
                fetchDataBus();
                if (this.dataBusBinder == null) {
                    LogUtil.logError("NearbyInterface", "init getService failed DdmpDataBusService");
                    return -1;
                }
                linkDeath();
            }
        } finally {
            this.stateLock.unlock();
        }
        return reregisterAllListeners();
    }

    /**
     * Returns the service result, or -1 when there is no binder or the call throws.
     */
    public final int removeChannelListener(String pkgName, String sessionName) {
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "removeChannelListener: binder is null");
            return -1;
        }
        int ret = -1;
        long identity = Binder.clearCallingIdentity();
        try {
            ret = iDataBus.removeChannelListener(pkgName, sessionName);
            if (ret < 0) {
                LogUtil.logError("NearbyInterface", "removeChannelListener: failed " + sessionName);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "removeChannelListener:" + sessionName + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return ret;
    }

    /**
     * Returns false when no entry exists, so a second removal of the same name fails.
     */
    public final boolean removeEntry(String sessionName) {
        boolean removed;
        this.writeLock.lock();
        try {
            if (this.sessionEntries.get(sessionName) != null) {
                this.sessionEntries.remove(sessionName);
                removed = true;
            } else {
                removed = false;
            }
        } finally {
            this.writeLock.unlock();
        }
        LogUtil.info("NearbyInterface", "removeEntry: succ=" + removed + " name=" + sessionName);
        return removed;
    }

    public final void removePendingSession(long channelId) {
        synchronized (this.pendingSessions) {
            this.pendingSessions.remove(Long.valueOf(channelId));
            return;
        }
    }

    /**
     * Order: confirm the server exists, close its sessions, drop its entry, then unregister from
     * the service. The service result is ignored, so 0 means local state was cleared; -1 means the
     * server was already gone or another thread removed it in between.
     */
    public int removeSessionServer(String pkgName, String sessionName) {
        if (getEntry(sessionName) == null) {
            LogUtil.logError("NearbyInterface", "removeSessionServer: already removed " + sessionName);
            return -1;
        }
        AppStateManager.getInstance().removeSessionsMatching(new AppStateManager.AppStateListener() {
            @Override
            public boolean matches(SessionImpl session) {
                if (session == null)
                    return false;
                return sessionName.equals(session.getMySessionName());
            }
        });
        if (!removeEntry(sessionName)) {
            LogUtil.logError("NearbyInterface", "removeSessionServer: removeEntry failed " + sessionName);
            return -1;
        }
        removeChannelListener(pkgName, sessionName);
        return 0;
    }

    public int removeSession(String pkgName, String sessionName) {
        return removeSessionServer(pkgName, sessionName);
    }

    /**
     * Returns the service result. It returns -1 for a negative channel id, null data, a missing
     * binder or a RemoteException. Any nonzero result is logged as a failure.
     */
    public int sendSheerMessage(long channelId, byte[] data, int size) {
        if (channelId < 0L || data == null) {
            LogUtil.logError("NearbyInterface", "sendSheerMessage: invalid param");
            return -1;
        }
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "sendSheerMessage: binder is null");
            return -1;
        }
        int ret = -1;
        long identity = Binder.clearCallingIdentity();
        try {
            ret = iDataBus.sendSheerMessage(channelId, data, size);
            if (ret != 0) {
                LogUtil.logError("NearbyInterface", "sendSheerMessage failed ret=" + ret);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "sendSheerMessage RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return ret;
    }

    /**
     * Goes through the service's stream path. Only negative results are logged here, whereas
     * sendSheerMessage treats any nonzero result as failure.
     */
    public int sendNstackxMessage(long channelId, StubMessage message) {
        if (channelId < 0L || message == null) {
            LogUtil.logError("NearbyInterface", "sendNstackxMessage: invalid param");
            return -1;
        }
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "sendNstackxMessage: binder is null");
            return -1;
        }
        int ret = -1;
        long identity = Binder.clearCallingIdentity();
        try {
            ret = iDataBus.sendStreamMessage(channelId, message);
            if (ret < 0) {
                LogUtil.logError("NearbyInterface", "sendNstackxMessage failed ret=" + ret);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "sendNstackxMessage RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return ret;
    }

    /**
     * Flags go to the service unchecked; any nonzero result is logged as a failure.
     */
    public int sendProxyMessage(long channelId, StubMessage message, int flags) {
        if (channelId < 0L || message == null) {
            LogUtil.logError("NearbyInterface", "sendProxyMessage: invalid param");
            return -1;
        }
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "sendProxyMessage: binder is null");
            return -1;
        }
        int ret = -1;
        long identity = Binder.clearCallingIdentity();
        try {
            ret = iDataBus.sendProxyMessage(channelId, message, flags);
            if (ret != 0) {
                LogUtil.logError("NearbyInterface", "sendProxyMessage failed ret=" + ret);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "sendProxyMessage RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return ret;
    }

    /**
     * The lease is accepted only for 1 to 10 minutes inclusive; 0 or 11 return -1 without
     * contacting the service.
     */
    public int setNstackxChannelLeaseTime(long channelId, int minutes) {
        if (channelId < 0L || minutes < 1L || minutes > 10L) {
            LogUtil.logError("NearbyInterface", "setNstackxChannelLeaseTime: invalid param");
            return -1;
        }
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "setNstackxChannelLeaseTime: binder is null");
            return -1;
        }
        int ret = -1;
        long identity = Binder.clearCallingIdentity();
        try {
            ret = iDataBus.setStreamLeaseTime(channelId, minutes);
            if (ret < 0) {
                LogUtil.logError("NearbyInterface", "setNstackxChannelLeaseTime failed ret=" + ret);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "setNstackxChannelLeaseTime RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return ret;
    }

    /**
     * Delivery side of the open handshake, called from listener callbacks. A non-null session
     * creates the waiter if openSession has not done so yet, so the session is kept for a wait
     * that starts later. A null session, sent when the open failed or the channel closed, only
     * goes to an existing waiter and never creates one.
     */
    public final void addPendingSession(long channelId, SessionImpl session) {
        synchronized (this.pendingSessions) {
            SessionWaiter sessionWaiter = this.pendingSessions.get(Long.valueOf(channelId));
            if (sessionWaiter == null) {
                if (session != null) {
                    sessionWaiter = new SessionWaiter(channelId);
                    this.pendingSessions.put(Long.valueOf(channelId), sessionWaiter);
                }
            }
            if (sessionWaiter != null)
                sessionWaiter.deliverSession(session);
            return;
        }
    }

    /**
     * First error wins: a waiter whose state is still 0 takes the code, and later codes are only
     * logged. With no waiter for the id, nothing is recorded.
     */
    public final void setErrCode(long channelId, int errorCode) {
        synchronized (this.pendingSessions) {
            SessionWaiter sessionWaiter = this.pendingSessions.get(Long.valueOf(channelId));
            if (sessionWaiter != null)
                if (sessionWaiter.getState() == 0) {
                    sessionWaiter.setState(errorCode);
                } else {
                    LogUtil.info("NearbyInterface", "setErrCode chId:" + channelId + " newError:" + errorCode + " error:" + sessionWaiter.getState());
                }
            return;
        }
    }

    /**
     * Same 1 to 10 minute range and result handling as setNstackxChannelLeaseTime, for proxy
     * channels.
     */
    public int setProxyChannelLeaseTime(long channelId, int minutes) {
        if (channelId < 0L || minutes < 1L || minutes > 10L) {
            LogUtil.logError("NearbyInterface", "setProxyChannelLeaseTime: invalid param");
            return -1;
        }
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "setProxyChannelLeaseTime: binder is null");
            return -1;
        }
        int ret = -1;
        long identity = Binder.clearCallingIdentity();
        try {
            ret = iDataBus.setProxyLeaseTime(channelId, minutes);
            if (ret < 0) {
                LogUtil.logError("NearbyInterface", "setProxyChannelLeaseTime failed ret=" + ret);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "setProxyChannelLeaseTime RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return ret;
    }

    // Maps a negative channel id returned by the service to an SDK error code.
    public final int mapChannelErrorCode(long channelId) {
        // Example: -23 gives 402003, -9 gives 400013, -4 gives 600005, -1 gives 400001, -27 gives
        // 600023 and -26 gives 600021; -25 breaks out to 600020. The inner switch maps -19 to
        // 600015, -18 to 600012, -17 to 600004, -16 to 600003 and -15 to 400014, and -14 breaks
        // out to 600002. Any other value, such as -2 or -20, gives 400003.
        int code = (int)channelId;
        if (code != -23) {
            if (code != -9) {
                if (code != -4) {
                    if (code != -1) {
                        switch (code) {
                            default:
                                switch (code) {
                                    default:
                                        return 400003;
                                    case -19:
                                        return 600015;
                                    case -18:
                                        return 600012;
                                    case -17:
                                        return 600004;
                                    case -16:
                                        return 600003;
                                    case -15:
                                        return 400014;
                                    case -14:
                                        break;
                                }
                                return 600002;
                            case -27:
                                return 600023;
                            case -26:
                                return 600021;
                            case -25:
                                break;
                        }
                        return 600020;
                    }
                    return 400001;
                }
                return 600005;
            }
            return 400013;
        }
        return 402003;
    }

    /**
     * unlinkToDeath throws NoSuchElementException when the recipient is not linked, and that case
     * is logged as a warning. The field is cleared only when no exception is thrown.
     */
    public final void unlinkDeath() {
        this.stateLock.lock();
        try {
            if (this.deathRecipient != null) {
                if (this.dataBusBinder != null) {
                    IDataBus iDataBus = this.dataBusBinder;
                    iDataBus.asBinder().unlinkToDeath(this.deathRecipient, 0);
                }
                this.deathRecipient = null;
            }
        } catch (NoSuchElementException noSuchElementException) {
            LogUtil.warn("NearbyInterface", "death recipient is already released");
        } finally {
            this.stateLock.unlock();
        }
    }

    /**
     * Blocks on the waiter, then removes it from pendingSessions whatever the outcome. A null
     * waiter gives null at once.
     */
    public final SessionImpl waitForSession(SessionWaiter waiter, long channelId) {
        SessionImpl sessionImpl = null;
        if (waiter != null) {
            LogUtil.info("NearbyInterface", "wait for session id: " + channelId);
            sessionImpl = waiter.waitForSession();
            removePendingSession(channelId);
        }
        return sessionImpl;
    }

    /**
     * Registers each stored listener again while holding readLock, so entries cannot change
     * mid-loop. Individual failures are logged by addChannelListener, and this still returns 0.
     */
    public final int reregisterAllListeners() {
        this.readLock.lock();
        try {
            for (SessionChannelListener sessionChannelListener : this.sessionEntries.values()) {
                addChannelListener(sessionChannelListener.getPkgName(), sessionChannelListener.getSessionName(), sessionChannelListener);
            }
        } finally {
            this.readLock.unlock();
        }
        return 0;
    }

    /**
     * For version-aware listeners it first calls addListener with the JSON {"VERSION":1}, and
     * registerCallback runs only if that returns 0. Other listeners go straight to
     * registerCallback, since ret starts at 0. A negative result from either call is returned; a
     * null listener or binder gives -1.
     */
    public final int addChannelListener(String pkgName, String sessionName, SessionChannelListener listener) {
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null || listener == null) {
            LogUtil.logError("NearbyInterface", "addChannelListener: binder is null");
            return -1;
        }
        long identity = Binder.clearCallingIdentity();
        int result = 0;
        int ret = 0;
        try {
            LogUtil.info("NearbyInterface", "islive: " + iDataBus.asBinder().isBinderAlive());
            if (listener.versionAware) {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("VERSION", 1);
                ret = iDataBus.addListener(pkgName, sessionName, jSONObject.toString(), listener);
            }
            if (ret == 0)
                ret = iDataBus.registerCallback(pkgName, sessionName, listener);
            if (ret < 0) {
                LogUtil.logError("NearbyInterface", "addChannelListener: failed " + sessionName);
                result = ret;
            }
        } catch (RemoteException remoteException) {
            result = ret;
            LogUtil.error("NearbyInterface", "addChannelListener RemoteException: " + sessionName + remoteException.getMessage(), remoteException);
        } catch (JSONException jSONException) {
            LogUtil.logError("NearbyInterface", "json exception" + sessionName + jSONException.getMessage());
            result = ret;
        }
        Binder.restoreCallingIdentity(identity);
        return result;
    }

    /**
     * The check and the put happen under one writeLock hold, so two concurrent creations of the
     * same name cannot both succeed.
     */
    public final boolean addEntry(String sessionName, SessionChannelListener listener) {
        boolean added;
        this.writeLock.lock();
        try {
            if (this.sessionEntries.get(sessionName) == null) {
                LogUtil.info("NearbyInterface", "put entryMap, name=" + sessionName);
                this.sessionEntries.put(sessionName, listener);
                added = true;
            } else {
                added = false;
            }
        } finally {
            this.writeLock.unlock();
        }
        LogUtil.info("NearbyInterface", "addEntry: succ=" + added + " name=" + sessionName);
        return added;
    }

    /**
     * Fire-and-forget: the service result is discarded, and failures are only logged.
     */
    public void sendFileRate(long channelId) {
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "sendDFileRate: binder is null");
            return;
        }
        long identity = Binder.clearCallingIdentity();
        try {
            iDataBus.sendFileRate(channelId);
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "sendDFileRate RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
    }

    /**
     * Starts binding and returns without waiting; the binder arrives in onServiceConnected. Flag 1
     * is Context.BIND_AUTO_CREATE, so the service is created if it is not running. On API 29 and
     * later the executor overload runs connection callbacks on executor threads rather than the
     * main thread, so they can arrive while bindDataBus blocks.
     */
    public final void bindBusService() {
        this.stateLock.lock();
        try {
            if (this.dataBusBinder != null) {
                LogUtil.info("NearbyInterface", "bound the data bus service successfully");
                return;
            }
            Intent intent = new Intent("com.hihonor.hwddmp.servicebus.DataBusService");
            intent.setPackage(PackageNameResolver.resolvePackageName(this.context));
            if (this.context == null) {
                LogUtil.logError("NearbyInterface", "bindBusService: bad context");
                return;
            }
            if (this.serviceConnection == null) {
                LogUtil.verbose("NearbyInterface", "create new service connection");
                this.serviceConnection = createServiceConnection();
            }
            if (Build.VERSION.SDK_INT >= 29) {
                if (this.executor == null)
                    this.executor = new ThreadPoolExecutor(1, 8, 30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
                this.context.bindService(intent, 1, this.executor, this.serviceConnection);
            } else {
                LogUtil.info("NearbyInterface", "SDK version less than Q");
                this.context.bindService(intent, this.serviceConnection, 1);
            }
        } finally {
            this.stateLock.unlock();
        }
    }

    // Binds the service and waits up to 2 s for the connection callback.
    public final boolean bindDataBus() {
        this.stateLock.lock();
        try {
            if (this.dataBusBinder != null) {
                LogUtil.info("NearbyInterface", "already bind the data bus service");
                return true;
            }
        } finally {
            this.stateLock.unlock();
        }
        bindBusService();
        // Waits at most 2 s for onServiceConnected to open the condition, then closes it so the
        // next bind waits afresh instead of passing on a stale open. A connection that arrives
        // after the timeout still sets the binder, but this call has already reported failure.
        this.bindCondition.block(2000L);
        this.bindCondition.close();
        this.stateLock.lock();
        try {
            if (this.dataBusBinder != null) {
                LogUtil.info("NearbyInterface", "bind the data bus service seccess");
                return true;
            }
        } finally {
            this.stateLock.unlock();
        }
        LogUtil.logError("NearbyInterface", "failed to bind the data bus service");
        return false;
    }

    /**
     * Only route type 2 is accepted; any other value returns -1 without contacting the service.
     */
    public int closeChannel(String myBusName, String peerDeviceId, int routeType) {
        if (TextUtils.isEmpty(myBusName) || TextUtils.isEmpty(peerDeviceId) || routeType != 2) {
            LogUtil.logError("NearbyInterface", "closeChannel: invalid param");
            return -1;
        }
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "closeChannel: binder is null");
            return -1;
        }
        int ret = -1;
        long identity = Binder.clearCallingIdentity();
        try {
            ret = iDataBus.closeChannel(myBusName, peerDeviceId, routeType);
            if (ret != 0) {
                LogUtil.logError("NearbyInterface", "closeChannel: failed ret=" + ret);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "closeChannel: RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return ret;
    }

    /**
     * No local argument check; the channel object is passed to the service as given.
     */
    public int closeFileChannel(FileChannel fileChannel) {
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "closeFileChannel: binder is null");
            return -1;
        }
        int ret = -1;
        long identity = Binder.clearCallingIdentity();
        try {
            ret = iDataBus.closeFileChannel(fileChannel);
            if (ret < 0) {
                LogUtil.logError("NearbyInterface", "closeFileChannel failed ret=" + ret);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "closeFileChannel RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return ret;
    }

    /**
     * Negative ids are refused locally; only negative service results are logged.
     */
    public int closeNstackxChannel(long channelId) {
        if (channelId < 0L) {
            LogUtil.logError("NearbyInterface", "closeNstackxChannel: invalid param");
            return -1;
        }
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "closeNstackxChannel: binder is null");
            return -1;
        }
        int ret = -1;
        long identity = Binder.clearCallingIdentity();
        try {
            ret = iDataBus.closeStreamChannel(channelId);
            if (ret < 0) {
                LogUtil.logError("NearbyInterface", "closeNstackxChannel failed ret=" + ret);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "closeNstackxChannel RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return ret;
    }

    /**
     * Same shape as closeNstackxChannel, for proxy channels.
     */
    public int closeProxyChannel(long channelId) {
        if (channelId < 0L) {
            LogUtil.logError("NearbyInterface", "closeProxyChannel: invalid param");
            return -1;
        }
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "closeProxyChannel: binder is null");
            return -1;
        }
        int ret = -1;
        long identity = Binder.clearCallingIdentity();
        try {
            ret = iDataBus.closeProxyChannel(channelId);
            if (ret < 0) {
                LogUtil.logError("NearbyInterface", "closeProxyChannel failed ret=" + ret);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "closeProxyChannel RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return ret;
    }

    /**
     * Same shape as closeNstackxChannel, for sheer channels.
     */
    public int closeSheerChannel(long channelId) {
        if (channelId < 0L) {
            LogUtil.logError("NearbyInterface", "closeSheerChannel: invalid param");
            return -1;
        }
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "closeSheerChannel: binder is null");
            return -1;
        }
        int ret = -1;
        long identity = Binder.clearCallingIdentity();
        try {
            ret = iDataBus.closeSheerChannel(channelId);
            if (ret < 0) {
                LogUtil.logError("NearbyInterface", "closeSheerChannel failed ret=" + ret);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "closeSheerChannel RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return ret;
    }

    /**
     * Closes by device id rather than channel id; an empty id returns -1.
     */
    public int closeThirdDevChannel(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            LogUtil.logError("NearbyInterface", "closeThirdDevChannel: device id is null");
            return -1;
        }
        IDataBus iDataBus = getDataBus();
        if (iDataBus == null) {
            LogUtil.logError("NearbyInterface", "closeThirdDevChannel: binder is null");
            return -1;
        }
        int ret = -1;
        long identity = Binder.clearCallingIdentity();
        try {
            ret = iDataBus.closeThirdDevChannel(deviceId);
            if (ret < 0) {
                LogUtil.logError("NearbyInterface", "closeThirdChannel failed ret=" + ret);
            }
        } catch (RemoteException remoteException) {
            LogUtil.logError("NearbyInterface", "closeThirdChannel RemoteException:" + remoteException.getMessage());
        }
        Binder.restoreCallingIdentity(identity);
        return ret;
    }

    /**
     * onServiceConnected stores the proxy and wakes bindDataBus. onServiceDisconnected rebinds
     * through the singleton only when SystemUtils.isForeground() is false, the same condition
     * under which fetchDataBus binds; when it is true, the death recipient handles the loss.
     */
    public final ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtil.info("NearbyInterface", "DdmpDataBusService connected");
                NearbyInterface.this.dataBusBinder = IDataBus.Stub.asInterface(service);
                if (NearbyInterface.this.bindCondition != null)
                    NearbyInterface.this.bindCondition.open();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (SystemUtils.isForeground()) {
                    LogUtil.info("NearbyInterface", "device DdmpDataBusService disconnected");
                    return;
                }
                LogUtil.info("NearbyInterface", "out device DdmpDataBusService disconnected");
                if (NearbyInterface.instance != null)
                    NearbyInterface.instance.rebindDataBus();
            }
        };
    }

    /**
     * Checks for an existing name, stores a version-aware listener, then registers it with the
     * service. If registration fails the entry is removed again, so a failed create leaves no
     * local trace. Returns -1 for a duplicate name, otherwise the registration result.
     */
    public int createSessionServer(String pkgName, String sessionName, SessionEventListener listener) {
        if (getEntry(sessionName) != null) {
            LogUtil.logError("NearbyInterface", "createSessionServer: already created " + sessionName);
            return -1;
        }
        SessionChannelListener sessionChannelListener = new SessionChannelListener(pkgName, ApplicationHelper.getCurrentApplication(), sessionName, listener);
        sessionChannelListener.versionAware = true;
        if (!addEntry(sessionName, sessionChannelListener)) {
            LogUtil.logError("NearbyInterface", "createSessionServer: addEntry failed");
            return -1;
        }
        int ret = addChannelListener(pkgName, sessionName, sessionChannelListener);
        if (ret < 0)
            removeEntry(sessionName);
        return ret;
    }

    /**
     * Rebinds through the singleton when the binder dies, but only when SystemUtils.isForeground()
     * is true, which is the ServiceManager path. Otherwise the bound connection's disconnect
     * callback handles the loss.
     */
    public class DataBusDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            if (!SystemUtils.isForeground()) {
                LogUtil.info("NearbyInterface", "out device binderDied: DdmpDataBusService");
                return;
            }
            LogUtil.info("NearbyInterface", "binderDied: DdmpDataBusService");
            if (NearbyInterface.instance != null)
                NearbyInterface.instance.rebindDataBus();
        }
    }

    /**
     * Binder stub the service calls for one session server. Channel-open callbacks go to
     * acceptChannel when a SessionListener is set and to acceptChannelST otherwise. Data and event
     * callbacks look up the SessionImpl by channel id in AppStateManager and forward to it or to
     * the SessionEventListener.
     */
    public class SessionChannelListener extends IChannelListener.Stub {
        /**
         * Selects the acceptChannel path when non-null; otherwise opens use acceptChannelST with
         * sessionCallback.
         */
        public SessionListener sessionListener;

        /**
         * Root for received files, taken from the application's external files directory.
         */
        public String sessionFilePath;

        /**
         * When true, registration also sends a version through addListener; createSessionServer
         * sets it.
         */
        public boolean versionAware;

        /**
         * Route type per channel, recorded by acceptChannel; onMessageReceived reads it to deliver
         * route 8 messages directly.
         */
        public HashMap<Long, Integer> channelIdToRouteType = new HashMap<>();

        public String pkgName;

        public String sessionName;

        public Application application;

        /**
         * Given at creation; receives accept, reset and event callbacks on the acceptChannelST
         * path.
         */
        public SessionEventListener sessionCallback;

        public SessionChannelListener(String pkgName, Application application, String sessionName, SessionEventListener sessionCallback) {
            this.pkgName = pkgName;
            this.sessionName = sessionName;
            this.application = application;
            this.sessionCallback = sessionCallback;
            // Received files go to the app's external files directory, the one grantGroupAccess
            // opens to the data bus.
            File receiveDir = (application == null) ? null : application.getExternalFilesDir("");
            this.sessionFilePath = (receiveDir == null) ? null : receiveDir.getPath();
        }

        @Override
        public int openDirectChannel(long channelId, DirectChannel channel) {
            int mode;
            if (channel.getMode() > 0) {
                mode = channel.getMode();
            } else {
                mode = 2;
            }
            if (this.sessionListener == null)
                return acceptChannelST(channelId, channel, mode);
            return acceptChannel(channelId, channel, mode);
        }

        @Override
        public int onFileListEvent(long channelId, int event, List<String> fileList, int local) {
            if (this.sessionCallback != null) {
                SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
                this.sessionCallback.onFileListEvent(sessionImpl, event, fileList, local);
            }
            return 0;
        }

        @Override
        public void onChannelStateChanged(long channelId, int state) {
            if (this.sessionCallback != null) {
                SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
                if (sessionImpl != null)
                    this.sessionCallback.onChannelStateChanged(sessionImpl, state);
            }
        }

        @Override
        public int openStubChannel(long channelId, StubChannel channel) {
            int mode;
            if (channel.getMode() > 0) {
                mode = channel.getMode();
            } else {
                mode = 1;
            }
            if (this.sessionListener == null)
                return acceptChannelST(channelId, channel, mode);
            return acceptChannel(channelId, channel, mode);
        }

        @Override
        public int release(long channelId) {
            return closeSessionByChannelId(channelId);
        }

        @Override
        public int onNstackxChannelMsgRecvResult(long channelId, int transId, byte[] data) {
            LogUtil.info("NearbyInterface", "onNstackxChannelMsgRecvResult: channelId=" + channelId + " transId=" + transId);
            SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
            if (sessionImpl == null) {
                LogUtil.logError("NearbyInterface", "onNstackxChannelMsgRecvResult: getSession fail, channelId=" + channelId);
                return -1;
            }
            if (!sessionImpl.isAlive()) {
                LogUtil.debug("NearbyInterface", "onNstackxChannelMsgRecvResult: session not Alive" + sessionImpl.toString());
                return 0;
            }
            switch (sessionImpl.getMode()) {
                default:
                    LogUtil.logError("NearbyInterface", "onNstackxChannelMsgRecvResult: getFlags invaild, channelId=" + channelId + " flag=" + sessionImpl.getMode());
                    break;
                case 64:
                    sessionImpl.onStreamReceived(data);
                    break;
                case 32:
                    sessionImpl.onVideoReceived(data);
                    break;
                case 16:
                    sessionImpl.onAudioReceived(data);
                    break;
                case 8:
                    sessionImpl.onCommandReceived(data);
                    break;
                case 2:
                    sessionImpl.onBytesReceived(data);
                    break;
                case 1:
                    sessionImpl.onMessageReceived(data);
                    break;
            }
            return 0;
        }

        @Override
        public int onNstackxChannelMsgSendResult(long channelId, int transId, int errorCode) {
            LogUtil.info("NearbyInterface", "onNstackxChannelMsgSendResult: channelId=" + channelId + " transId=" + transId);
            SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
            if (sessionImpl == null) {
                LogUtil.logError("NearbyInterface", "onNstackxChannelMsgSendResult: getSession fail, channelId=" + channelId);
                return -1;
            }
            if (!sessionImpl.isAlive()) {
                LogUtil.debug("NearbyInterface", "onNstackxChannelMsgSendResult: session not Alive" + sessionImpl.toString());
                return 0;
            }
            switch (sessionImpl.getMode()) {
                default:
                    LogUtil.logError("NearbyInterface", "onNstackxChannelMsgSendResult: getFlags invaild, channelId=" + channelId + " flag=" + sessionImpl.getMode());
                    break;
                case 64:
                    sessionImpl.onStreamSendResult(transId, errorCode);
                    break;
                case 32:
                    sessionImpl.onVideoSendResult(transId, errorCode);
                    break;
                case 16:
                    sessionImpl.onAudioSendResult(transId, errorCode);
                    break;
                case 8:
                    sessionImpl.onCommandSendResult(transId, errorCode);
                    break;
                case 2:
                    sessionImpl.onBytesSendResult(transId, errorCode);
                    break;
                case 1:
                    sessionImpl.onMessageSendResult(transId, errorCode);
                    break;
            }
            return 0;
        }

        @Override
        public int onSheerDataReceived(long channelId, byte[] data) {
            int ret = AppStateManager.getInstance().dispatchSheerData(channelId, data);
            LogUtil.debug("NearbyInterface", "onSheerDataReceived ret: " + ret);
            return (ret == 0) ? -1 : 0;
        }

        @Override
        public int onSheerDataReceivedExMLink(long channelId, MLCharacteristic characteristic, byte[] data) {
            int ret = AppStateManager.getInstance().dispatchSheerDataExMLink(channelId, characteristic, data);
            LogUtil.debug("NearbyInterface", "onSheerDataReceivedExMLink ret: " + ret);
            return (ret == 0) ? -1 : 0;
        }

        @Override
        public int onLegacyFilesReceived(long channelId, String[] fileNames) {
            if (this.sessionCallback != null) {
                SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
                if (sessionImpl != null)
                    sessionImpl.onReceiveFileFinished(fileNames);
                this.sessionCallback.onLegacyFilesReceived(sessionImpl, fileNames);
            }
            return 0;
        }

        @Override
        public int startChannel(long channelId) {
            return closeSessionByChannelId(channelId);
        }

        @Override
        public int stopChannel(long channelId) {
            return closeSessionByChannelId(channelId);
        }

        /**
         * SessionListener path: builds a new session for the channel, records its route type and
         * asks the listener to accept. For client-side channels the pending waiter always gets an
         * answer: null when the listener refuses or AppStateManager rejects the session, otherwise
         * the session, which ends the blocked openSession. Server-side channels have no waiter and
         * skip that step.
         */
        public final int acceptChannel(long channelId, DataChannel channel, int mode) {
            if (channel == null) {
                LogUtil.logError("NearbyInterface", "acceptChannel channel is null");
                return -1;
            }
            boolean isServerSide = channel.isServerSide();
            SessionImpl sessionImpl = new SessionImpl();
            sessionImpl.setChannel(channel);
            sessionImpl.setMode(mode);
            sessionImpl.setSessionListener(this.sessionListener);
            sessionImpl.setSessionName(this.application.getPackageName());
            channel.setContext(this.application.getApplicationContext());
            this.channelIdToRouteType.put(Long.valueOf(channelId), Integer.valueOf(channel.getRouteType()));
            int ret = this.sessionListener.onSessionOpened(sessionImpl);
            if (ret < 0) {
                if (!isServerSide)
                    NearbyInterface.this.addPendingSession(channelId, null);
                return ret;
            }
            // Registered only after the listener accepts, so a refused channel is never visible by
            // channel id.
            if (!AppStateManager.getInstance().addSession(sessionImpl)) {
                LogUtil.logError("NearbyInterface", "acceptChannel: addSessionImpl failed");
                if (!isServerSide)
                    NearbyInterface.this.addPendingSession(channelId, null);
                return -1;
            }
            if (!isServerSide)
                NearbyInterface.this.addPendingSession(channelId, sessionImpl);
            return ret;
        }

        /**
         * SessionEventListener path. A session already registered for this channel id is reused,
         * so a reconnect keeps its identity, and its close reason is cleared. Reconnects skip
         * registration, call onSessionReset, return 0 and never touch the waiter. New channels are
         * registered before onSessionAccepted, and client-side ones then deliver null or the
         * session to the waiter as in acceptChannel.
         */
        public final int acceptChannelST(long channelId, DataChannel channel, int mode) {
            if (channel == null)
                return -1;
            SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
            if (sessionImpl == null)
                sessionImpl = new SessionImpl();
            boolean isServerSide = channel.isServerSide();
            sessionImpl.setChannel(channel);
            sessionImpl.setMode(mode);
            sessionImpl.setListener(this.sessionCallback);
            sessionImpl.setSessionName(this.application.getPackageName());
            channel.setContext(this.application.getApplicationContext());
            sessionImpl.resetCloseReason();
            AppStateManager appStateManager = AppStateManager.getInstance();
            if (!channel.isReconnect() && !appStateManager.addSession(sessionImpl)) {
                LogUtil.logError("NearbyInterface", "acceptChannelST: addSessionImpl failed");
                if (!isServerSide)
                    NearbyInterface.this.addPendingSession(channelId, null);
                return -1;
            }
            int ret;
            if (channel.isReconnect()) {
                sessionImpl.resetCloseReason();
                this.sessionCallback.onSessionReset(sessionImpl);
                ret = 0;
            } else {
                ret = this.sessionCallback.onSessionAccepted(sessionImpl);
            }
            if (ret < 0) {
                if (!isServerSide && !channel.isReconnect())
                    NearbyInterface.this.addPendingSession(channelId, null);
                return ret;
            }
            if (!isServerSide && !channel.isReconnect())
                NearbyInterface.this.addPendingSession(channelId, sessionImpl);
            return ret;
        }

        @Override
        public int onLegacyEvent(long channelId, int event, String uri) {
            if (this.sessionCallback != null) {
                SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
                if (sessionImpl != null)
                    sessionImpl.cancelFile(uri);
                this.sessionCallback.onLegacyEvent(sessionImpl, event, uri);
            }
            return 0;
        }

        /**
         * Creates the shared handler thread once under syncObject; later calls see a non-null
         * handler and return at once. Both posting callbacks call this before each post.
         */
        public final void ensureHandlerThread() {
            synchronized (NearbyInterface.this.syncObject) {
                if (NearbyInterface.this.handler == null) {
                    NearbyInterface.this.handlerThread = new HandlerThread("NearbyInterface");
                    NearbyInterface.this.handlerThread.start();
                    Looper looper = NearbyInterface.this.handlerThread.getLooper();
                    if (looper != null) {
                        NearbyInterface.this.handler = new Handler(looper);
                    } else {
                        LogUtil.logError("NearbyInterface", "get looper is null");
                    }
                }
                return;
            }
        }

        /**
         * Super-terminal sessions are only dropped from the registry; others go through
         * closeSession. With no session for the id, null goes to any pending waiter, so a blocked
         * openSession wakes without one. Always returns 0.
         */
        public final int closeSessionByChannelId(long channelId) {
            AppStateManager appStateManager = AppStateManager.getInstance();
            SessionImpl sessionImpl = appStateManager.getSessionByChannelId(channelId);
            if (sessionImpl != null) {
                LogUtil.info("NearbyInterface", "closeSessionByChannelId session=" + sessionImpl);
                if (sessionImpl.isSuperTerminal()) {
                    appStateManager.removeSessionByChannelId(channelId);
                } else {
                    appStateManager.closeSession(sessionImpl, false, false);
                }
            } else {
                NearbyInterface.this.addPendingSession(channelId, null);
            }
            return 0;
        }

        @Override
        public void onSessionClosed(long channelId) {
            if (this.sessionCallback != null) {
                SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
                if (sessionImpl != null)
                    this.sessionCallback.onSessionClosed(sessionImpl);
            }
        }

        public String getPkgName() {
            return this.pkgName;
        }

        public SessionEventListener getSessionCallback() {
            return this.sessionCallback;
        }

        @Override
        public void onDeviceOffline(final String peerDeviceId) {
            LogUtil.info("NearbyInterface", "onDeviceOffline");
            AppStateManager.getInstance().removeSessionsMatching(new AppStateManager.AppStateListener() {
                @Override
                public boolean matches(SessionImpl session) {
                    if (session == null)
                        return false;
                    return peerDeviceId.equals(session.getPeerDeviceId());
                }
            });
        }

        @Override
        public int checkStatus(long channelId) {
            NearbyInterface.this.addPendingSession(channelId, null);
            return 0;
        }

        public String getSessionName() {
            return this.sessionName;
        }

        @Override
        public String createFileUri(long channelId, String fileName) {
            SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
            if (sessionImpl != null) {
                if (!isInReceiveDir(fileName)) {
                    LogUtil.logError("NearbyInterface", "queryProperty: file name outside receive path");
                    return "";
                }
                return sessionImpl.createFileWithUri(this.sessionFilePath + File.separator + fileName, fileName);
            }
            return "";
        }

        /**
         * Canonicalizes both paths so dot-dot segments and symlinks are resolved before the prefix
         * test, and Path.startsWith compares whole name elements. Example with base /r: a/b.txt
         * gives /r/a/b.txt and passes; ../x gives a sibling of /r and fails; an empty name or .
         * resolves to /r itself and fails.
         */
        private boolean isInReceiveDir(String fileName) {
            if (fileName == null)
                return false;
            try {
                File base = new File(this.sessionFilePath + File.separator).getCanonicalFile();
                File target = new File(this.sessionFilePath + File.separator + fileName).getCanonicalFile();
                return target.toPath().startsWith(base.toPath()) && !target.equals(base);
            } catch (IOException ioException) {
                LogUtil.logError("NearbyInterface", "resolve receive path error: " + ioException.getMessage());
                return false;
            }
        }

        @Override
        public int onDataProgress(long channelId, long step, long total) {
            if (this.sessionCallback != null) {
                SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
                this.sessionCallback.onDataProgress(sessionImpl, step, total);
            }
            return 0;
        }

        @Override
        public int onAckReceived(long channelId, int ackId) {
            if (this.sessionCallback != null) {
                SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
                if (sessionImpl != null)
                    this.sessionCallback.onAckReceived(sessionImpl, ackId);
            }
            return 0;
        }

        @Override
        public int checkReady(final long channelId) {
            ensureHandlerThread();
            if (NearbyInterface.this.handler != null) {
                if (!NearbyInterface.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        NearbyInterface.SessionChannelListener.this.closeSessionByChannelId(channelId);
                    }
                })) {
                    LogUtil.logError("NearbyInterface", "onMessageReceived: post runnable failed");
                    return -1;
                }
                return 0;
            }
            LogUtil.logError("NearbyInterface", "proxyMsghandler is null");
            return -1;
        }

        @Override
        public int onNstackxChannelOpened(long channelId, NstackxStubChannel channel) {
            LogUtil.info("NearbyInterface", "onNstackxChannelOpened: channelId=" + channelId + " channelInfo=" + channel.toString());
            if (this.sessionListener == null && this.sessionCallback != null)
                return acceptChannelST(channelId, channel, channel.getMode());
            return acceptChannel(channelId, channel, channel.getMode());
        }

        // Reads a length-prefixed stream frame from the channel's shared memory.
        @Override
        public int onStreamChannelMsgRecvResult(long channelId, int transId) {
            LogUtil.info("NearbyInterface", "onStreamChannelMsgRecvResult: channelId=" + channelId + " transId=" + transId);
            SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
            if (sessionImpl == null) {
                LogUtil.logError("NearbyInterface", "onStreamChannelMsgRecvResult: getSession fail, channelId=" + channelId);
                return -1;
            }
            if (!sessionImpl.isAlive()) {
                LogUtil.debug("NearbyInterface", "onStreamChannelMsgRecvResult: session not Alive" + sessionImpl.toString());
                return 0;
            }
            ByteBuffer byteBuffer = null;
            byte[] data = null;
            try {
                // Frame layout: a 4-byte length, big-endian by ByteBuffer default, then that many
                // bytes. Example: 00 00 00 03 followed by three bytes yields a 3-byte array.
                byteBuffer = SharedMemoryHelper.readBuffer(sessionImpl.getChannel().getSharedMemory());
                if (byteBuffer == null) {
                    LogUtil.logError("NearbyInterface", "shm buffer is null");
                    return -1;
                }
                data = new byte[byteBuffer.getInt()];
                byteBuffer.get(data);
            } catch (ErrnoException errnoException) {
                LogUtil.error("NearbyInterface", "stream receive RemoteException: " + this.sessionName + errnoException
                        .getMessage(), errnoException);
                return -1;
            }
            // Only stream, video and audio modes take shared-memory frames; other modes are
            // logged, and their frame is discarded.
            switch (sessionImpl.getMode()) {
                default:
                    LogUtil.logError("NearbyInterface", "onStreamChannelMsgRecvResult: getFlags invaild, channelId=" + channelId + " flag=" + sessionImpl
                            .getMode());
                    break;
                case 64:
                    sessionImpl.onStreamReceived(data);
                    break;
                case 32:
                    sessionImpl.onVideoReceived(data);
                    break;
                case 16:
                    sessionImpl.onAudioReceived(data);
                    break;
            }
            // SharedMemory.unmap exists from API 27; below that the mapping is not released here.
            if (Build.VERSION.SDK_INT >= 27)
                SharedMemory.unmap(byteBuffer);
            return 0;
        }

        @Override
        public void onLinkShutdown(final String peerDeviceId, final int routeType) {
            LogUtil.info("NearbyInterface", "onLinkShutdown: " + routeType);
            AppStateManager.getInstance().removeSessionsMatching(new AppStateManager.AppStateListener() {
                @Override
                public boolean matches(SessionImpl session) {
                    if (session == null)
                        return false;
                    if (session.isSuperTerminal())
                        return false;
                    if (!peerDeviceId.equals(session.getPeerDeviceId()))
                        return false;
                    if (routeType == 1) {
                        if (routeType == session.getRouteType())
                            return true;
                    } else if ((routeType == 4 || routeType == 3) && (session.getRouteType() == 4 || session.getRouteType() == 3)) {
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public int onTransferProgress(long channelId, long step, long total) {
            if (this.sessionCallback != null) {
                SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
                this.sessionCallback.onTransferProgress(sessionImpl, step, total);
            }
            return 0;
        }

        @Override
        public int onFileEvent(long channelId, int event, String uri, int local) {
            if (this.sessionCallback != null) {
                SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
                this.sessionCallback.onFileEvent(sessionImpl, event, uri, local);
            }
            return 0;
        }

        @Override
        public int onSessionsUpdated(long channelId, int event, List<String> list) {
            if (this.sessionCallback != null) {
                SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
                this.sessionCallback.onSessionsUpdated(sessionImpl, event, list);
            }
            return 0;
        }

        @Override
        public void onStatusChanged(long channelId, int status) {
            if (this.sessionCallback != null) {
                SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
                if (sessionImpl != null)
                    this.sessionCallback.onStatusChanged(sessionImpl, status);
            }
        }

        @Override
        public int openFileChannel(long channelId, FileChannel channel) {
            LogUtil.info("NearbyInterface", "file channel opened: " + channelId + ", listener: " + this.sessionListener);
            if (this.sessionListener == null)
                return acceptChannelST(channelId, channel, 4);
            return acceptChannel(channelId, channel, 4);
        }

        @Override
        public int openSheerChannel(long channelId, SheerChannel channel) {
            if (this.sessionListener == null)
                return acceptChannelST(channelId, channel, 2);
            return acceptChannel(channelId, channel, 2);
        }

        // Returns the receive root path, or "PRIVATE_DIR" for app-private locations.
        @Override
        public String getReceiveRootPath() {
            // Creates only the last directory level if it is missing, then opens group access to
            // it before answering. The mkdir result is logged but not acted on.
            File file = new File(this.sessionFilePath);
            if (!file.exists()) {
                boolean created = file.mkdir();
                LogUtil.logError("NearbyInterface", "root path mkdir result: " + created);
            }
            NearbyInterface.grantGroupAccess(this.application, this.sessionFilePath);
            if (NearbyInterface.isPrivatePath(this.application, this.sessionFilePath))
                return "PRIVATE_DIR";
            return this.sessionFilePath;
        }

        @Override
        public int onNstackxChannelQoeEvent(long channelId, String qoeEventData) {
            LogUtil.info("NearbyInterface", "onNstackxChannelQoeEvent: channelId=" + channelId);
            SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
            if (sessionImpl == null) {
                LogUtil.logError("NearbyInterface", "onNstackxChannelQoeEvent: getSession fail, channelId=" + channelId);
                return -1;
            }
            sessionImpl.onQoeEvent(qoeEventData);
            return 0;
        }

        @Override
        public int onMessageReceived(final long channelId, final byte[] data) {
            if (this.channelIdToRouteType.get(Long.valueOf(channelId)) != null && this.channelIdToRouteType.get(Long.valueOf(channelId)).intValue() == 8) {
                SessionImpl sessionImpl = AppStateManager.getInstance().getSessionByChannelId(channelId);
                if (sessionImpl == null) {
                    LogUtil.logError("NearbyInterface", "onMessageReceived: no session for channelId=" + channelId);
                    return -1;
                }
                return sessionImpl.onMessageReceived(data);
            }
            ensureHandlerThread();
            if (NearbyInterface.this.handler != null) {
                if (!NearbyInterface.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.debug("NearbyInterface", "onMessageReceived ret: " + AppStateManager.getInstance().dispatchSheerData(channelId, data));
                    }
                })) {
                    LogUtil.logError("NearbyInterface", "onMessageReceived: post runnable failed");
                    return -1;
                }
                return 0;
            }
            LogUtil.logError("NearbyInterface", "proxyMsghandler is null");
            return -1;
        }

        @Override
        public void onGroupOffline(final String groupId) {
            LogUtil.info("NearbyInterface", "onGroupOffline");
            AppStateManager.getInstance().removeSessionsMatching(new AppStateManager.AppStateListener() {
                @Override
                public boolean matches(SessionImpl session) {
                    if (session == null)
                        return false;
                    return groupId.equals(session.getGroupId());
                }
            });
        }

        @Override
        public int onChannelEvent(String command, String param) {
            LogUtil.info("NearbyInterface", "onChannelEvent :" + command);
            switch (command) {
                case "openChannelFailed":
                case "onNstackxChannelError":
                    LogUtil.info("NearbyInterface", "openChannelFailed!");
                    NearbyInterface.this.onOpenChannelEvent(param);
                    break;
                case "closeSTChannelForSave":
                    LogUtil.info("NearbyInterface", "closeSTChannelForSave!");
                    AppStateManager.getInstance().removeSessionsMatching(new AppStateManager.AppStateListener() {
                        @Override
                        public boolean matches(SessionImpl session) {
                            return session.isSuperTerminal();
                        }
                    });
                    break;
                default:
                    LogUtil.logError("NearbyInterface", "onChannelEvent: command parse fail, command=" + command);
                    break;
            }
            return 0;
        }
    }
}
