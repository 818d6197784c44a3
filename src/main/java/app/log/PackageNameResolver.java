/*
 * Picks the package name to use: the nearby package when NearbyPackageChecker finds it whitelisted
 * with a valid version, otherwise SystemUtils.getPackageName(), and logs the choice.
 */
package app.log;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * 包名解析
 *
 */
public class PackageNameResolver {

    /**
     * 包名
     *
     * @description 包名解析
     * @param context context
     * @return 包名
     */
    public static String resolvePackageName(@NonNull Context context) {
        String packageName = NearbyPackageChecker.isNearbyValid(context)
                ? "com.hihonor.nearby" : SystemUtils.getPackageName();
        Log.i("getPackage", "use package " + packageName);
        return packageName;
    }

}
