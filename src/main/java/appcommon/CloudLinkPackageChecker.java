/*
 * Decides whether the installed iconnect package can be used. It matches the SHA-256 hex of the
 * package's first signer against a bundled whitelist asset, then checks its four-part version
 * name. isCloudLinkValid calls getVersionName, which runs isWhitelisted before reading the
 * version; getMajorVersion and getMinorVersion then pull fields 2 and 3 through parseVersionPart.
 * getSignatureHash, digest and toHexString serve the whitelist check. Failures become false, null,
 * -1 or an empty string rather than exceptions.
 */
package appcommon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudLinkPackageChecker {
    public static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lowercase hex digits, high nibble first: 0xAB gives "ab" and 0x0F
     * gives "0f". Null or empty input gives null.
     */
    public static String toHexString(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return null;
        }
        char[] hexChars = new char[buffer.length * 2];
        for (int j = 0; j < buffer.length; j++) {
            int v = buffer[j] & 0xff;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0f];
        }
        return new String(hexChars);
    }

    /**
     * 获取签名hash值
     *
     * @param context context
     * @param packageName package name to check
     * @return hash value
     */
    public static String getSignatureHash(Context context, String packageName) {
        // A null context, an empty name, a missing package or a package with no signatures all
        // give an empty string.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        Signature[] signatures = null;

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                return "";
            }
            signatures = packageInfo.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only the first signer is hashed; the 32-byte SHA-256 digest becomes 64 hex
            // characters.
            byte[] digest = digest(signatures[0].toByteArray(), "SHA-256");
            return toHexString(digest);
        } catch (PackageManager.NameNotFoundException e) {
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
        // An unknown algorithm name yields an empty array, which toHexString turns into null.
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(input, 0, input.length);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            return new byte[]{};
        }
    }

    /**
     * 校验iconnect的包名 versionName
     * 错误返回-1
     *
     * @param versionName 版本号名称
     * @return 主版本号
     */
    public static int getMajorVersion(@NonNull String versionName) {
        // Field index 2: "1.2.100.1234" gives 100.
        return parseVersionPart(versionName, 0x2);
    }
    /**
     * 核验iconnect的buildNumber
     * 错误返回-1
     *
     * @param versionName 版本号名称
     * @return 次版本号
     */
    public static int getMinorVersion(@NonNull String versionName) {
        // Field index 3: "1.2.100.1234" gives 1234.
        return parseVersionPart(versionName, 0x3);
    }

    /**
     * 根据给的context,用PackageManager获取iconnect的字段,是否合法
     *
     * @param context context
     * @return 版本号or null
     */
    public static String getVersionName(@NonNull Context context) {
        // Only a package that passes the signing check has its version read; otherwise the result
        // is null, as if the package were not installed.
        if (!isWhitelisted(context)) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            String iconnectPackageName = "com.hihonor.iconnect";
            PackageInfo packageInfo = packageManager.getPackageInfo(iconnectPackageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The name must have exactly four dot-separated parts and the index must be 0 to 3. "1.2.100",
     * index 2 of "1.2.x.4", or any index of 4 all give -1.
     */
    public static int parseVersionPart(@NonNull String versionName, int which) {
        if (which < 0 || which > 3) {
            return -1;
        }
        String[] parts = versionName.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[which]);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 检查iconnect的包版本和buildNumber
     *
     * @param context context
     * @return 是否合法
     */
    public static boolean isCloudLinkValid(@NonNull Context context) {
        String versionName = getVersionName(context);
        if (versionName == null) {
            return false;
        } else {
            return (getMajorVersion(versionName) == 100
                    && getMinorVersion(versionName) >= 1000);
        }
    }

    /**
     * 判断iconnect资源文件中的包名和签名是否与资源匹配
     *
     * @param context 上下文信息
     * @return 白名单列表中的iconnect包名和签名是否合法
     */
    public static boolean isWhitelisted(@NonNull Context context) {
        // The context is used directly with no fallback, so callers must supply one.
        boolean matched = false;
        try (InputStream stream = context.getAssets().open("com_hihonor_cloudlink_whitelist.json")) {
            PackageManager packageManager = context.getPackageManager();
            // This throws NameNotFoundException if iconnect is not installed, ending the check
            // with false before the asset is parsed.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.hihonor.iconnect", 0);
            int size = stream.available();
            byte[] buffer = new byte[size];
            int len = 0;
            int n;
            // Reading continues until the available() size is filled, since one read may return
            // fewer bytes. An empty asset leaves len at 0 and returns false.
            while (len < size && (n = stream.read(buffer, len, size - len)) > 0) {
                len += n;
            }
            if (len <= 0) {
                return false;
            }
            JSONObject obj = new JSONObject(new String(buffer, 0, len, StandardCharsets.UTF_8));
            JSONArray jsonArray = obj.getJSONArray("whitelist");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                if (jsonObject != null) {
                    String packageName = jsonObject.optString("packageName", "");
                    // An entry matches when its packageName is the fixed marker string and its
                    // signature equals the computed hash, ignoring case. The first match stops the
                    // scan.
                    if (packageName.equals("honor_system_signal")
                            && jsonObject.optString("signature", "")
                                .equalsIgnoreCase(getSignatureHash(context, "com.hihonor.iconnect"))) {
                        matched = true;
                        break;
                    }
                }
            }
        } catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
            return false;
        }
        return matched;
    }
}
