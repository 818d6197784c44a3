/*
 * Sends sync events to remote listeners registered over binder, and makes each delivery on a
 * worker thread instead of the caller's thread. sendEventUpdate packs the event type and long
 * array into a Bundle and posts it to a handler on that worker thread. The handler unpacks the
 * Bundle, and broadcastEventUpdate walks the RemoteCallbackList. Register, unregister, broadcast
 * and destroy all synchronize on the callback list, so a broadcast never overlaps a list change.
 * The worker thread starts in the constructor and is quit in destroy, which also clears queued
 * messages.
 */
package avsync;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import app.log.Logger;
import app.remotectrl.AvSyncCallback;

public class AvSyncCallbackManager {
    private static final String TAG = "TorriNia-M-AvCallback";

    /**
     * Message code for a pending event; handleMessage ignores any other what value.
     */
    private static final int SEND_EVENT = 0;

    /**
     * Bundle key that sendEventUpdate writes and CallbackHandler reads back, so both sides must
     * use this same constant.
     */
    private static final String KEY_EVENT_TYPE = "KEY_EVENT_TYPE";

    private static final String KEY_LONG_ARRAY = "KEY_LONG_ARRAY";

    public final RemoteCallbackList<AvSyncCallback> callbacks = new RemoteCallbackList<>();

    public final HandlerThread workerThread = new HandlerThread("MsdpAvSyncCallbackManager");

    public final CallbackHandler handler;

    public AvSyncCallbackManager() {
        // The thread must be started before getLooper is called, because an unstarted
        // HandlerThread has no looper to give the handler.
        workerThread.start();
        handler = new CallbackHandler(workerThread.getLooper());
    }

    /**
     * Static hop used by the inner handler; it runs on the worker thread, not on the thread that
     * called sendEventUpdate.
     */
    public static void dispatchEventUpdate(AvSyncCallbackManager object, int eventType, long[] longArray) {
        object.broadcastEventUpdate(eventType, longArray);
    }

    /**
     * add callback
     */
    public void registerCallback(AvSyncCallback callbackNew) {
        // Locking the list keeps registration from interleaving with a broadcast that is in
        // progress.
        synchronized (callbacks) {
            callbacks.register(callbackNew);
            Logger.info(TAG, "addNewCallback : " + callbackNew);
        }
    }

    public void destroy() {
        Logger.info(TAG, "destroy");
        synchronized (callbacks) {
            // kill unregisters every callback and makes later register calls fail, so the manager
            // cannot be reused after destroy.
            callbacks.kill();
        }
        HandlerThread msgThread = workerThread;
        if (msgThread != null) {
            boolean msgThreadRes = msgThread.quit();
            Logger.info(TAG, "msgThread quit returns : " + msgThreadRes);
        } else {
            Logger.error(TAG, "msgThread is null");
        }
        if (null != handler) {
            // Passing null clears every queued message and runnable, so events that were posted
            // but not yet delivered are dropped.
            handler.removeCallbacksAndMessages(null);
        } else {
            Logger.error(TAG, "ERROR : destroy in, but CallbackHandler is null");
        }
    }

    /**
     * call this when the state of av sync is changed
     * 
     * @param eventType cmd type of the av sync buffer
     * @param buffers buffers of the av sync which has been changed
     */
    public void sendEventUpdate(int eventType, long[] buffers) {
        // A null array is rejected here on the caller's thread; an empty array is still sent.
        if (buffers == null) {
            Logger.error(TAG, "ERROR : onEventUpdate with null buffers");
            return;
        }

        Bundle data = new Bundle();
        data.putInt(KEY_EVENT_TYPE, eventType);
        data.putLongArray(KEY_LONG_ARRAY, buffers);

        // obtainMessage targets the worker handler, so sendToTarget queues the event for the
        // worker thread and returns at once.
        Message msg = handler.obtainMessage();
        msg.what = SEND_EVENT;
        msg.setData(data);
        msg.sendToTarget();
    }

    public final void broadcastEventUpdate(int eventType, long[] buffers) {
        // beginBroadcast and finishBroadcast must be paired and must not nest; holding the list
        // lock keeps two broadcasts from overlapping.
        synchronized (callbacks) {
            int size = callbacks.beginBroadcast();
            if (size <= 0) {
                return;
            }
            Logger.info(TAG, "onEventUpdateCallback, CallbackListNum is " + size);
            for (int i = 0; i < size; i++) {
                // A RemoteException from one listener, for example one whose process has died, is
                // logged and the loop goes on to the rest.
                try {
                    AvSyncCallback broadcastItem = callbacks.getBroadcastItem(i);
                    broadcastItem.onAvSync(eventType, buffers);
                } catch (RemoteException e) {
                    Logger.error(TAG, "ERROR : RemoteCallbackList RemoteException : " + e.getMessage());
                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * remove callback
     */
    public void unregisterCallback(AvSyncCallback callbackDelete) {
        synchronized (callbacks) {
            callbacks.unregister(callbackDelete);
            Logger.info(TAG, "removeScanCallback : " + callbackDelete);
        }
    }

    public class CallbackHandler extends Handler {
        public CallbackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Both keys must be present; if either is missing, the event is logged and dropped
            // instead of sent with a default value.
            if (msg.what == SEND_EVENT) {
                try {
                    Bundle bundle = msg.getData();
                    if (bundle == null) {
                        Logger.info(TAG, "msg.getData() return null bundle");
                        return;
                    }

                    int eventType;
                    long[] longArray;
                    if (bundle.containsKey(KEY_EVENT_TYPE)) {
                        eventType = bundle.getInt(KEY_EVENT_TYPE);
                    } else {
                        Logger.error(TAG, "SEND_EVENT in, but unable to get KEY_EVENT_TYPE");
                        return;
                    }
                    if (bundle.containsKey(KEY_LONG_ARRAY)) {
                        longArray = bundle.getLongArray(KEY_LONG_ARRAY);
                    } else {
                        Logger.error(TAG, "SEND_EVENT in, but unable to get getLongArray");
                        return;
                    }
                    dispatchEventUpdate(AvSyncCallbackManager.this, eventType, longArray);
                } catch (IndexOutOfBoundsException e) {
                    Logger.error(TAG, "ERROR : IndexOutOfBoundsException " + e.toString());
                }
            }
        }
    }
}
