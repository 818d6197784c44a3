package app.magiclink;

public interface SessionCallback {
    void onSessionEvent();
}
