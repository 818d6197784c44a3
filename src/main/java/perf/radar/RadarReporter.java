/*
 * Sends a one-line performance report through a hidden platform logging method found by
 * reflection, and does nothing on platforms that lack it. The method is looked up once when the
 * class loads. Each report is a tagged text line built from the given size and the current time.
 */
package perf.radar;

import app.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class RadarReporter {
    private static final String TAG = "PerformanceRadar";
    // Hidden android.util.Jlog.d(int, String), or null when the platform does not provide it
    public static final Method debugMethod =
            findMethodOrNull(loadClassOrNull("android.util.Jlog"), "d", int.class, String.class);

    /**
     * Returns at once when the lookup failed; reflection failures are logged by exception type
     * only, without the message.
     */
    public static void sendReport(int size) {
        if (debugMethod == null) {
            return;
        }
        String msg = buildReportText(size);
        try {
            debugMethod.invoke(null, 10041, msg);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "IllegalArgumentException");
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "IllegalAccessException");
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "InvocationTargetException");
        }
    }

    /**
     * For size 512 the text holds "#SK:<512>" and "#BFSZ:<512>", the other tags are fixed, and the
     * time is formatted as yyyy-MM-dd HH:mm:ss in the English locale.
     */
    public static String buildReportText(int size) {
        Date now = new Date(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        sb.append("#HTID:").append("<0x>");
        sb.append("#P:").append("<TORRINIA_PAD>");
        sb.append("#COTYP:").append("<0>");
        sb.append("#TDMP:").append("<1>");
        sb.append("#SK:").append("<").append(size).append(">");
        sb.append("#RTT:").append("<0>");
        sb.append("#BFSZ:").append("<").append(size).append(">");
        sb.append("#DNT:").append("<")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(now))
                .append(">");
        return sb.toString();
    }

    /**
     * Returns null when the class is not present.
     */
    public static Class<?> loadClassOrNull(String s) {
        Class<?> cls = null;
        try {
            cls = Class.forName(s);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "className not found");
        }
        return cls;
    }

    /**
     * Returns null for a null class, a null or empty name, or when getMethod finds no matching
     * public method, so a null from loadClassOrNull flows through to a null debugMethod.
     */
    public static Method findMethodOrNull(Class<?> cls, String s, Class<?>... args) {
        if (cls == null || s == null || "".equals(s)) {
            return null;
        }
        Method method = null;
        try {
            method = cls.getMethod(s, args);
        } catch (SecurityException e2) {
            Logger.error(TAG, "SecurityException");
        } catch (NoSuchMethodException e1) {
            Logger.error(TAG, "NoSuchMethodException");
        }
        return method;
    }
}
