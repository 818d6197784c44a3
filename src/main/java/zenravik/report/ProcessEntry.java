package zenravik.report;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.torrinia.report.ApDfxConstants;

import app.log.Logger;

/**
 * The type Process entry.
 *
 */
public class ProcessEntry {
    /**
     * Timing and result record for one sharing session. Callers fill it, and BigDataReporter reads
     * it when its reporter thread handles the queued message.
     */
    private static final String TAG = "ZenraVik-ProcessEntry-sink";

    // common
    public String businessType;

    public String localType;

    public String e2eResult;

    public String e2eStep;

    /**
     * Start and end fields hold millisecond stamps, and 0 means not recorded, which makes the
     * derived duration 0. Each matching duration field caches the last compute result and stays 0
     * until its compute method runs.
     */
    public long e2eStartTime;

    public long e2eEndTime;

    public long e2eTime;

    public String e2eFailType;

    public String e2eFailReason;

    // serviceinit
    public long initServiceTime;

    public long initServiceStartTime;

    public long initServiceEndTime;

    // conn
    public long initConnTime;

    public long initConnStartTime;

    public long initConnEndTime;

    // negotiation
    public long createMediacodecTime;

    public long createMediacodecStartTime;

    public long createMediacodecEndTime;

    public long createDisplayTime;

    public long createDisplayStartTime;

    public long createDisplayEndTime;

    public long rtspConnectTime;

    public long rtspNegoTime;

    public long rtspNegoStartTime;

    public long rtspNegoEndTime;

    public long connectTime;

    public long connectStartTime;

    public long connectEndTime;

    public long pauseTime;

    public long pauseStartTime;

    public long pauseEndTime;

    public long playTime;

    public long playStartTime;

    public long playEndTime;

    public long rendingTime;

    public long rendingStartTime;

    public long rendingEndTime;

    // connect fail
    public int localDevType;

    public int remoteDevType;

    public int asSetupCode;

    public int asSetupSubCode;

    public int linkFailCode;

    public int linkFailSubCode;

    public int newProcess = 1;

    public String sessionName;

    public long channelSetupTime;

    public long channelSetupStartTime;

    public long channelSetupEndTime;

    public long mediaConnectTime;

    public long mediaConnectStartTime;

    public long mediaConnectEndTime;

    public long rCtrlConnectTime;

    public long rCtrlStartTime;

    public long rCtrlEndTime;

    public long firstFrameCollectEncodeTime;

    public long firstFrameSendTime;

    public long firstFrameWaitTime;

    public long firstFrameWaitStartTime;

    public long firstFrameWaitEndTime;

    public long firstFrameReceiveTime;

    public long firstFrameReceiveStartTime;

    public long firstFrameReceiveEndTime;

    public long firstFrameDecodeTime;

    public long firstFrameDecodeStartTime;

    public long firstFrameDecodeEndTime;

    public long firstFrameRenderTime;

    public long firstFrameRenderStartTime;

    public long firstFrameRenderEndTime;

    /**
     * Instantiates a new Process entry.
     */
    public ProcessEntry() {
        // Foldable is checked first, so a foldable device whose characteristics say "tablet" is
        // still typed as FOLD_PHONE. Any characteristics value other than "tablet" gives PHONE.
        if (HwFoldScreenManagerEx.isFoldable()) {
            setLocalDevType(ApDfxConstants.DeviceType.FOLD_PHONE.getCode());
        } else {
            if ("tablet".equals(SystemPropertiesEx.get("ro.build.characteristics"))) {
                setLocalDevType(ApDfxConstants.DeviceType.PAD.getCode());
            } else {
                setLocalDevType(ApDfxConstants.DeviceType.PHONE.getCode());
            }
        }
    }

    /**
     * Gets businessType.
     *
     * @return the businessType
     */
    public String getBusinessType() {
        return businessType;
    }

    /**
     * Gets localType.
     *
     * @return the localType
     */
    public String getLocalType() {
        return localType;
    }

    /**
     * Gets e2eResult.
     *
     * @return the e2eResult
     */
    public String getE2eResult() {
        return e2eResult;
    }

    /**
     * Gets e2eStep.
     *
     * @return the e2eStep
     */
    public String getE2eStep() {
        return e2eStep;
    }

    /**
     * Gets e2eStartTime.
     *
     * @return the e2eStartTime
     */
    public long getE2eStartTime() {
        return e2eStartTime;
    }

    /**
     * Gets e2eFailType.
     *
     * @return the e2eFailType
     */
    public String getE2eFailType() {
        return e2eFailType;
    }

    /**
     * Gets e2eFailReason.
     *
     * @return the e2eFailReason
     */
    public String getE2eFailReason() {
        return e2eFailReason;
    }

    /**
     * Compute initServiceTime long.
     *
     * @return the long
     */
    public long computeInitServiceTime() {
        // This stores the result as well as returning it, so toString shows a duration only after
        // its compute method has been called.
        initServiceTime = calcTimeDiff(initServiceEndTime, initServiceStartTime);
        return initServiceTime;
    }

    /**
     * Compute initConnTime long.
     *
     * @return the long
     */
    public long computeInitConnTime() {
        initConnTime = calcTimeDiff(initConnEndTime, initConnStartTime);
        return initConnTime;
    }

    /**
     * Compute createMediacodecTime long.
     *
     * @return the long
     */
    public long computeCreateMediacodecTime() {
        createMediacodecTime = calcTimeDiff(createMediacodecEndTime, createMediacodecStartTime);
        return createMediacodecTime;
    }

    /**
     * Compute createDisplayTime long.
     *
     * @return the long
     */
    public long computeCreateDisplayTime() {
        createDisplayTime = calcTimeDiff(createDisplayEndTime, createDisplayStartTime);
        return createDisplayTime;
    }

    /**
     * Compute rtspNegoTime long.
     *
     * @return the long
     */
    public long computeRtspNegoTime() {
        rtspNegoTime = calcTimeDiff(rtspNegoEndTime, rtspNegoStartTime);
        return rtspNegoTime;
    }

    /**
     * Compute connectTime long.
     *
     * @return the long
     */
    public long computeConnectTime() {
        connectTime = calcTimeDiff(connectEndTime, connectStartTime);
        return connectTime;
    }

    /**
     * Compute pauseTime long.
     *
     * @return the long
     */
    public long computePauseTime() {
        pauseTime = calcTimeDiff(pauseEndTime, pauseStartTime);
        return pauseTime;
    }

    /**
     * Compute playTime long.
     *
     * @return the long
     */
    public long computePlayTime() {
        playTime = calcTimeDiff(playEndTime, playStartTime);
        return playTime;
    }

    /**
     * Compute rendingTime long.
     *
     * @return the long
     */
    public long computeRendingTime() {
        rendingTime = calcTimeDiff(rendingEndTime, rendingStartTime);
        return rendingTime;
    }

    /**
     * Compute e2eTime long.
     *
     * @return the long
     */
    public long computeE2eTime() {
        e2eTime = calcTimeDiff(e2eEndTime, e2eStartTime);
        return e2eTime;
    }

    /**
     * Gets localDevType.
     *
     * @return the localDevType
     */
    public int getLocalDevType() {
        return localDevType;
    }

    /**
     * Gets remoteDevType.
     *
     * @return the remoteDevType
     */
    public int getRemoteDevType() {
        return remoteDevType;
    }

    /**
     * Gets asSetupCode.
     *
     * @return the asSetupCode
     */
    public int getAsSetupCode() {
        return asSetupCode;
    }

    /**
     * Gets asSetupSubCode.
     *
     * @return the asSetupSubCode
     */
    public int getAsSetupSubCode() {
        return asSetupSubCode;
    }

    /**
     * Gets sessionName.
     *
     * @return the sessionName
     */
    public String getSessionName() {
        return sessionName;
    }

    /**
     * Gets linkFailCode.
     *
     * @return the linkFailCode
     */
    public int getLinkFailCode() {
        return linkFailCode;
    }

    /**
     * Gets linkFailSubCode.
     *
     * @return the linkFailSubCode
     */
    public int getLinkFailSubCode() {
        return linkFailSubCode;
    }

    /**
     * Gets firstFrameWaitEndTime.
     *
     * @return the long
     */
    public long getFirstFrameWaitEndTime() {
        return firstFrameWaitEndTime;
    }

    /**
     * Gets firstFrameReceiveEndTime.
     *
     * @return the long
     */
    public long getFirstFrameReceiveEndTime() {
        return firstFrameReceiveEndTime;
    }

    /**
     * Gets firstFrameDecodeEndTime.
     *
     * @return the long
     */
    public long getFirstFrameDecodeEndTime() {
        return firstFrameDecodeEndTime;
    }

    /**
     * Set connectStartTime.
     *
     * @param startTime the connectStartTime
     */
    public void setConnectStartTime(long startTime) {
        // Also starts the end-to-end clock at the same value. RTSP negotiation and channel setup
        // start at the current clock rather than at startTime, so when startTime is not now those
        // two starts differ from connectStartTime. Calling it again restarts all four.
        this.connectStartTime = startTime;
        setE2eStartTime(startTime);
        setRtspNegoStartTime(System.currentTimeMillis());
        setChannelSetupStartTime(System.currentTimeMillis());
    }

    /**
     * Sets e2eStartTime.
     *
     * @param startTime the e2eStartTime
     */
    public void setE2eStartTime(long startTime) {
        this.e2eStartTime = startTime;
    }

    /**
     * Sets businessType.
     *
     * @param businessType the businessType
     */
    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    /**
     * Sets localType.
     *
     * @param localType the localType
     */
    public void setLocalType(String localType) {
        this.localType = localType;
    }

    /**
     * Sets e2eResult.
     *
     * @param e2eResult the e2eResult
     */
    public void setE2eResult(String e2eResult) {
        this.e2eResult = e2eResult;
    }

    /**
     * Sets e2eStep.
     *
     * @param e2eStep the e2eStep
     */
    public void setE2eStep(String e2eStep) {
        this.e2eStep = e2eStep;
    }

    /**
     * Sets e2eFailType.
     *
     * @param e2eFailType the e2eFailType
     */
    public void setE2eFailType(String e2eFailType) {
        this.e2eFailType = e2eFailType;
    }

    /**
     * Sets e2eFailReason.
     *
     * @param e2eFailReason the e2eFailReason
     */
    public void setE2eFailReason(String e2eFailReason) {
        this.e2eFailReason = e2eFailReason;
    }

    /**
     * Sets initServiceStartTime.
     *
     * @param initServiceStartTime the initServiceStartTime
     */
    public void setInitServiceStartTime(long initServiceStartTime) {
        this.initServiceStartTime = initServiceStartTime;
    }

    /**
     * Sets initConnStartTime.
     *
     * @param startTime the initConnStartTime
     */
    public void setInitConnStartTime(long startTime) {
        this.initConnStartTime = startTime;
    }

    /**
     * Sets createMediacodecStartTime.
     *
     * @param startTime the createMediacodecStartTime
     */
    public void setCreateMediacodecStartTime(long startTime) {
        this.createMediacodecStartTime = startTime;
    }

    /**
     * Sets rtspNegoStartTime.
     *
     * @param startTime the rtspNegoStartTime
     */
    public void setRtspNegoStartTime(long startTime) {
        this.rtspNegoStartTime = startTime;
    }

    /**
     * Sets rtspNegoEndTime.
     *
     * @param rtspNegoEndTime the rtspNegoEndTime
     */
    public void setRtspNegoEndTime(long rtspNegoEndTime) {
        this.rtspNegoEndTime = rtspNegoEndTime;
    }

    /**
     * Sets connectEndTime.
     *
     * @param connectEndTime the connectEndTime
     */
    public void setConnectEndTime(long connectEndTime) {
        this.connectEndTime = connectEndTime;
    }

    /**
     * Sets pauseStartTime.
     *
     * @param pauseStartTime the pauseStartTime
     */
    public void setPauseStartTime(long pauseStartTime) {
        this.pauseStartTime = pauseStartTime;
    }

    /**
     * Sets pauseEndTime.
     *
     * @param pauseEndTime the pauseEndTime
     */
    public void setPauseEndTime(long pauseEndTime) {
        this.pauseEndTime = pauseEndTime;
    }

    /**
     * Sets playStartTime.
     *
     * @param playStartTime the playStartTime
     */
    public void setPlayStartTime(long playStartTime) {
        this.playStartTime = playStartTime;
    }

    /**
     * Sets playEndTime.
     *
     * @param playEndTime the playEndTime
     */
    public void setPlayEndTime(long playEndTime) {
        this.playEndTime = playEndTime;
    }

    /**
     * Sets rendingStartTime.
     *
     * @param rendingStartTime the rendingStartTime
     */
    public void setRendingStartTime(long rendingStartTime) {
        this.rendingStartTime = rendingStartTime;
    }

    /**
     * Sets rendingEndTime.
     *
     * @param rendingEndTime the rendingEndTime
     */
    public void setRendingEndTime(long rendingEndTime) {
        this.rendingEndTime = rendingEndTime;
    }

    /**
     * Sets localDevType.
     *
     * @param localDevType the localDevType
     */
    public void setLocalDevType(int localDevType) {
        this.localDevType = localDevType;
    }

    /**
     * Sets remoteDevType.
     *
     * @param remoteDevType the remoteDevType
     */
    public void setRemoteDevType(int remoteDevType) {
        this.remoteDevType = remoteDevType;
    }

    /**
     * Sets asSetupCode and report.
     *
     * @param asSetupCode the asSetupCode
     */
    public void setAsSetupCodeAndReport(int asSetupCode, boolean setSubCodeDefault) {
        // When setSubCodeDefault is true, the sub code is set equal to the code and a connect-fail
        // report is queued at once. When it is false, nothing is reported until
        // setAsSetupSubCodeAndReport is called.
        this.asSetupCode = asSetupCode;
        if (setSubCodeDefault) {
            setAsSetupSubCodeAndReport(asSetupCode);
        }
    }

    /**
     * Sets asSetupSubCode.
     *
     * @param asSetupSubCode the asSetupSubCode
     */
    public void setAsSetupSubCodeAndReport(int asSetupSubCode) {
        // Every call queues a connect-fail report, but it reports the shared entry held by
        // ProcessReportUtil. That is this object only when this is the current entry, and only if
        // it is active and its end-to-end result is unsent. Once the report is handled, the shared
        // entry is cleared. The new sub code also feeds calcTimeDiff, so durations computed after
        // this are 0 unless it equals SETUP_SUCESS.
        this.asSetupSubCode = asSetupSubCode;
        //connecting fail
        ProcessReportUtil.reportConnectFail();
    }

    /**
     * Sets sessionName.
     *
     * @param sessionName the sessionName
     */
    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    /**
     * Sets linkFail.
     *
     * @param linkFailCode the linkFail
     */
    public void setLinkFailCodeAndReport(int linkFailCode, boolean setSubCodeDefault) {
        // This follows the same pattern as setAsSetupCodeAndReport: true copies the code into the
        // sub code and reports at once, while false only stores the code.
        this.linkFailCode = linkFailCode;
        if (setSubCodeDefault) {
            setLinkFailSubCodeAndReport(linkFailCode);
        }
    }

    /**
     * Sets linkFailSubCode.
     *
     * @param linkFailSubCode the linkFailSubCode
     */
    public void setLinkFailSubCodeAndReport(int linkFailSubCode) {
        // This reports the shared entry from ProcessReportUtil, which is not necessarily this
        // object. Only the first link break while that entry is active is sent, because sending it
        // deactivates the entry.
        this.linkFailSubCode = linkFailSubCode;
        ProcessReportUtil.reportLinkBreak();
    }

    /**
     * Sets firstFrameWaitStartTime.
     *
     * @param firstFrameWaitStartTime the firstFrameWaitStartTime
     */
    public void setFirstFrameWaitStartTime(long firstFrameWaitStartTime) {
        this.firstFrameWaitStartTime = firstFrameWaitStartTime;
    }

    /**
     * Sets firstFrameWaitEndTime.
     *
     * @param firstFrameWaitEndTime the firstFrameWaitEndTime
     */
    public void setFirstFrameWaitEndTime(long firstFrameWaitEndTime) {
        this.firstFrameWaitEndTime = firstFrameWaitEndTime;
    }

    /**
     * Sets firstFrameReceiveStartTime.
     *
     * @param firstFrameReceiveStartTime the firstFrameReceiveStartTime
     */
    public void setFirstFrameReceiveStartTime(long firstFrameReceiveStartTime) {
        this.firstFrameReceiveStartTime = firstFrameReceiveStartTime;
    }

    /**
     * Sets firstFrameReceiveEndTime.
     *
     * @param firstFrameReceiveEndTime the firstFrameReceiveEndTime
     */
    public void setFirstFrameReceiveEndTime(long firstFrameReceiveEndTime) {
        this.firstFrameReceiveEndTime = firstFrameReceiveEndTime;
    }

    /**
     * Sets firstFrameDecodeStartTime.
     *
     * @param firstFrameDecodeStartTime the firstFrameDecodeStartTime
     */
    public void setFirstFrameDecodeStartTime(long firstFrameDecodeStartTime) {
        this.firstFrameDecodeStartTime = firstFrameDecodeStartTime;
    }

    /**
     * Sets firstFrameDecodeEndTime.
     *
     * @param firstFrameDecodeEndTime the firstFrameDecodeEndTime
     */
    public void setFirstFrameDecodeEndTime(long firstFrameDecodeEndTime) {
        this.firstFrameDecodeEndTime = firstFrameDecodeEndTime;
    }

    /**
     * Sets firstFrameRenderStartTime.
     *
     * @param firstFrameRenderStartTime the firstFrameRenderStartTime
     */
    public void setFirstFrameRenderStartTime(long firstFrameRenderStartTime) {
        this.firstFrameRenderStartTime = firstFrameRenderStartTime;
    }

    /**
     * Sets firstFrameRenderEndTime.
     *
     * @param firstFrameRenderEndTime the firstFrameRenderEndTime
     */
    public void setFirstFrameRenderEndTime(long firstFrameRenderEndTime) {
        this.firstFrameRenderEndTime = firstFrameRenderEndTime;
    }

    /**
     * Sets e2eEndTime.
     *
     * @param e2eEndTime the e2eEndTime
     */
    public void setE2eEndTime(long e2eEndTime) {
        this.e2eEndTime = e2eEndTime;
    }

    /**
     * Sets initServiceEndTime.
     *
     * @param initServiceEndTime the initServiceEndTime
     */
    public void setInitServiceEndTime(long initServiceEndTime) {
        this.initServiceEndTime = initServiceEndTime;
    }

    /**
     * Sets initConnEndTime.
     *
     * @param initConnEndTime the initConnEndTime
     */
    public void setInitConnEndTime(long initConnEndTime) {
        this.initConnEndTime = initConnEndTime;
    }

    /**
     * Sets createMediacodecEndTime.
     *
     * @param createMediacodecEndTime the createMediacodecEndTime
     */
    public void setCreateMediacodecEndTime(long createMediacodecEndTime) {
        this.createMediacodecEndTime = createMediacodecEndTime;
    }

    /**
     * Sets channelSetupStartTime.
     *
     * @param channelSetupStartTime the channelSetupStartTime
     */
    public void setChannelSetupStartTime(long channelSetupStartTime) {
        this.channelSetupStartTime = channelSetupStartTime;
    }

    /**
     * Sets channelSetupEndTime.
     *
     * @param channelSetupEndTime the channelSetupEndTime
     */
    public void setChannelSetupEndTime(long channelSetupEndTime) {
        this.channelSetupEndTime = channelSetupEndTime;
    }

    /**
     * Sets mediaConnectStartTime.
     *
     * @param mediaConnectStartTime the mediaConnectStartTime
     */
    public void setMediaConnectStartTime(long mediaConnectStartTime) {
        this.mediaConnectStartTime = mediaConnectStartTime;
    }

    /**
     * Sets mediaConnectEndTime.
     *
     * @param mediaConnectEndTime the mediaConnectEndTime
     */
    public void setMediaConnectEndTime(long mediaConnectEndTime) {
        this.mediaConnectEndTime = mediaConnectEndTime;
    }

    /**
     * Sets rCtrlStartTime.
     *
     * @param rCtrlStartTime the rCtrlStartTime
     */
    public void setRCtrlStartTime(long rCtrlStartTime) {
        this.rCtrlStartTime = rCtrlStartTime;
    }

    /**
     * Sets rCtrlEndTime.
     *
     * @param rCtrlEndTime the rCtrlEndTime
     */
    public void setRCtrlEndTime(long rCtrlEndTime) {
        this.rCtrlEndTime = rCtrlEndTime;
    }

    /**
     * Compute channelSetupTime.
     *
     * @return the channelSetupTime
     */
    public long computeChannelSetupTime() {
        channelSetupTime = calcTimeDiff(channelSetupEndTime, channelSetupStartTime);
        return channelSetupTime;
    }

    /**
     * Compute mediaConnectTime.
     *
     * @return the mediaConnectTime
     */
    public long computeMediaConnectTime() {
        mediaConnectTime = calcTimeDiff(mediaConnectEndTime, mediaConnectStartTime);
        return mediaConnectTime;
    }

    /**
     * Compute rCtrlConnectTime.
     *
     * @return the rCtrlConnectTime
     */
    public long computeRCtrlConnectTime() {
        rCtrlConnectTime = calcTimeDiff(rCtrlEndTime, rCtrlStartTime);
        return rCtrlConnectTime;
    }

    /**
     * Gets firstFrameWaitTime.
     *
     * @return the firstFrameWaitTime
     */
    public long computeFirstFrameWaitTime() {
        firstFrameWaitTime = calcTimeDiff(firstFrameWaitEndTime, firstFrameWaitStartTime);
        return firstFrameWaitTime;
    }

    /**
     * Gets firstFrameReceiveTime.
     *
     * @return the firstFrameReceiveTime
     */
    public long computeFirstFrameReceiveTime() {
        firstFrameReceiveTime =
                calcTimeDiff(firstFrameReceiveEndTime, firstFrameReceiveStartTime);
        return firstFrameReceiveTime;
    }

    /**
     * Gets firstFrameDecodeTime.
     *
     * @return the firstFrameDecodeTime
     */
    public long computeFirstFrameDecodeTime() {
        firstFrameDecodeTime = calcTimeDiff(firstFrameDecodeEndTime, firstFrameDecodeStartTime);
        return firstFrameDecodeTime;
    }

    /**
     * Gets firstFrameRenderTime.
     *
     * @return the firstFrameRenderTime
     */
    public long computeFirstFrameRenderTime() {
        firstFrameRenderTime = calcTimeDiff(firstFrameRenderEndTime, firstFrameRenderStartTime);
        return firstFrameRenderTime;
    }

    /**
     * Returns end - start, or 0 in any of these cases: either stamp is 0, asSetupSubCode is not
     * SETUP_SUCESS, or start is later than end. For example, start 1000 and end 1450 give 450,
     * while start 1450 and end 1000 give 0. Because of the sub-code check, once any other sub code
     * is set every duration of this entry reports 0, whatever stamps were recorded. The order of
     * the checks only decides which message is logged.
     */
    public final long calcTimeDiff(long endTime, long startTime) {
        String errorMsg = null;
        if (startTime == 0) {
            errorMsg = "getTimeDiff in, startTime is 0";
        } else if (endTime == 0) {
            errorMsg = "getTimeDiff in, endTime is 0";
        } else if (asSetupSubCode != ApDfxConstants.AsBreakCode.SETUP_SUCESS.getCode()) {
            errorMsg = "getTimeDiff in, appear asSetupSubCode:" + asSetupSubCode;
        } else if (startTime > endTime) {
            errorMsg = "getTimeDiff in, endTime is vaild";
        } else {
            return endTime - startTime;
        }
        Logger.debug(TAG, errorMsg);
        return 0L;
    }

    @Override
    public String toString() {
        // Durations printed here are the cached values, so they are 0 until buildProcessJson or
        // the matching compute method has run.
        return "ProcessEntry{"
                + "businessType='" + businessType + '\''
                + ", localType='" + localType + '\''
                + ", e2eResult='" + e2eResult + '\''
                + ", e2eStep='" + e2eStep + '\''
                + ", e2eStartTime=" + e2eStartTime
                + ", e2eEndTime=" + e2eEndTime
                + ", e2eTime=" + e2eTime
                + ", e2eFailType='" + e2eFailType + '\''
                + ", e2eFailReason='" + e2eFailReason + '\''
                + ", initServiceTime=" + initServiceTime
                + ", initConnEndTime=" + initConnEndTime
                + ", initConnTime=" + initConnTime
                + ", createMediacodecTime=" + createMediacodecTime
                + ", createDisplayTime=" + createDisplayTime
                + ", RTSPConnectTime=" + rtspConnectTime
                + ", RTSPNegoTime=" + rtspNegoTime
                + ", connectTime=" + connectTime
                + ", pauseTime=" + pauseTime
                + ", playTime=" + playTime
                + ", rendingTime=" + rendingTime
                + ", localDevType='" + localDevType + '\''
                + ", remoteDevType='" + remoteDevType + '\''
                + ", asSetupCode='" + asSetupCode + '\''
                + ", asSetupSubCode='" + asSetupSubCode + '\''
                + ", newProcess='" + newProcess + '\''
                + ", channelSetupTime=" + channelSetupTime
                + ", mediaConnectTime=" + mediaConnectTime
                + ", rCtrlConnectTime=" + rCtrlConnectTime
                + ", firstFrameCollectEncodeTime=" + firstFrameCollectEncodeTime
                + ", firstFrameSendTime=" + firstFrameSendTime
                + ", firstFrameWaitTime=" + firstFrameWaitTime
                + '}';
    }
}
