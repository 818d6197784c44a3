package appcommon;

import android.content.Context;

public class PackageNameUtils {
    /**
     * package name
     *
     * @param context context
     * @param errorIfNotFound if true, the iconnect package name is returned directly
     * @return package name
     */
    public static String getPackageName(Context context, boolean errorIfNotFound) {
        String packageName = "com.hihonor.iconnect";
        // errorIfNotFound true or a null context returns the fixed package without logging.
        // Otherwise the own package is used unless the CloudLink check passes.
        if (!errorIfNotFound && context != null) {
            if (!CloudLinkPackageChecker.isCloudLinkValid(context)) {
                packageName = context.getPackageName();
            }
            DmLog.info("getPackage", "use package " + packageName);
        }
        return packageName;
    }
}
