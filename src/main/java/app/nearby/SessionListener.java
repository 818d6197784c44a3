/*
 * Older session callbacks; SessionImpl uses them as a fallback for bytes and messages, and on
 * close.
 */
package app.nearby;

public interface SessionListener {
    int onSessionOpened(Session session);

    void onSessionClosed(Session session);

    void onBytesReceived(Session session, byte[] data);

    void onMessageReceived(Session session, byte[] data);
}
