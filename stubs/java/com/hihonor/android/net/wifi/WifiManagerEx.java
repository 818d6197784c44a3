/*
 * Stand-in for the maker's Wi-Fi extension (com.hihonor.android.net.wifi.WifiManagerEx): the host has
 * no Wi-Fi driver to tune, so the mode change always succeeds. Only the members the program calls.
 */
package com.hihonor.android.net.wifi;

import android.content.Context;

public final class WifiManagerEx {
    private WifiManagerEx() {
    }

    /** Returns 0 on success, as the caller logs and sends back. */
    public static int setWifiLowLatencyMode(Context context, boolean enable) {
        return 0;
    }
}
