package app.log;

import android.util.Log;

/**
 * 打印日志工具类
 * 控制日志流水
 *
 */
public class LogUtil {
    /**
     * DEBUG开关
     */
    public static boolean DEBUG = true;

    /**
     * A null array gives ""; null elements are appended as "null", so ("a", null) gives "anull".
     */
    public static String concat(String... args) {
        if (args == null) {
            return "";
        }
        StringBuilder ret = new StringBuilder();
        for (String arg : args) {
            ret.append(arg);
        }
        return ret.toString();
    }

    /**
     * DEBUG日志
     *
     * @param tag logTag
     * @param msg 日志信息（字符串数组）
     */
    public static void debug(String tag, String... msg) {
        // With DEBUG true every level logs. Otherwise the level check uses the fixed "LogUtil"
        // tag, not the caller's tag.
        if (DEBUG || Log.isLoggable("LogUtil", Log.DEBUG)) {
            Log.d(tag, concat(msg));
        }
    }

    /**
     * ERROR日志
     *
     * @param tag logTag 日志主题
     * @param msg 日志信息
     * @param tr  Throwable异常信息
     */
    public static void error(String tag, String msg, Throwable tr) {
        // This error variant is gated on the VERBOSE level, while logError is gated on ERROR.
        if (DEBUG || Log.isLoggable("LogUtil", Log.VERBOSE)) {
            Log.e(tag, concat(msg), tr);
        }
    }

    /**
     * ERROR日志
     *
     * @param tag logTag 日志主题
     * @param msg 日志信息（字符串数组）
     */
    public static void logError(String tag, String... msg) {
        if (DEBUG || Log.isLoggable("LogUtil", Log.ERROR)) {
            Log.e(tag, concat(msg));
        }
    }

    /**
     * INFO日志
     *
     * @param tag logTag 日志主题
     * @param msg 日志信息（字符串数组）
     */
    public static void info(String tag, String... msg) {
        infoWithFlag(true, tag,  msg);
    }

    /**
     * INFO日志
     *
     * @param forClient 是否面向客户日志流水
     * @param tag       logTag 日志主题
     * @param msg       日志信息（字符串数组）
     */
    public static void infoWithFlag(boolean forClient, String tag, String... msg) {
        if (DEBUG || Log.isLoggable("LogUtil", Log.INFO)) {
            Log.i(tag, concat(msg));
        }
    }

    /**
     * VERBOSE日志
     *
     * @param tag logTag 日志主题
     * @param msg 日志信息（字符串数组）
     */
    public static void verbose(String tag, String... msg) {
        if (DEBUG || Log.isLoggable("LogUtil", Log.VERBOSE)) {
            Log.v(tag, concat(msg));
        }
    }

    /**
     * WARN日志
     *
     * @param tag logTag 日志主题
     * @param msg 日志信息（字符串数组）
     */
    public static void warn(String tag, String... msg) {
        if (DEBUG || Log.isLoggable("LogUtil", Log.WARN)) {
            Log.w(tag, concat(msg));
        }
    }

    /**
     * ERROR日志
     *
     * @param tag logTag 日志主题
     * @param msg 日志信息
     */
    public static void error(String tag, String msg) {
        logError(tag, msg);
    }

    // Short forms of debug, logError, info, verbose and warn, the names some callers use.
    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void e(String tag, String msg) {
        logError(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void v(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

}
