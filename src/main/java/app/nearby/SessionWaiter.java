package app.nearby;

import android.os.ConditionVariable;

/**
 * One-shot handoff: deliverSession opens the condition, and waitForSession blocks up to timeoutMs
 * (20000 by default), returning null on timeout.
 */
public class SessionWaiter {
    public long createdAt;
    public SessionImpl session;
    public ConditionVariable ready;
    public int state;
    public int timeoutMs;

    public SessionWaiter(long createdAt) {
        this.state = 0;
        this.createdAt = createdAt;
        this.session = null;
        this.timeoutMs = 20000;
        this.ready = new ConditionVariable(false);
    }

    public SessionWaiter(long createdAt, int timeoutMs) {
        this.state = 0;
        this.createdAt = createdAt;
        this.session = null;
        this.timeoutMs = timeoutMs;
        this.ready = new ConditionVariable(false);
    }

    public int getState() {
        return this.state;
    }

    public SessionImpl waitForSession() {
        // The condition is never closed again, so every later wait returns at once with the same
        // session.
        this.ready.block(this.timeoutMs);
        return this.session;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void deliverSession(SessionImpl sessionImpl) {
        this.session = sessionImpl;
        this.ready.open();
    }
}
