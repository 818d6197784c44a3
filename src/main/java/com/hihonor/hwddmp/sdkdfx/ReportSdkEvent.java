/*
 * Collects the fields of one diagnostic event through setters and, in report(), passes itself to
 * HiViewEx.report as a Reportable. toHiEvent builds the HiEventEx: the event id is the numeric
 * code of reportType, and a switch on that type decides which fields are attached and under which
 * key strings from ReportItemKey. Fields the chosen type does not list are left out of the event
 * even when they are set.
 */
package com.hihonor.hwddmp.sdkdfx;

import com.hihonor.android.app.HiEventEx;
import com.hihonor.android.app.HiViewEx;

public class ReportSdkEvent implements HiViewEx.Reportable {
    public String mySessionName;

    public String peerSessionName;

    public String packageName;

    public String nodeId;

    public int errorCode;

    public ReportType reportType;

    public int errorType;

    public String serviceName;

    public int sessionType;

    public String param;

    public long delayTime; // Delay

    public String uniqueId; // SessionId

    /**
     * Set reportType and the fields its case in toHiEvent reads before calling this.
     */
    public void report() {
        HiViewEx.report(this);
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public void setMySessionName(String mySessionName) {
        this.mySessionName = mySessionName;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPeerSessionName(String peerSessionName) {
        this.peerSessionName = peerSessionName;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public HiEventEx toHiEvent() {
        // reportType must be set before this runs; a null type fails at getCode().
        HiEventEx sdkEvent = new HiEventEx(reportType.getCode());
        switch (reportType) {
            case DISTRIBUTED_NET_SERVICE_RUNNING_FAILED:
                sdkEvent.putString(ReportItemKey.SERVICE_NAME.getValue(), serviceName).putInt(ReportItemKey.ERROR_TYPE
                        .getValue(), errorType);
                break;
            // This type carries only the event id, with no extra fields.
            case CONFILICT_INTERFACE_CALL:
                break;
            case SECURITY_EXCEPTION_EVENTID:
                sdkEvent.putInt(ReportItemKey.ERROR_CODE.getValue(), errorCode).putString(ReportItemKey.PACKAGE_NAME
                        .getValue(), packageName);
                break;
            case OPENSESSION_TIMEOUT:
                // The session name goes under the key "Bus" and the error code under "Err", not
                // under the MySessionName and ErrorCode keys used by OPENSESSION_EVENT.
                sdkEvent.putString(ReportItemKey.BUS_NAME.getValue(), mySessionName).putInt(ReportItemKey.ERR
                        .getValue(), errorCode).putLong(ReportItemKey.DELAY_TIME.getValue(),
                        delayTime).putInt(ReportItemKey.SESSION_TYPE.getValue(), sessionType).putString(
                        ReportItemKey.UNIQUE_ID.getValue(), uniqueId);
                break;
            case OPENSESSION_EVENT:
                // Sends seven fields; errorType, serviceName, delayTime and uniqueId are not part
                // of this event.
                sdkEvent.putString(ReportItemKey.PACKAGE_NAME.getValue(), packageName).putString(ReportItemKey.NODE_ID
                        .getValue(), nodeId).putString(ReportItemKey.MY_SESSION_NAME.getValue(), mySessionName)
                        .putString(ReportItemKey.PEER_SESSION_NAME.getValue(), peerSessionName).putInt(ReportItemKey
                                .SESSION_TYPE.getValue(), sessionType).putString(ReportItemKey.PARAM.getValue(),
                                param).putInt(ReportItemKey.ERROR_CODE.getValue(), errorCode);
                break;
            default:
        }
        return sdkEvent;
    }

    /**
     * Maps each constant to the key string written into the event; the string can differ from the
     * constant name, e.g. NODE_ID writes "NODEID" and ERR writes "Err".
     */
    public enum ReportItemKey {
        ERROR_TYPE("ERROR_TYPE"), SERVICE_NAME("SERVICE_NAME"), ERROR_CODE("ErrorCode"), PACKAGE_NAME("PackageName"),
        NODE_ID("NODEID"), MY_SESSION_NAME("MySessionName"), PEER_SESSION_NAME("PeerSessionName"), PARAM("Param"),
        SESSION_TYPE("SessionType"), DEV_ID("Dev"), BUS_NAME("Bus"), LINK("Link"), ERR("Err"), DELAY_TIME("Delay"),
        UNIQUE_ID("SessionId");

        public String value;

        ReportItemKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Report type
     */
    public enum ReportType {
        /**
         * Each code becomes the event id passed to the HiEventEx constructor in toHiEvent.
         */
        DISTRIBUTED_NET_SERVICE_RUNNING_FAILED(950000300), CONFILICT_INTERFACE_CALL(950000380),
        SECURITY_EXCEPTION_EVENTID(950000804), OPENSESSION_EVENT(906006041),
        OPENSESSION_TIMEOUT(991931130);

        public int code;

        ReportType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
