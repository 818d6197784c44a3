/*
 * Stand-in for the maker's system log (com.hihonor.android.app.HiLog), written to android.util.Log.
 * Only the members the program calls.
 */
package com.hihonor.android.app;

import android.util.Log;

public final class HiLog {
    private HiLog() {
    }

    private static String format(String fmt, Object... args) {
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }

    public static int d(int domain, String tag, boolean isFmtPrivate, String fmt, Object... args) {
        return Log.d(tag, format(fmt, args));
    }

    public static int i(int domain, String tag, boolean isFmtPrivate, String fmt, Object... args) {
        return Log.i(tag, format(fmt, args));
    }

    public static int w(int domain, String tag, boolean isFmtPrivate, String fmt, Object... args) {
        return Log.w(tag, format(fmt, args));
    }

    public static int e(int domain, String tag, boolean isFmtPrivate, String fmt, Object... args) {
        return Log.e(tag, format(fmt, args));
    }
}
