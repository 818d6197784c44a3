package appcommon;

import android.os.Process;

public class SystemUidUtils {
    /**
     * Process UID not above 10000 are considered system tasks
     *
     * @return isSystemUid
     */
    public static boolean isSystemUid() {
        // UID 10000 itself counts as system, matching how DmLog picks its TAG.
        return Process.myUid() <= Process.FIRST_APPLICATION_UID;
    }
}
