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

    int pushData(byte[] data);
    int sendBytes(byte[] data, int id, int len, int type);

    int getErrorCode();

    int sendRequest(SessionImpl session, byte[] data);

    int getPriority();
    String getName();
    String getDescription();
    String getVersion();
    long getSessionId();

    String getGroupId();

    boolean isSecure();

    boolean isEnabled();

    default boolean isPaused() {
        return false;
    }

    default boolean isReady() {
        return false;
    }
}
