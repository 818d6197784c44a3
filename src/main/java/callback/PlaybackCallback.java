package callback;

/**
 * Lifecycle notifications for playback, in the order prepare, finish, reset and release.
 */
public interface PlaybackCallback {
    void onPrepare();

    void onFinish();

    void onReset();

    void onRelease();
}
