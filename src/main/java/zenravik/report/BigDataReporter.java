/*
 * Turns process-tracking entries into telemetry events and reports them off the caller's thread.
 * Each public report method wraps the given ProcessEntry in a Message whose what code picks the
 * event. It posts that message to a ReportHandler on the single shared ReporterThread, so reports
 * are handled one at a time in the order sent. The handler builds a JSONObject from the entry,
 * logs it and passes it to HiViewEx. Connect-fail and link-break use fixed event ids, while the
 * end-to-end and init-service events use eventIdBase plus the what code. init must run before any
 * report call, because it sets the handler and context those paths read.
 */
package zenravik.report;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.log.Logger;

import com.hihonor.android.app.HiEventEx;
import com.hihonor.android.app.HiViewEx;
import com.hihonor.torrinia.report.ApDfxConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * big data reporter manager
 *
 */
public class BigDataReporter {
    private static final String TAG = "ZenraVik-ProcessBigDataReporter-sink";
    /**
     * Returned by every JSON builder when JSONException is thrown, so a failed build yields null
     * rather than a partly filled object.
     */
    public static final JSONObject emptyJson = null;
    /**
     * Added to msg.what for codes 12 and 13; for example 991970000 + 12 gives event id 991970012
     * for the end-to-end report.
     */
    public static int eventIdBase = 991970000;

    public Handler handler;
    public Context context;

    public BigDataReporter() {
    }

    public static int getEventIdBase() {
        return eventIdBase;
    }

    /**
     * Static accessor used by ReportHandler, which is a static nested class and holds no reference
     * to an outer instance.
     */
    public static Context getContext(BigDataReporter bigDataReporter) {
        return bigDataReporter.context;
    }

    public static JSONObject getEmptyJson() {
        return emptyJson;
    }

    /**
     * Returns the one instance created lazily by InstanceHolder.
     */
    public static BigDataReporter getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * instance holder
     *
     */
    public static class InstanceHolder {
        /**
         * Created when InstanceHolder is first initialised, which the JVM does once on the first
         * getInstance call, so no explicit locking is needed.
         */
        public static final BigDataReporter instance = new BigDataReporter();
    }

    /**
     * init reporter
     *
     * @param context Context
     */
    public synchronized void init(Context context) {
        // Must run before any report method, since handler stays null until this line and context
        // is read by the 12 and 13 cases; calling init again replaces the handler but reuses the
        // same reporter looper.
        this.context = context;
        // getReporterLooper starts the shared thread on first use and waits until its Looper
        // exists.
        this.handler = new ReportHandler(ReporterThread.getReporterLooper());
    }

    /**
     * Queues what = -1. The entry is passed by reference, so the handler reads its fields when the
     * message is processed, not as they are at this call.
     */
    public void reportConnectFail(ProcessEntry entry) {
        Logger.debug(TAG, "reportConnectFail in.");
        Message msg = handler.obtainMessage(-1, entry);
        handler.sendMessage(msg);
    }

    /**
     * Queues what = -2, the link-break event; once it is handled, the shared entry in
     * ProcessReportUtil is cleared.
     */
    public void reportLinkBreak(ProcessEntry entry) {
        Logger.debug(TAG, "reportLinkBreak in.");
        Message msg = handler.obtainMessage(-2, entry);
        handler.sendMessage(msg);
    }

    /**
     * Queues what = 12, handled with the full process JSON and event id eventIdBase + 12.
     */
    public void reportE2EEnd(ProcessEntry entry) {
        Logger.debug(TAG, "reportE2EEnd in.");
        Message msg = handler.obtainMessage(12, entry);
        handler.sendMessage(msg);
    }

    /**
     * Queues what = 13, reported as eventIdBase + 13 with the init-service JSON.
     */
    public void reportInitService(ProcessEntry entry) {
        Logger.debug(TAG, "reportInitService in.");
        Message msg = handler.obtainMessage(13, entry);
        handler.sendMessage(msg);
    }

    /**
     * handler
     *
     */
    public static final class ReportHandler extends Handler {
        public ReportHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the reporter thread. Codes -1 and -2 use fixed event ids and HiViewEx.byJson,
         * while 12 and 13 derive the id from eventIdBase and pass the context with the JSON text
         * to byContent; any other code is only logged.
         */
        @Override
        public void handleMessage(Message msg) {
            // A null message is logged and dropped, so neither an event nor an entry reset
            // happens.
            if (msg == null) {
                Logger.error(TAG, "message is null");
                return;
            }
            int eventId = 0;
            JSONObject json = null;
            switch (msg.what) {
                case -1: {
                    eventId = 950005009;
                    json = buildConnectFailJson(msg);
                    Logger.debug(TAG, "torrinia-report event " + eventId + ": " + json);
                    HiEventEx event = HiViewEx.byJson(eventId, json);
                    HiViewEx.report(event);
                    break;
                }
                case -2: {
                    eventId = 950005010;
                    json = buildLinkBreakJson(msg);
                    Logger.debug(TAG, "torrinia-report event " + eventId + ": " + json);
                    HiEventEx event = HiViewEx.byJson(eventId, json);
                    HiViewEx.report(event);
                    break;
                }
                case 12: {
                    eventId = BigDataReporter.getEventIdBase() + msg.what;
                    json = buildProcessJson(msg);
                    Logger.debug(TAG, "torrinia-report event " + eventId + ": " + json);
                    // Unlike the -1 and -2 cases, the JSON goes in as a string together with the
                    // context set by init.
                    HiEventEx builder = HiViewEx.byContent(eventId,
                            BigDataReporter.getContext(BigDataReporter.getInstance()), json.toString());
                    HiViewEx.report(builder);
                    break;
                }
                case 13: {
                    eventId = BigDataReporter.getEventIdBase() + msg.what;
                    json = buildInitServiceJson(msg);
                    Logger.debug(TAG, "torrinia-report event " + eventId + ": " + json);
                    HiEventEx builder = HiViewEx.byContent(eventId,
                            BigDataReporter.getContext(BigDataReporter.getInstance()), json.toString());
                    HiViewEx.report(builder);
                    break;
                }
                default:
                    Logger.error(TAG, "get report obj null");
            }

            // After a connect-fail or link-break event, the shared entry is dropped and marked
            // inactive, so later success or fail reports are refused until a new entry is created.
            if (msg.what == -1 || msg.what == -2) {
                ProcessReportUtil.resetEntry(false);
            }
        }

        /**
         * Each compute call also stores its duration back into the entry. A duration is 0 when
         * either timestamp is 0, when start is after end, or when asSetupSubCode is not the
         * setup-success code. Most values are written as strings, so a null String field becomes
         * the text null, while device types and setup codes stay numbers. If msg.obj is not a
         * ProcessEntry, an empty object is returned.
         */
        public final JSONObject buildProcessJson(Message msg) {
            JSONObject jsonObj = new JSONObject();
            if (msg.obj instanceof ProcessEntry) {
                ProcessEntry entry = (ProcessEntry) msg.obj;
                try {
                    jsonObj.put("businessType", entry.getBusinessType() + "");
                    jsonObj.put("localType", entry.getLocalType() + "");
                    jsonObj.put("initServiceTime", entry.computeInitServiceTime() + "");
                    jsonObj.put("e2eFailType", entry.getE2eFailType() + "");
                    jsonObj.put("e2eFailReason", entry.getE2eFailReason() + "");
                    jsonObj.put("e2eStep", entry.getE2eStep() + "");
                    jsonObj.put("E2EResult", entry.getE2eResult() + "");
                    jsonObj.put("initConnTime", entry.computeInitConnTime() + "");
                    // RTSPConnectTime and the first-frame collect and send fields below are always
                    // the fixed string 0.
                    jsonObj.put("RTSPConnectTime", "0");
                    jsonObj.put("RTSPNegoTime", entry.computeRtspNegoTime() + "");
                    jsonObj.put("createMediacodecTime", entry.computeCreateMediacodecTime() + "");
                    jsonObj.put("createDisplayTime", entry.computeCreateDisplayTime() + "");
                    jsonObj.put("e2eStartTime", entry.getE2eStartTime() + "");
                    jsonObj.put("connectTime", entry.computeConnectTime() + "");
                    jsonObj.put("pauseTime", entry.computePauseTime() + "");
                    jsonObj.put("playTime", entry.computePlayTime() + "");
                    jsonObj.put("rendingTime", entry.computeRendingTime() + "");
                    jsonObj.put("e2eTime", entry.computeE2eTime() + "");
                    jsonObj.put("sinkDevType", entry.getLocalDevType());
                    jsonObj.put("sourceDevType", entry.getRemoteDevType());
                    jsonObj.put("asSetupCode", entry.getAsSetupCode());
                    jsonObj.put("asSetupSubCode", entry.getAsSetupSubCode());
                    // newProcess is 1 when a session name is set and 0 when it is null or empty;
                    // wnSessionName below is the name or an empty string.
                    jsonObj.put("newProcess", TextUtils.isEmpty(entry.getSessionName()) ? 0 : 1);
                    jsonObj.put("channelSetupTime", entry.computeChannelSetupTime() + "");
                    jsonObj.put("mediaConnectTime", entry.computeMediaConnectTime() + "");
                    jsonObj.put("rCtrlConnectTime", entry.computeRCtrlConnectTime() + "");
                    jsonObj.put("1stFrameCollectEncodeTime", "0");
                    jsonObj.put("1stFrameSendTime", "0");
                    jsonObj.put("1stFrameWaitTime", entry.computeFirstFrameWaitTime() + "");
                    jsonObj.put("1stFrameReceiveTime", entry.computeFirstFrameReceiveTime() + "");
                    jsonObj.put("1stFrameDecodeTime", entry.computeFirstFrameDecodeTime() + "");
                    jsonObj.put("1stFrameRenderTime", entry.computeFirstFrameRenderTime() + "");
                    jsonObj.put("wnSessionName", !TextUtils.isEmpty(entry.getSessionName())
                            ? entry.getSessionName() : "");
                } catch (JSONException e) {
                    Logger.error(TAG, "create getAllProcessObject json obj fail: " + e.getMessage());
                    // Discards the partly filled object and returns null.
                    return BigDataReporter.getEmptyJson();
                }
            }
            return jsonObj;
        }

        /**
         * Carries only the device types, setup codes, a fixed reportSide of 2 and the session
         * name, which is empty when null or empty.
         */
        public final JSONObject buildConnectFailJson(Message msg) {
            JSONObject jsonObj = new JSONObject();
            if (msg.obj instanceof ProcessEntry) {
                ProcessEntry entry = (ProcessEntry) msg.obj;
                try {
                    jsonObj.put("sourceDevType", entry.getRemoteDevType());
                    jsonObj.put("sinkDevType", entry.getLocalDevType());
                    jsonObj.put("asSetupCode", entry.getAsSetupCode());
                    jsonObj.put("asSetupSubCode", entry.getAsSetupSubCode());
                    jsonObj.put("reportSide", 2);
                    jsonObj.put("sessionName", TextUtils.isEmpty(entry.getSessionName())
                            ? "" : "" + entry.getSessionName());
                } catch (JSONException e) {
                    Logger.error(TAG, "create getConnectFailed json obj fail: " + e.getMessage());
                    return BigDataReporter.getEmptyJson();
                }
            }
            return jsonObj;
        }

        /**
         * Same shape as the connect-fail JSON, but carries the link-fail codes in place of the
         * setup codes.
         */
        public final JSONObject buildLinkBreakJson(Message msg) {
            JSONObject jsonObj = new JSONObject();
            if (msg.obj instanceof ProcessEntry) {
                ProcessEntry entry = (ProcessEntry) msg.obj;
                try {
                    jsonObj.put("sourceDevType", entry.getRemoteDevType());
                    jsonObj.put("sinkDevType", entry.getLocalDevType());
                    jsonObj.put("linkFailCode", entry.getLinkFailCode());
                    jsonObj.put("linkFailSubCode", entry.getLinkFailSubCode());
                    jsonObj.put("reportSide", 2);
                    jsonObj.put("sessionName", TextUtils.isEmpty(entry.getSessionName())
                            ? "" : "" + entry.getSessionName());
                } catch (JSONException e) {
                    Logger.error(TAG, "create getLinkBreak json obj fail: " + e.getMessage());
                    return BigDataReporter.getEmptyJson();
                }
            }
            return jsonObj;
        }

        /**
         * localType here is always the sink value, whatever the entry's own localType holds;
         * initServiceTime is 0 unless both init-service timestamps are set and the setup sub code
         * is the success code.
         */
        public final JSONObject buildInitServiceJson(Message msg) {
            JSONObject jsonObj = new JSONObject();
            if (msg.obj instanceof ProcessEntry) {
                ProcessEntry entry = (ProcessEntry) msg.obj;
                try {
                    jsonObj.put("localDevType", entry.getLocalDevType());
                    jsonObj.put("localType", ApDfxConstants.LocalType.SINK.getValue());
                    jsonObj.put("initServiceTime", entry.computeInitServiceTime() + "");
                } catch (JSONException e) {
                    Logger.error(TAG, "create getInitServiceJsonInfo json obj fail: " + e.getMessage());
                    return BigDataReporter.getEmptyJson();
                }
            }
            return jsonObj;
        }
    }

    /**
     * report thread
     *
     */
    public static class ReporterThread extends HandlerThread {
        /**
         * One thread for the whole process, created and started on the first getInstance call.
         */
        public static ReporterThread instance;

        public ReporterThread() {
            super("ReporterThread");
        }

        /**
         * Synchronized so concurrent first callers create and start only one thread; later calls
         * find instance set and skip start.
         */
        public static synchronized ReporterThread getInstance() {
            if (instance == null) {
                instance = new ReporterThread();
                instance.start();
            }
            return instance;
        }

        /**
         * HandlerThread.getLooper waits until the started thread has prepared its Looper, so a
         * handler built from it can post at once.
         */
        public static Looper getReporterLooper() {
            return getInstance().getLooper();
        }
    }
}
