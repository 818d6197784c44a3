/*
 * Keeps one error code per thread: a failing call records it and a later call on the same thread
 * reads it. getErrCode returns 0 when nothing was set or after clear.
 */
package errcode;

import android.util.Log;

public class ErrCodeHolder {
    public static ThreadLocal<Integer> errCode = new ThreadLocal<Integer>();

    public static void clear() {
        if (errCode.get() != null) {
            errCode.remove();
        }
    }

    public static int getErrCode() {
        Integer value = errCode.get();
        if (value == null) {
            Log.i("SoftBusErrCode", "getErrCode: none error code obtained");
            return 0;
        }
        return value.intValue();
    }

    public static void setErrCode(int errorCode) {
        errCode.set(errorCode);
    }
}
