/*
 * Stand-in for the maker's power manager (com.hihonor.android.systemmanager.power
 * .HwDeviceIdleController): keeps the power-save allow list in memory. Only the members the program
 * calls.
 */
package com.hihonor.android.systemmanager.power;

import android.os.RemoteException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HwDeviceIdleController {
    private static final Set<String> WHITELIST = ConcurrentHashMap.newKeySet();

    private HwDeviceIdleController() {
    }

    public static void addPowerSaveWhitelistApp(String packageName) throws RemoteException {
        WHITELIST.add(packageName);
    }

    public static void removePowerSaveWhitelistApp(String packageName) throws RemoteException {
        WHITELIST.remove(packageName);
    }
}
