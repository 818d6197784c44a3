package app.channel;

import android.content.Context;
import android.os.SharedMemory;

import app.nearby.SessionImpl;

public interface DataChannel {

    void setContext(Context context);
    /**
     * Optional capabilities. An implementation that doesn't override them reports none: no shared
     * memory, -1 for a lease time, and never for a super terminal or the server side.
     */
    default SharedMemory getSharedMemory() {
        return null;
    }

    int getRouteType();
    int close(boolean isLocal);
    default int setLeaseTime(int minutes) {
        return -1;
    }
    int enable();

    int sendBytes(byte[] data);

    int disable();

    int onDataAvailable(SessionImpl session, byte[] data);

    int getChannelType();
    String getPeerBusName();
    String getMyBusName();
    String getPeerDeviceId();
    long getChannelHandle();

    String getGroupId();

    /**
     * True for a channel the bus reopened for an existing session, so the session is reset
     * rather than accepted again.
     */
    default boolean isReconnect() {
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

    default boolean isForSuperTerminal() {
        return false;
    }

    default boolean isServerSide() {
        return false;
    }
}
