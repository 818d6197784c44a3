package callback;

/**
 * Remote-control connection events: disconnect, connect success and failure, and data errors.
 */
public interface PlaybackCallback {
    void onDisconnected();

    void onConnectedSuccess();

    void onConnectedFail();

    void onDataError();
}
