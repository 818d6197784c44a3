/*
 * Hands a SessionImpl from one thread to another. waitForSession blocks on a ConditionVariable
 * until deliverSession opens it or timeoutMs passes, then returns whatever session is set. A
 * timeout therefore returns null if nothing has been delivered yet.
 */
package app.nearby;

import android.os.ConditionVariable;

public class SessionWaiter {
    public long channelId;
    public SessionImpl session;
    public ConditionVariable ready;
    public int state;
    public int timeoutMs;

    public SessionWaiter(long channelId) {
        this.state = 0;
        this.channelId = channelId;
        this.session = null;
        // Default wait of 20000 milliseconds.
        this.timeoutMs = 20000;
        this.ready = new ConditionVariable(false);
    }

    public SessionWaiter(long channelId, int timeoutMs) {
        this.state = 0;
        this.channelId = channelId;
        this.session = null;
        this.timeoutMs = timeoutMs;
        this.ready = new ConditionVariable(false);
    }

    public int getState() {
        return this.state;
    }

    public SessionImpl waitForSession() {
        // An opened ConditionVariable stays open, so once a session is delivered every later wait
        // returns at once.
        this.ready.block(this.timeoutMs);
        return this.session;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void deliverSession(SessionImpl sessionImpl) {
        // The session is assigned before open, so a waiter released by open returns it rather than
        // null.
        this.session = sessionImpl;
        this.ready.open();
    }
}
