/*
 * Events NetSession reports: errors, closing, connection, incoming frames, bound port.
 */
package app.rtsp.net;

public interface SessionCallback {
    void onError(String errorMsg);
    void onClosed();
    void onConnected();
    void onData(byte[] data);
    void onPort(int port);
}
