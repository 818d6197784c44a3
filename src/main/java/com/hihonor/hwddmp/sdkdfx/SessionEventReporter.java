/*
 * Two helpers that stamp an event type and error code onto a ReportSdkEvent and report it.
 */
package com.hihonor.hwddmp.sdkdfx;

public class SessionEventReporter {
    /**
     * The caller supplies an event with its other fields set; nodeId is stored as the error type
     * and ret as the error code.
     */
    public static void reportOpenSession(int ret, int nodeId, ReportSdkEvent reportSdkEvent) {
        reportSdkEvent.setReportType(ReportSdkEvent.ReportType.OPENSESSION_EVENT);
        reportSdkEvent.setErrorType(nodeId);
        reportSdkEvent.setErrorCode(ret);
        reportSdkEvent.report();
    }

    public static void reportOpenSessionTimeout(String sessionName, long delayTime, int type, String uniqueId) {
        ReportSdkEvent reportSdkEvent = new ReportSdkEvent();
        reportSdkEvent.setReportType(ReportSdkEvent.ReportType.OPENSESSION_TIMEOUT);
        reportSdkEvent.setErrorCode(600010);
        reportSdkEvent.setServiceName(sessionName);
        reportSdkEvent.setDelayTime(delayTime);
        reportSdkEvent.setSessionType(type);
        reportSdkEvent.setUniqueId(uniqueId);
        reportSdkEvent.report();
    }
}
