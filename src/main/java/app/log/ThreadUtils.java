package app.log;

import android.os.Looper;

/**
 * 线程工具类
 *
 */
public class ThreadUtils {
    /**
     * 判断当前线程是否为主线程
     *
     * @return boolean
     */
    public static boolean isMainThread() {
        // myLooper() is null on a thread without a looper, which makes this false.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * 字符串掩码
     *
     * @param value 待掩码的字符串
     * @return String
     */
    @Deprecated
    public static String maskString(String value) {
        return StringMasker.mask(value);
    }
}
