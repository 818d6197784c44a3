/*
 * Static bridge to a native socket library. The class initializer tries once to load the library
 * and records the outcome in supported. Socket, transport and statistics calls are exposed as
 * native methods whose int or byte results are returned unchanged.
 */
package com.hihonor.torrinia.torrinia.media.receiver;

import app.log.Logger;

public class FtSocket {
    private static final String TAG = "TorriNia-M-FtSocket";
    public static boolean supported = false;

    static
    {
        try
        {
            // If loading throws UnsatisfiedLinkError, supported stays false, and calling any
            // native method here would then throw, so isSupported() is the check to make first.
            System.loadLibrary("jniFtSocketSink");
            supported = true;
        }
        catch (UnsatisfiedLinkError ex)
        {
            Logger.info(TAG, "load jniFtSocket error  " + ex.getMessage());
            supported = false;
        }
    }

    public static boolean isSupported()
    {
      Logger.info(TAG, "IS_SUPPORTVTP = " + supported);
      return supported;
    }

    public static native int ftSocket();

    public static native int bind(int socket, String pstrIP, int port);

    public static native int getLocalPort(int socket);

    public static native int listen(int socket, int queueLength);

    public static native int accept(int socket);

    public static native void setIpTos(int tos, int socket);

    public static native byte[] recv(int socket, int bufSize, int timeout);

    public static native int close(int socket);

    public static native int getRttFromFillp(int socket);

    public static native int getRecvLossRateFromFillp(int socket);

    public static native void stopVtpBlocked();

    public static native int startVtp();

    public static native void stopVtp();
}
