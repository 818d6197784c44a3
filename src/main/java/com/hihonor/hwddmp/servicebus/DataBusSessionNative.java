package com.hihonor.hwddmp.servicebus;

import app.channel.BaseListener;

/**
 * Native side of the data bus for direct (file descriptor) channels and their epoll listener. The
 * library that implements these belongs to the device's system; nothing in this program loads
 * it, so the calls work only where the system has loaded it.
 */
public class DataBusSessionNative {
    /**
     * Writes length bytes of data from offset to the channel's descriptor.
     *
     * @return the number of bytes written, negative on error
     */
    public static native long sendDataNative(int fd, byte[] data, int offset, long length, int flags);

    /**
     * Adds a descriptor to the listener's epoll set.
     *
     * @return 0 on success
     */
    public static native int addTriggerNative(long listenerHandle, int fd, int events);

    /**
     * Removes a descriptor from the listener's epoll set.
     *
     * @return 0 on success
     */
    public static native int delTriggerNative(long listenerHandle, int fd);

    /**
     * Creates the native epoll listener that calls back into the given listener.
     *
     * @return native handle, 0 on failure
     */
    public static native long createListenerNative(BaseListener listener, Object config, int flags);
}
