/*
 * Reports the calling process's UID and whether the Android user owning that UID is currently
 * unlocked.
 */
package appcommon;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

public class UserUtils {
    /**
     * 获取当前进程用户id
     *
     * @return the user id
     */
    public static int getUid() {
        return Process.myUid();
    }

    /**
     * 判断当前用户是否解锁
     *
     * @param context context
     * @return the status for user unlocked
     */
    public static boolean isUserUnlocked(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        if (userManager == null) {
            // Without the UserManager service, the user is treated as locked.
            DmLog.warn("UserUtils", "UserManager service is null, cannot get status for user. return false");
            return false;
        }
        // The process UID is mapped to its user handle, so the answer concerns the user this
        // process runs as.
        return userManager.isUserUnlocked(UserHandle.getUserHandleForUid(getUid()));
    }

}
