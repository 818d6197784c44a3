/*
 * Stand-in for the maker's power manager (com.hihonor.android.systemmanager.power
 * .HwDeviceIdleController): the host has no power-save mode to keep an app out of, so adding to and
 * removing from the allow list are accepted and change nothing. Only the members the program calls.
 */
package com.hihonor.android.systemmanager.power;

import android.os.RemoteException;

public final class HwDeviceIdleController {
    private HwDeviceIdleController() {
    }

    public static void addPowerSaveWhitelistApp(String packageName) throws RemoteException {
    }

    public static void removePowerSaveWhitelistApp(String packageName) throws RemoteException {
    }
}
