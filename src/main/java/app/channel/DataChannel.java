package app.channel;

import android.content.Context;
import android.os.SharedMemory;

import app.nearby.SessionImpl;

public interface DataChannel {

    void start(Context context);
    /**
     * Optional capabilities. An implementation that doesn't override them reports none: no shared
     * memory, -1 for every option, and never paused or ready.
     */
    default SharedMemory getSharedMemory() {
        return null;
    }

    int getState();
    int configure(boolean enable);
    default int getOption(int option) {
        return -1;
    }
    int getStatus();

    int write(byte[] data);

    int getErrorCode();

    int sendRequest(SessionImpl session, byte[] data);

    int getPriority();
    String getName();
    String getDescription();
    String getVersion();
    long getSessionId();

    String getGroupId();

    /**
     * True for a channel the bus reopened for an existing session, so the session is reset
     * rather than accepted again.
     */
    default boolean isSecure() {
        return false;
    }

    /**
     * Send mode the channel was opened with, 0 when the channel carries none and the session's
     * default applies.
     */
    default int getMode() {
        return 0;
    }

    boolean isEnabled();

    default boolean isPaused() {
        return false;
    }

    default boolean isReady() {
        return false;
    }
}
