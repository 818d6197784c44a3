/*
 * Decides whether the installed nearby package can be used. It first matches the package's signing
 * hash against a bundled whitelist asset, then checks its four-part version name. isNearbyValid
 * drives the chain: getVersionName runs isWhitelisted and only then reads the version name, which
 * getProductId and getBuildNumber split through parseVersionPart. Failures become false, null or
 * -1 instead of exceptions.
 */
package app.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查nearby的版本
 *
 */
public class NearbyPackageChecker {
    /**
     * 校验nearby的包名 versionName
     * 错误返回-1
     *
     * @param versionName 版本号名称
     * @return productId
     */
    public static int getProductId(@NonNull String versionName) {
        // Index 2 is the third dot-separated field; for "1.2.100.1234" this gives 100.
        return parseVersionPart(versionName, 0x2);
    }

    /**
     * 核验nearby的buildNumber
     * 错误返回-1
     *
     * @param versionName 版本号名称
     * @return buildNumber
     */
    public static int getBuildNumber(@NonNull String versionName) {
        // Index 3 is the last field; for "1.2.100.1234" this gives 1234.
        return parseVersionPart(versionName, 0x3);
    }

    /**
     * 根据给的context,用PackageManager获取nearby的字段,是否合法
     *
     * @param context context
     * @return 版本号or null
     */
    public static String getVersionName(@NonNull Context context) {
        // The version is read only after the signing check passes, so a package that fails that
        // check yields null just like a missing one.
        if (!isWhitelisted(context)) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            String iconnectPackageName = "com.hihonor.nearby";
            PackageInfo packageInfo = packageManager.getPackageInfo(iconnectPackageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The name needs exactly four dot-separated parts, so "1.2.100" or "1.2.100.1234.5" give -1.
     * An index outside 0 to 3 also gives -1, as does a non-numeric field such as index 2 of
     * "1.2.x.4".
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
     * 检查nearby的包版本和buildNumber
     *
     * @param context context
     * @return 是否合法
     */
    public static boolean isNearbyValid(@NonNull Context context) {
        String versionName = getVersionName(context);
        if (versionName == null) {
            return false;
        } else {
            return (getProductId(versionName) == 100
                    && getBuildNumber(versionName) >= 1000);
        }
    }

    /**
     * 判断nearby资源文件中的包名和签名是否与资源匹配
     *
     * @param context 上下文信息，null时从SystemUtils中获取
     * @return 白名单列表中的nearby包名和签名是否合法
     */
    public static boolean isWhitelisted(@NonNull Context context) {
        // A null argument falls back to the shared application context; if that is null too, the
        // check fails.
        if (context == null) {
            context = SystemUtils.getAppContext();
            if (context == null) {
                return false;
            }
        }
        boolean matched = false;
        try (InputStream stream = context.getAssets().open("com_hihonor_nearby_whitelist.json")) {
            PackageManager packageManager = context.getPackageManager();
            // This throws NameNotFoundException when the nearby package is absent, which ends the
            // check with false before the asset is parsed.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.hihonor.nearby", 0);
            int size = stream.available();
            byte[] buffer = new byte[size];
            int len = 0;
            int n;
            // The buffer is sized from available() and filled in a loop, because one read may
            // return fewer bytes. An empty asset leaves len at 0 and fails below.
            while (len < size && (n = stream.read(buffer, len, size - len)) > 0) {
                len += n;
            }
            if (len <= 0) {
                return false;
            }
            String json = new String(buffer, 0, len, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(json);
            JSONArray jsonArray = obj.getJSONArray("whitelist");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                if (jsonObject != null) {
                    String sign = jsonObject.optString("signature", "");
                    String packageName = jsonObject.optString("packageName", "");
                    // An entry matches only when its packageName is the fixed marker string and
                    // its signature equals the installed package's hash, compared without case.
                    // The first match ends the loop.
                    if (packageName.equals("honor_system_signal")
                            && sign.equalsIgnoreCase(SystemUtils.getSignatureHash(context, "com.hihonor.nearby"))) {
                        matched = true;
                        break;
                    }
                }
            }
        } catch (IOException | PackageManager.NameNotFoundException | JSONException e) {
            return false;
        }
        return matched;
    }
}
