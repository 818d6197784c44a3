/*
 * Lazily builds one shared EpollListener under the class lock and runs start(1, 8). A nonzero
 * result discards it and returns null, so the next getInstance call tries again.
 */
package app.channel;

import android.util.Log;

public class EpollListener extends BaseListener {
    public static volatile EpollListener instance = null;

    public static synchronized EpollListener getInstance() {
        if (instance == null) {
            instance = new EpollListener();
            if (instance.init() != 0) {
                Log.e("EpollListener", "getInstance init failed");
                instance = null;
            }
        }
        return instance;
    }

    public final int init() {
        synchronized (this) {
            return start(1, 8);
        }
    }
}
