/*
 * Keeps one shared ProcessEntry for the current session plus two flags, and decides whether each
 * kind of event may go to BigDataReporter. Every method reads and writes this state inside LOCK. A
 * session starts with createEntry or resetEntry(true), which make the entry active. reportSuccess
 * or reportFailed then send the end-to-end result once, guarded by allProcessReported.
 * Connect-fail and link-break reports queue a message whose handling later calls
 * resetEntry(false), dropping the entry.
 */
package zenravik.report;

import com.hihonor.torrinia.report.ApDfxConstants;

import app.log.Logger;

/**
 * APDFX report util
 *
 */
public class ProcessReportUtil {
    private static final String TAG = "ZenraVik-ProcessReportUtil-sink";

    /**
     * Guards entry, entryActive and allProcessReported together, so a check and the report it
     * allows are not split by another thread.
     */
    public static final Object LOCK = new Object();

    /**
     * Null until created and again after resetEntry(false); the same object is handed to the
     * reporter thread, which reads it after the lock is released.
     */
    public static ProcessEntry entry;

    /**
     * Only an active entry may report success, failure, connect-fail or link-break; init-service
     * reports ignore this flag.
     */
    public static boolean entryActive = false;

    /**
     * Set once an end-to-end result is queued, so success or failure is reported at most once per
     * cycle; only resetEntry(true) clears it.
     */
    public static boolean allProcessReported = false;

    /**
     * the entry to be active outer process
     */
    public static void createEntry() {
        Logger.debug(TAG, "createApDfxEntry.");
        synchronized (LOCK) {
            // Replaces any existing entry and all its timestamps, but leaves allProcessReported as
            // it is.
            entry = new ProcessEntry();
            // The init-service start is stamped here, so computeInitServiceTime measures from
            // entry creation.
            entry.setInitServiceStartTime(System.currentTimeMillis());
            entry.setE2eStep(ApDfxConstants.E2eStep.INIT.getValue());
            entryActive = true;
        }
    }

    /**
     * get entry
     *
     * @return ProcessEntry apDfxEntry
     */
    public static ProcessEntry getEntry() {
        synchronized (LOCK) {
            // Creates an entry on demand but does not mark it active, so reports that need
            // entryActive stay refused until createEntry or resetEntry(true).
            if (entry == null) {
                Logger.debug(TAG, "getDfxEntry new ProcessEntry...");
                entry = new ProcessEntry();
            }
            return entry;
        }
    }

    /**
     * clear or create entry
     *
     * @param exist entry is exist
     */
    public static void resetEntry(boolean exist) {
        synchronized (LOCK) {
            String tailMsg = null;
            // true keeps an existing entry, or makes one, and starts a fresh report cycle; false
            // drops the entry, so getEntry would next hand out a new one.
            if (exist) {
                if (entry == null) {
                    entry = new ProcessEntry();
                }
                allProcessReported = false;
                tailMsg = "ApDfxEntry exist.";
            } else {
                entry = null;
                tailMsg = "clear ApDfxEntry.";
            }
            Logger.debug(TAG, tailMsg);
            // entryActive mirrors the argument in both branches.
            entryActive = exist;
        }
    }

    /**
     * report if connect fail
     */
    public static void reportConnectFail() {
        Logger.debug(TAG, "reportConnectFail.");
        synchronized (LOCK) {
            // Each call site sends the end-to-end fail result right after this; once it is sent, a
            // second setup failure (a repeated release) queued before the handler clears the entry
            // is not reported again.
            if (entry != null && entryActive && !allProcessReported) {
                BigDataReporter.getInstance().reportConnectFail(entry);
            } else {
                Logger.warn(TAG, "need to reportConnectFail: " + entryActive
                        + ", entry is null: " + (entry == null));
            }
        }
    }

    /**
     * report if link break
     */
    public static void reportLinkBreak() {
        Logger.debug(TAG, "reportLinkBreak.");
        synchronized (LOCK) {
            // This path does not check allProcessReported. It clears entryActive at once, so a
            // second link break queued before the handler runs is refused.
            if (entry != null && entryActive) {
                BigDataReporter.getInstance().reportLinkBreak(entry);
                entryActive = false;
            } else {
                Logger.warn(TAG, "need to reportLinkBreak: " + entryActive
                        + ", entry is null: " + (entry == null));
            }
        }
    }

    /**
     * report if e2e connection failed
     *
     * @param failType   e2eFailType
     * @param failReason e2eFailReason
     */
    public static void reportFailed(ApDfxConstants.E2eFailType failType, String failReason) {
        Logger.debug(TAG, "reportFailed.");
        synchronized (LOCK) {
            if (entry != null && entryActive && !allProcessReported) {
                // The end time is stamped before queueing; computeE2eTime on the reporter thread
                // measures from e2eStartTime to here, giving 0 if either is unset.
                entry.setE2eEndTime(System.currentTimeMillis());
                entry.setE2eResult(ApDfxConstants.E2eResult.FAIL.getValue());
                entry.setE2eStep(ApDfxConstants.E2eStep.END.getValue());
                entry.setE2eFailType(failType.getValue());
                entry.setE2eFailReason(failReason);
                BigDataReporter.getInstance().reportE2EEnd(entry);
                // Setting the flag under the same lock keeps a later reportSuccess, reportFailed
                // or reportConnectFail from sending again.
                allProcessReported = true;
            } else {
                Logger.error(TAG, "need to reportFailed: " + entryActive
                        + ", entry is null: " + (entry == null)
                        + ", isAllProcessReported: " + allProcessReported);
            }
        }
    }

    /**
     * report e2e connected
     */
    public static void reportSuccess() {
        Logger.debug(TAG, "reportSuccess.");
        synchronized (LOCK) {
            // Same guards as reportFailed; whichever of the two runs first sends, and the other
            // only logs.
            if (entry != null && entryActive && !allProcessReported) {
                entry.setE2eEndTime(System.currentTimeMillis());
                entry.setE2eResult(ApDfxConstants.E2eResult.SUCCESS.getValue());
                entry.setE2eStep(ApDfxConstants.E2eStep.END.getValue());
                BigDataReporter.getInstance().reportE2EEnd(entry);
                allProcessReported = true;
            } else {
                Logger.error(TAG, "reportSuccess failed: " + entryActive
                        + ", entry is null: " + (entry == null)
                        + ", isAllProcessReported: " + allProcessReported);
            }
        }
    }

    /**
     * report init service
     */
    public static void reportInitService() {
        Logger.debug(TAG, "reportInitService.");
        synchronized (LOCK) {
            // Only requires an entry to exist, so it may report an inactive entry or one created
            // by getEntry.
            if (entry != null) {
                BigDataReporter.getInstance().reportInitService(entry);
            } else {
                Logger.error(TAG, "reportInitService failed, entry is null: " + (entry == null));
            }
        }
    }
}
