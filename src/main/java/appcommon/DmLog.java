package appcommon;

import android.util.Log;

import com.hihonor.android.app.HiLog;

/**
 * Messages are written as "traceId:msg"; a null traceId prints as "null".
 */
public class DmLog {
    /**
     * define full tag
     */
    public static final String TAG = android.os.Process.myUid() > 10000 ? "DMLog-OUT" : "DMLog";

    /**
     * print debug msg
     *
     * @param traceId traceId
     * @param msg  msg
     */
    public static void debug(String traceId, String msg) {
        String info = new StringBuilder().append(traceId).append(":").append(msg).toString();
        // System UIDs (up to 10000) go to the system logger with a fixed domain, others to
        // android.util.Log. TAG agrees, using "DMLog" for the same UIDs.
        if (SystemUidUtils.isSystemUid()) {
            HiLog.d(218119422, TAG, false, info, new Object[] {});
        } else {
            Log.d(TAG, info);
        }
    }

    /**
     * print info msg
     *
     * @param traceId traceId
     * @param msg  msg
     */
    public static void info(String traceId, String msg) {
        String info = new StringBuilder().append(traceId).append(":").append(msg).toString();
        if (SystemUidUtils.isSystemUid()) {
            HiLog.i(218119422, TAG, false, info, new Object[] {});
        } else {
            Log.i(TAG, info);
        }
    }

    /**
     * print warn msg
     *
     * @param traceId traceId
     * @param msg  msg
     */
    public static void warn(String traceId, String msg) {
        String info = new StringBuilder().append(traceId).append(":").append(msg).toString();
        if (SystemUidUtils.isSystemUid()) {
            HiLog.w(218119422, TAG, false, info, new Object[] {});
        } else {
            Log.w(TAG, info);
        }
    }

    /**
     * print error msg
     *
     * @param traceId traceId
     * @param msg  msg
     */
    public static void error(String traceId, String msg) {
        String info = new StringBuilder().append(traceId).append(":").append(msg).toString();
        if (SystemUidUtils.isSystemUid()) {
            HiLog.e(218119422, TAG, false, info, new Object[] {});
        } else {
            Log.e(TAG, info);
        }
    }
}
