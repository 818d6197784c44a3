/*
 * Stand-in for the maker's system-property reader (com.hihonor.android.os.SystemPropertiesEx), over
 * Android's own system properties. Only the members the program calls.
 */
package com.hihonor.android.os;

import android.os.SystemProperties;

public final class SystemPropertiesEx {
    private SystemPropertiesEx() {
    }

    public static String get(String key) {
        return SystemProperties.get(key);
    }
}
