/*
 * Stand-in for the maker's fold-screen manager (com.hihonor.android.fsm.HwFoldScreenManagerEx): the
 * host this stand-in runs on has no folding screen. Only the members the program calls.
 */
package com.hihonor.android.fsm;

public final class HwFoldScreenManagerEx {
    private HwFoldScreenManagerEx() {
    }

    public static boolean isFoldable() {
        return false;
    }
}
