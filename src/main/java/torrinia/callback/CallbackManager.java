/*
 * Delivers events to remote listeners on a dedicated background thread. sendEvent packs the
 * arguments into a Bundle and posts it to the handler. handleMessage unpacks them on that thread
 * and calls broadcastEvent, which loops over every registered listener. Registration, broadcasting
 * and destroy all synchronize on the callback list so they do not overlap, and destroy kills the
 * list and stops the thread.
 */
package torrinia.callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import app.remotectrl.EventListener;

import app.log.Logger;

public class CallbackManager {
    private static final String TAG = "TorriNia-CallbackManager";

    /**
     * The only message code; handleMessage ignores any other what value.
     */
    private static final int SEND_EVENT = 0;

    private static final String KEY_PID = "PID";

    private static final String KEY_EVENTID = "EVENT_ID";

    private static final String KEY_TYPE = "TYPE";

    private static final String KEY_EXT_INFO = "EXT_INFO";

    /**
     * RemoteCallbackList tracks listeners across processes and drops those whose process dies.
     */
    public final RemoteCallbackList<EventListener> callbacks = new RemoteCallbackList<>();

    public final HandlerThread handlerThread;

    public final EventHandler handler;

    /**
     * Runs on handlerThread's looper, so every broadcast happens off the caller's thread and in
     * the order the events were sent.
     */
    public class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "msg id: " + msg.what);
            switch (msg.what) {
                case SEND_EVENT: {
                    Bundle bundle = msg.getData();
                    if (bundle == null) {
                        Logger.info(TAG, "msg.getData() return null bundle");
                        return;
                    }

                    // Each of the four keys must be present or the event is dropped with a log;
                    // sendEvent writes all four, null strings included, so its messages pass these
                    // checks.
                    if (!bundle.containsKey(KEY_PID)) {
                        Logger.error(TAG, "SEND_EVENT in, but unable to get pid");
                        return;
                    }
                    int pid = bundle.getInt(KEY_PID);

                    if (!bundle.containsKey(KEY_EVENTID)) {
                        Logger.error(TAG, "SEND_EVENT in, but unable to get EVENT_ID");
                        return;
                    }
                    int eventId = bundle.getInt(KEY_EVENTID);

                    if (!bundle.containsKey(KEY_TYPE)) {
                        Logger.error(TAG, "SEND_EVENT in, but unable to get KEY_TYPE");
                        return;
                    }
                    String type = bundle.getString(KEY_TYPE);

                    if (!bundle.containsKey(KEY_EXT_INFO)) {
                        Logger.error(TAG, "SEND_EVENT in, but unable to get KEY_EXT_INFO");
                        return;
                    }
                    String strExtInfo = bundle.getString(KEY_EXT_INFO);

                    Logger.info(TAG, "onEventUpdate eventId=" + eventId + ", type=" + type
                            + ", extInfo " + strExtInfo);

                    broadcastEvent(pid, eventId, type, strExtInfo);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The thread is started before its looper is requested, since getLooper returns a looper only
     * for a started thread.
     */
    public CallbackManager() {
        this.handlerThread = new HandlerThread("CallbackHandler");
        this.handlerThread.start();
        this.handler = new EventHandler(handlerThread.getLooper());
    }

    /**
     * Returns as soon as the message is queued; delivery happens later on the handler thread.
     */
    public void sendEvent(int pid, int eventId, String type, String extInfo) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_PID, pid);
        bundle.putInt(KEY_EVENTID, eventId);
        bundle.putString(KEY_TYPE, type);
        bundle.putString(KEY_EXT_INFO, extInfo);

        Message msg = handler.obtainMessage();
        msg.what = SEND_EVENT;
        msg.setData(bundle);
        msg.sendToTarget();

        Logger.info(TAG, "onEventUpdate eventId = " + eventId + ", type =" + type
                + ", pid " + pid + ", extInfo " + extInfo);
    }

    /**
     * Holding the callbacks lock keeps register, unregister and destroy from running during the
     * loop over the n listeners captured by beginBroadcast.
     */
    public final void broadcastEvent(int pid, int eventId, String type, String extInfo) {
        synchronized (callbacks) {
            Logger.info(TAG, "onEventUpdate eventId=" + eventId + ", type=" + type + ", extInfo " + extInfo);
            int n = callbacks.beginBroadcast();
            Logger.info(TAG, "RemoteCallbackList N: " + n);
            if (n <= 0) {
                return;
            }

            for (int i = 0; i < n; ++i) {
                try {
                    // An empty or null extInfo selects onEvent(eventId, type); any other text, for
                    // example "x", selects onEventDetail with it.
                    if (!TextUtils.isEmpty(extInfo)) {
                        callbacks.getBroadcastItem(i).onEventDetail(eventId, type, extInfo);
                    } else {
                        callbacks.getBroadcastItem(i).onEvent(eventId, type);
                    }
                } catch (RemoteException e) {
                    Logger.error(TAG, "RemoteCallbackList RemoteException: " + e.getMessage());
                }
            }

            callbacks.finishBroadcast();
        }
    }

    public void registerCallback(EventListener callback) {
        synchronized (callbacks) {
            callbacks.register(callback);
            Logger.info(TAG, "addNewCallback. " + callback);
        }
    }

    public void unregisterCallback(EventListener callback) {
        synchronized (callbacks) {
            callbacks.unregister(callback);
            Logger.info(TAG, "removeScanCallback. " + callback);
        }
    }

    /**
     * kill unregisters every listener; quit stops the looper, and removeCallbacksAndMessages(null)
     * clears anything still queued on the handler.
     */
    public void destroy() {
        boolean msgThreadQuitRet;
        Logger.info(TAG, "destroy in");
        synchronized (callbacks) {
            callbacks.kill();
        }
        if (handlerThread != null) {
            msgThreadQuitRet = handlerThread.quit();
            Logger.info(TAG, "msgThread quit returns : " + msgThreadQuitRet);
        } else {
            Logger.error(TAG, "msgThread is null");
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        } else {
            Logger.error(TAG, "ERROR : destroy in, but CallbackHandler is null");
        }
    }
}
