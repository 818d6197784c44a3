/*
 * Holds process-wide state, the application context and a background flag, behind one lock. It
 * also computes SHA-256 signing hashes of installed packages as lowercase hex: getSignatureHash
 * takes the first signature's bytes, digest hashes them and toHexString encodes the result.
 */
package app.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 系统工具类
 *
 */
public class SystemUtils {
    public static Context appContext = null;

/**
 * getAppContext and isForeground read appContext and isInBackground while holding this lock.
 */
public static final Object lock = new Object();

public static boolean isInBackground = false;

/**
 * app context
 *
 * @return context
 */
public static Context getAppContext() {
    synchronized (lock) {
        return appContext;
    }
}

/**
 * package name
 *
 * @return package name
 */
public static String getPackageName() {
    Context context = getAppContext();
    // The app's own package name is returned only while it is in the background and a context
    // exists. In the foreground, or with no context, the fixed nearby package name is used.
    return (!isForeground() && context != null)
            ? context.getApplicationContext().getPackageName()
            : "com.hihonor.nearby";
}

/**
 * 检查App是否在前台
 *
 * @return boolean
 */
public static boolean isForeground() {
    synchronized (lock) {
        return !isInBackground;
    }
}

public static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

/**
 * 获取签名hash值
 *
 * @param context context
 * @param packageName package name to check
 * @return hash value
 */
public static String getSignatureHash(Context context, String packageName) {
    // Bad input, a missing package or a package with no signatures all give an empty string.
    if (context == null || TextUtils.isEmpty(packageName)) {
        Log.e("SystemUtils", "getPackageSignature invalid input");
        return "";
    }
    PackageManager packageManager = context.getPackageManager();
    Signature[] signatures = null;
    try {
        PackageInfo packageInfo = packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNATURES);
        if (packageInfo == null) {
            Log.e("SystemUtils", "getPackageSignature package info");
            return "";
        }
        signatures = packageInfo.signatures;
        if (signatures == null || signatures.length == 0) {
            Log.e("SystemUtils", "null sign info");
            return "";
        }
        // Only the first signer is hashed; SHA-256 yields 32 bytes, so the result is 64 hex
        // characters. If the algorithm is unavailable, digest returns an empty array and
        // toHexString then returns null.
        byte[] digest = digest(signatures[0].toByteArray(), "SHA-256");
        return toHexString(digest);
    } catch (PackageManager.NameNotFoundException e) {
        Log.e("SystemUtils", "failed to get packageInfo:" + e.getMessage());
        return "";
    }
}

/**
 * 计算byte[]摘要
 *
 * @param input input data
 * @param algorithm digest algorithm
 * @return digest result
 */
public static byte[] digest(byte[] input, String algorithm) {
    try {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        messageDigest.update(input, 0, input.length);
        return messageDigest.digest();
    } catch (NoSuchAlgorithmException e) {
        Log.e("SystemUtils", "no algo supported");
        return new byte[]{};
    }
}

/**
 * 把字节数组转换成16进制的字符串
 *
 * @param buffer buffer数组
 * @return 转换后的字符串
 */
public static String toHexString(byte[] buffer) {
    if (buffer == null || buffer.length == 0) {
        Log.e("SystemUtils", "byteArrayToHexString input invalid");
        return null;
    }
    char[] hexChars = new char[buffer.length * 2];
    for (int j = 0; j < buffer.length; j++) {
        // Masking with 0xff maps a negative byte into 0 to 255. For example, byte -85 becomes 171,
        // whose high nibble 10 gives 'a' and low nibble 11 gives 'b'.
        int v = buffer[j] & 0xff;
        hexChars[j * 2] = HEX_CHARS[v >>> 4];
        hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0f];
    }
    return new String(hexChars);
}
}
