/*
 * Callbacks through which PingTool reports reachability and latency results.
 */
package app.tools;

public interface PingCallback {
    void onHostUnreachable();

    void onNetworkUnreachable();

    void onNetworkGood();

    void onNetUnreachable();

    void onNetworkBad();
}
