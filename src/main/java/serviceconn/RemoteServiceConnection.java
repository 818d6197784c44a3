/*
 * Binds to a service found by action and package, passes account, environment and country values
 * as intent extras, and relays the service's binder to one listener. open stores the listener,
 * resolves the service to an explicit component and calls bindService. The framework then calls
 * serviceConnection, which updates binder and notifies the listener. close unbinds and drops both
 * binder and listener. The lock keeps the callbacks' updates from interleaving with open and
 * close.
 */
package serviceconn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.text.TextUtils;

import appcommon.DmLog;
import appcommon.PackageNameUtils;

/**
 * remote ServiceConnection.
 *
 */
public class RemoteServiceConnection {
    public final Object lock = new Object();

    public final Context context;

    public final String action;

    public final String packageName;

    public final int envFlag;

    public final String countryCode;

    /**
     * Non-null only between onServiceConnected and a disconnect or close; it also makes
     * onServiceDisconnected act only once.
     */
    public IBinder binder;

    public ConnectionListener listener;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder svcBinder) {
            DmLog.info("RemoteServiceConnection", "service connected");
            synchronized (lock) {
                binder = svcBinder;
                // Called while holding lock, so the listener must not wait on another thread that
                // needs lock.
                if (listener != null) {
                    listener.onConnected(binder);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                // After a close or an earlier disconnect this is null, so onDisconnected fires
                // only after a connect.
                if (binder != null) {
                    binder = null;
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                    DmLog.error("RemoteServiceConnection", "Connection to data service is disconnected unexpectedly.");
                }
            }
        }
    };

    /**
     * constructor.
     *
     * @param context context
     * @param packageName packageName
     * @param action action
     * @param envFlag envFlag
     * @param countryCode countryCode
     */
    public RemoteServiceConnection(Context context, String packageName, String action, int envFlag, String countryCode) {
        this.context = context;
        this.action = action;
        this.packageName = packageName;
        this.envFlag = envFlag;
        this.countryCode = countryCode;
        binder = null;
    }

    /**
     * open.
     *
     * @param listener listener
     * @param accountInfo accountInfo
     * @return true if success
     */
    public boolean open(ConnectionListener listener, String accountInfo) {
        if (context == null) {
            DmLog.error("RemoteServiceConnection", "open, context is null.");
            return false;
        }

        // The listener is stored before binding, so a fast connect callback already sees it.
        synchronized (lock) {
            this.listener = listener;
        }

        Intent intent = createServiceIntent(packageName, action);
        if (intent == null) {
            DmLog.error("RemoteServiceConnection", "Failed to find the target service.");
            return false;
        }

        DmLog.info("RemoteServiceConnection", "begin to bind service:" + intent.getComponent().toString());

        int flags = Context.BIND_AUTO_CREATE;
        try {
            // Null or empty account info is left out of the intent instead of being sent as an
            // empty extra.
            if (!TextUtils.isEmpty(accountInfo)) {
                intent.putExtra("accountInfo", accountInfo);
            }
            intent.putExtra("envFlag", this.envFlag);
            intent.putExtra("countryCode", countryCode);
            // True only means the bind request was accepted; the binder arrives later through
            // serviceConnection.
            if (context.bindService(intent, serviceConnection, flags)) {
                return true;
            }
            DmLog.error("RemoteServiceConnection", "Failed to bind to the target service.");
        } catch (RuntimeException e) {
            // bindService can throw, for example SecurityException when a permission is missing;
            // that case returns false like a refused bind.
            DmLog.error("RemoteServiceConnection", "Failed to bind service, error: " + e.getMessage());
        }
        return false;
    }

    /**
     * close.
     */
    public void close() {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            // Unbinding a connection that is not bound throws IllegalArgumentException; tolerating
            // it lets close run more than once.
            DmLog.info("RemoteServiceConnection", "unbind service catch an exception");
        }

        // Cleared without calling onDisconnected, so a deliberate close sends the listener no
        // callback.
        synchronized (lock) {
            binder = null;
            listener = null;
        }
    }

    /**
     * Returns an explicit intent for the resolved service, or null when there is no package
     * manager or no matching service. MATCH_ALL turns off any filtering the platform would
     * otherwise apply to the query results.
     */
    public final Intent createServiceIntent(String packageName, String targetAction) {
        String packageNameTmp = packageName;
        if (TextUtils.equals("outDevice", "inDevice")
            && (null == packageNameTmp || packageNameTmp.isEmpty())) {
            packageNameTmp = PackageNameUtils.getPackageName(context, false);
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        Intent intent = new Intent(targetAction);
        // carry packageName
        intent.setPackage(packageNameTmp);
        int flags = PackageManager.MATCH_ALL;
        ResolveInfo info = packageManager.resolveService(intent, flags);
        if (info == null) {
            return null;
        }
        // Uses the resolved service's own package and class, so the intent names one component
        // even when packageName was null.
        ComponentName componentName = new ComponentName(info.serviceInfo.packageName,
            info.serviceInfo.name);
        intent.setComponent(componentName);
        return intent;
    }

    /**
     * ConnectionListener.
     */
    public interface ConnectionListener {
        /**
         * onConnected.
         *
         * @param svcBinder svcBinder
         */
        void onConnected(IBinder svcBinder);

        /**
         * onDisconnected.
         */
        void onDisconnected();
    }
}
