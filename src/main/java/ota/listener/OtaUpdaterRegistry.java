/*
 * Holds a name-keyed map of updater objects that callers fill directly; clear() logs and empties
 * it.
 */
package ota.listener;

import java.util.HashMap;
import java.util.Map;

import appcommon.DmLog;

/**
 * OtaUpdaterRegistry
 *
 */
public class OtaUpdaterRegistry {
    public final Map<String, Object> updaters = new HashMap<>();

    /**
     * clear otaUpdaters
     *
     */
    public void clear() {
        DmLog.info("OTAUpdaterFactory", "clearOtaUpdaters");
        updaters.clear();
    }
}
