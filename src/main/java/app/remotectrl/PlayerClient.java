/*
 * Keeps one shared client for a bound remote player service and forwards key and motion input to
 * it. The framework drives the ServiceConnection and the death recipient. These update mService
 * and mState under mLock and report each change to the EventListener in callback. The send methods
 * read mService without the lock and return false when no service is bound. When the binder dies
 * while a listener is set, mRegistered is set so that the next onServiceConnected registers the
 * listener with the new service before reporting the bind.
 */
package app.remotectrl;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The type Player client.
 */
public class PlayerClient {
    /**
     * Monitor held by all three framework callbacks, so their state changes and listener
     * notifications do not interleave with each other.
     */
    public final Object mLock = new Object();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; null means there is no
     * service to send input to.
     */
    public PlayerSink mService;

    /**
     * Set to 2 on connect and back to 0 on disconnect or binder death.
     */
    public int mState = 0;

    public EventListener callback;

    /**
     * When true, onServiceConnected registers callback with the newly bound service.
     */
    public boolean mRegistered = false;

    public int mConnectionState = 2;


    /**
     * Linked to the service binder in onServiceConnected; on death it resets mState and reports
     * event 3200 to the listener.
     */
    public IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.i("PlayerClient", "binder died");
            synchronized (mLock) {
                mState = 0;
                if (null != callback) {
                    // A newly bound service has no record of the listener, so this flag makes the
                    // next connect register it again.
                    mRegistered = true;
                    try {
                        callback.onEvent(3200, "binder died");
                    } catch (RemoteException e) {
                        Log.e("PlayerClient", "RemoteException : " + e.toString());
                    }
                }
            }
        }
    };

    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("PlayerClient", "service connected.");
            synchronized (mLock) {
                mState = 2;
                // The service is stored before linkToDeath, so it is already usable even if
                // linking fails below.
                mService = PlayerSink.PlayerSinkStub.asInterface(service);
                // register deathrecipient
                try {
                    // linkToDeath throws RemoteException if the binder is already dead; that
                    // failure is only logged and the connect carries on.
                    service.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    Log.e("PlayerClient", "linkToDeath register error.");
                }
                if (null != callback) {
                    // A false result or a RemoteException is only logged, and the bind is still
                    // reported below.
                    if (mRegistered) {
                        try {
                            if (!mService.registerEventListener(callback)) {
                                Log.e("PlayerClient", "register callback failed.");
                            }
                        } catch (RemoteException e) {
                            Log.e("PlayerClient", "Remote Exception " + e.toString());
                        }
                    }
                    try {
                        // Event 4001 is sent on every connect that has a listener, whether or not
                        // registration ran.
                        callback.onEvent(4001, "bounded");
                    } catch (RemoteException e) {
                        Log.e("PlayerClient", "RemoteException " + e.toString());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("PlayerClient", "service disconnected.");
            synchronized (mLock) {
                // Once this is null, later sends return false at once instead of calling the old
                // service.
                mService = null;
                mState = 0;
                if (null != callback) {
                    try {
                        callback.onEvent(4002, "bound");
                    } catch (RemoteException e) {
                        Log.e("PlayerClient", "RemoteException " + e.toString());
                    }
                }
            }
        }
    };

    public PlayerClient() {
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static PlayerClient getInstance() {
        // SingletonHolder is initialised on the first call, so INSTANCE is created lazily and only
        // once under the JVM class-init lock.
        return SingletonHolder.getInstance();
    }

    /**
     * Send key event boolean.
     *
     * @param event the event
     * @return the boolean
     */
    public boolean sendKeyEvent(KeyEvent event) {
        // mService is read once, so the null check and the call use the same reference even if a
        // callback clears the field in between.
        PlayerSink service = mService;
        if (service != null && event != null) {
            try {
                return service.sendKeyEvent(event);
            } catch (RemoteException e) {
                Log.e("PlayerClient", "send key event remote exception.");
            }
        }
        // Reached on a null service, a null event, or after a RemoteException, so each of these
        // returns false.
        Log.e("PlayerClient", "send key event error.");
        return false;
    }

    /**
     * Send motion event boolean.
     *
     * @param event the event
     * @return the boolean
     */
    public boolean sendMotionEvent(MotionEvent event) {
        PlayerSink service = mService;
        if (service != null) {
            try {
                return service.dispatchMotionEvent(event);
            } catch (RemoteException e) {
                Log.e("PlayerClient", "send motion event remote exception.");
            }
        }
        // Reached when no service is bound or the call threw; the event itself is not checked in
        // this method.
        Log.e("PlayerClient", "send motion event error.");
        return false;
    }

    public static class SingletonHolder {
        public static final PlayerClient INSTANCE = new PlayerClient();

        public static PlayerClient getInstance() {
            return INSTANCE;
        }
    }
}
