/*
 * Hands a byte array to a thread that waits on the ready condition.
 */
package app.channel;

import android.os.ConditionVariable;

public class SyncResult {
    public byte[] data;
    public ConditionVariable ready;
    /**
     * ready must be assigned before this call. data is stored before open, so a thread woken by
     * open finds it already set.
     */
    public void setData(byte[] data) {
        this.data = data;
        ready.open();
    }
}
