/*
 * Runs the sink side of an RTSP-style session with a source device. It opens a connection, answers
 * the source's requests, sends its own requests, and reports results to a PlayerControls callback.
 * The connection calls back into onConnected, onRequest, onResponse and onFailure: onRequest
 * routes on the method at the start of the status line, and onResponse routes on expectedState.
 * Negotiation runs in this order: OPTIONS (answered, then a DESCRIBE goes out), then a
 * SET_PARAMETER carrying capabilities that fill params and the video fields, then SET_PARAMETER
 * triggers for SETUP, PLAY, PAUSE, TEARDOWN and events. setParams must be called before any
 * request arrives, and connect before any send, since handlers read params and every send goes
 * through transport.
 */
package app.rtcp;

import android.text.TextUtils;

import app.log.Logger;
import app.log.StringMasker;

import cast.CastMediaFormats;

import app.crypto.CipherSuite;
import app.player.PlayerControls;
import app.rtsp.TorriNiaParams;
import app.rtsp.RtspConnection;
import app.rtsp.RtspEncoder;
import app.rtsp.RtspListener;
import app.rtsp.RtspResponseParser;

import com.hihonor.torrinia.torrinia.TorriNiaSession;
import com.hihonor.hisightsdk.ProjectionDevice;

import java.util.HashMap;
import java.util.LinkedList;

public class RtspController implements RtspListener {
    private static final String TAG = "TorriNia-RTSP-Ctl";

    public PlayerControls callback;

    /**
     * Set to 1 by connect, 3 by onSinkPlay, 2 by a TEARDOWN trigger and 0 by a 200 teardown
     * response; onResponse rejects every response while it is 0.
     */
    public int state; // state machine: the current state
    public int expectedState; // the response expected
    /**
     * Pre-incremented by each sender, so the first request carries 1; only the constructor sets it
     * to 0, so numbers keep rising for the life of the instance.
     */
    public int cseq;

    /**
     * Stays null until connect creates it; every send, closeSession and handleAnnounce go through
     * it.
     */
    public RtspConnection transport = null;

    public String localAddress;

    public TorriNiaParams params; // Stores the current settings

    /**
     * Passed as the session argument to the SETUP, PLAY, PAUSE, TEARDOWN and trigger requests.
     */
    public String sessionId = "";

    public int pendingState = 0;

    /**
     * -1 marks width and height as not negotiated; processVideoInfo replaces -1 with 1920x720, and
     * both feed CastMediaFormats when the player is set up.
     */
    public int videoWidth = -1;
    public int videoHeight = -1;
    /**
     * codecType and frameRate keep these starting values when his_video_formats lacks the codecs
     * or fps key.
     */
    public int codecType = 0;
    public int frameRate = 30;
    /**
     * When false, onConnected sends nothing, so no ANNOUNCE goes out from this side.
     */
    public boolean authEnabled = true;

    /**
     * Only stores the callback; params and transport remain null until setParams and connect.
     */
    public RtspController(PlayerControls callback) {
        this.callback = callback;
        expectedState = 0;
        state = 0;
        cseq = 0;
    }

    public void setParams(TorriNiaParams torriNiaParams) {
        params = torriNiaParams;
    }

    /**
     * Writes into the current params, so setParams must have been called first.
     */
    public void setCustomParams(String customParams) {
        params.setMediaCapability(customParams);
    }

    /**
     * Takes the local and remote addresses, port and session key from the device, builds a new
     * connection with this object as its listener and starts it. Then sets state to 1 so
     * onResponse accepts replies.
     */
    public void connect(ProjectionDevice device) {
        Logger.i(TAG, "start connecting server: RtspController.start()");
        String localAddress = device.getLocalIpAddress();
        String remoteAddress = device.getRemoteIpAddress();
        int port = device.getPort();
        byte[] sessionKey = device.getSessionKey();
        transport = new RtspConnection(this);

        transport.start(localAddress, remoteAddress, port, false, sessionKey);
        state = 1;

        this.localAddress = localAddress;
        Logger.i(TAG, "start ctl now, input " + (sessionKey != null) + ",local " +
                StringMasker.mask(this.localAddress) + StringMasker.mask(localAddress) + ",remote " +
                StringMasker.mask(remoteAddress) + ",port " + port + "MagicLinkStat = " + TorriNiaSession.isMagicLink);
    }

    /**
     * callback.onTearDown runs inside sendTeardownRequest, before the request is sent and before
     * the socket is closed; the return value is always 0.
     */
    public int closeSession() {
        Logger.e(TAG, "TorriNia send teardown and close peer.");
        sendTeardownRequest();
        transport.closeSocket();
        return 0;
    }

    public int pause() {
        sendPauseRequest();
        return 0;
    }

    /**
     * A trigger request does not set expectedState, so a reply to it is checked against whichever
     * request was sent before it.
     */
    public int onSinkTrigger(int now) {
        Logger.i(TAG, "receive sink send trigger request " + now);
        sendTriggerRequest(now);
        return 0;
    }

    /**
     * state becomes 3 before PLAY is built; true is returned whatever the send does.
     */
    public boolean onSinkPlay(int position) {
        state = 3;
        Logger.i(TAG, "receive sink play request " + position);
        sendPlayRequest(position);
        return true;
    }

    @Override
    public void onLocalReady(int localPort) {
    }

    @Override
    public void onConnected() {
        // Sends an ANNOUNCE naming the local cipher and its default type id; expectedState 10
        // makes onResponse accept its reply with any status.
        if (authEnabled){
        // rtsp connect establish, start authentication
        String encStr = CipherSuite.getName();
        int algId = CipherSuite.getDefaultType();
        Logger.e(TAG, "AuthNeg: Get algStr is " + encStr + ",version " + algId);
        String request = RtspEncoder.encapAnnounceRequest(encStr, ++cseq, algId);
        expectedState = 10;
        transport.sendRequest(request);
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onFailure() {
        Logger.e(TAG, "PeerGone notifyError");
        callback.onError();
    }

    @Override
    public boolean onRequest(RtspResponseParser request) {
        boolean ret;
        if (request.getStatusLine().startsWith("OPTIONS")) {
            ret = processOptions(request);
        } else if (request.getStatusLine().startsWith("GET_PARAMETER")) {
            ret = processGetParameter(request);
        } else if (request.getStatusLine().startsWith("SET_PARAMETER")) {
            ret = processSetParameter(request);
        } else if (request.getStatusLine().startsWith("ANNOUNCE")) {
            ret = handleAnnounce(request);
        } else {
            Logger.e(TAG, "request format error");
            ret = false;
        }

        // Any handler failure or unknown method stops the player. A failed ANNOUNCE has already
        // called onError in handleAnnounce.
        if (!ret) {
            Logger.e(TAG, "onProcess Request notify error");
            callback.onError();
        }
        return ret;
    }

    @Override
    public boolean onResponse(RtspResponseParser response) {
        boolean ret = false;
        // A response before connect, or after a successful teardown, returns false here without
        // reaching the failure log below.
        if (state == 0) {
            Logger.e(TAG, "onResponse error, not send any request. now state is " + state);
            return ret;
        }
        // Responses are matched to the last request sent by this class through expectedState, not
        // by CSeq: 2 describe, 6 setup, 7 play, 8 teardown, 9 pause, 10 announce. A late response
        // is checked against whatever request was sent most recently. Each sender sets
        // expectedState before its request goes out, as the reply can arrive at once.
        if (expectedState == 2) {
            ret = checkDescribeResponse(response);
        } else if (expectedState == 6) {
            ret = processSetupResponse(response);
        } else if (expectedState == 7) {
            ret = checkPlayResponse(response);
        } else if (expectedState == 8) {
            ret = checkTeardownResponse(response);
        } else if (expectedState == 9) {
            ret = checkPauseResponse(response);
        } else if (expectedState == 10) {
            // Reset to 0 so that a further response with no new request falls into the
            // unrecognized branch and returns false.
            expectedState = 0;
            ret = true;
        } else {
            Logger.e(TAG, "onResponse unrecognized state, mState= " + state + "Wait= "
                    + expectedState);
        }

        if (!ret) {
            Logger.e(TAG, "onResponse failed. " + "mState= " + state + "Wait= " + expectedState);
        }
        return ret;
    }

    /**
     * Handles an ANNOUNCE from the source: reads encrypt_description, takes the encrypt_list value
     * up to the next ';', and maps it to a type id through CipherSuite. An id of 0 counts as
     * failure. Each failure calls onError itself and returns false.
     */
    public final boolean handleAnnounce(RtspResponseParser request) {
        String encryptDescription = request.getHeaders().get("encrypt_description");
        if (encryptDescription == null) {
            Logger.e(TAG, "processAnnounce No encrypt_description.");
            callback.onError();
            return false;
        }
        String encStr = extractValue(encryptDescription, "encrypt_list=");
        if (encStr == null) {
            Logger.e(TAG, "processAnnounce GetEncryptStr fail.");
            callback.onError();
            return false;
        }
        params.setContentProtection(CipherSuite.getTypeId(encStr));
        if (params.getContentProtection() == 0) {
            Logger.e(TAG, "processAnnounce getAlgId fail.");
            callback.onError();
            return false;
        }
        // send negotiation result to source, need ignore encryption.
        transport.setNegAlgorithmId(params.getContentProtection());
        Logger.i(TAG, "AuthNeg: We rcv encrypt str " + encStr + "get version"
                + CipherSuite.getDefaultType());
        transport.setIgnoreEncryption(true);
        String resp = RtspEncoder.encapCommonResponse(request, "200 OK");
        transport.sendRequest(resp);
        transport.setIgnoreEncryption(false);
        return true;
    }

    /**
     * Replies with a Public header listing the version and the two parameter methods, then at once
     * starts the DESCRIBE step; the send result is not checked and true is always returned.
     */
    public final boolean processOptions(RtspResponseParser request) {
        String addi = "Public: torrinia" + params.getVersion()
                + ", GET_PARAMETER, SET_PARAMETER";
        String resp = RtspEncoder.encapDefaultResponse(request, "200 OK", addi, null);
        transport.sendRequest(resp);
        sendDescribeRequest();
        return true;
    }

    /**
     * Only the status code matters; any body of the DESCRIBE reply is not read.
     */
    public final boolean checkDescribeResponse(RtspResponseParser response) {
        return response.getStatusCode() == 200;
    }

    /**
     * A non-200 status or a missing transport header fails the step; a missing session header is
     * only logged. Width, height, codec and frame rate come from an earlier processVideoInfo, so
     * without one they are -1, -1, 0 and 30.
     */
    public final boolean processSetupResponse(RtspResponseParser response) {
        int mediaPort = 0;
        int remoteCtlPort = 0;
        int retCode = response.getStatusCode();
        if (retCode != 200) {
            return false;
        }
        // 200 OK
        String session = response.getHeaders().get("session");
        if (session == null) {
            Logger.e(TAG, "session is null");
        }
        int rtcpPort = 0;
        String transport = response.getHeaders().get("transport");
        if (transport == null) {
            return false;
        }
        // A missing key leaves its port at 0. For example, "...;server_port=5000;..."
        // gives mediaPort 5000.
        String[] ports = transport.split("server_port=");
        if (ports.length > 1) {
            String[] server = ports[1].split(";");
            if (server.length > 0) {
                mediaPort = RtspResponseParser.parseIntSafe(server[0]);
            }
        }
        // When the value is last and has no ';' after it, split returns the whole remainder, so a
        // trailing "remotectl_port=7000" still gives 7000.
        String[] remoteCtlParts = transport.split("remotectl_port=");
        if (remoteCtlParts.length > 1) {
            remoteCtlPort = RtspResponseParser.parseIntSafe(remoteCtlParts[1].split(";")[0]);
        }
        String[] rtcpParts = transport.split("rtcp_port=");
        if (rtcpParts.length > 1) {
            String[] rtcpFields = rtcpParts[1].split(";");
            if (rtcpFields.length > 0) {
                rtcpPort = RtspResponseParser.parseIntSafe(rtcpFields[0]);
            }
        }
        // rtcpPort stays 0 when the transport header has no rtcp_port key.
        CastMediaFormats mediaFormats = new CastMediaFormats(videoWidth,
                videoHeight, codecType, frameRate, params.getMediaCapability());
        params.setMediaFormats(mediaFormats);
        params.setRtcpPort(rtcpPort);
        callback.onSetup(params, mediaPort, remoteCtlPort);
        return true;
    }

    /**
     * On 200 the player gets event 11; any other status returns false and sends no event.
     */
    public final boolean checkPlayResponse(RtspResponseParser response) {
        int retCode = response.getStatusCode();
        if (retCode != 200) {
            return false;
        }
        callback.sendEvent(11);
        return true;
    }

    /**
     * Only the status is checked; state and the player are left as they are.
     */
    public final boolean checkPauseResponse(RtspResponseParser response) {
        int retCode = response.getStatusCode();
        if (retCode != 200) {
            return false;
        }
        return true;
    }

    /**
     * Success sets state to 0, so onResponse rejects any later response. It also calls onTearDown
     * a second time, since sendTeardownRequest already called it.
     */
    public final boolean checkTeardownResponse(RtspResponseParser response) {
        int retCode = response.getStatusCode();
        if (retCode != 200) {
            return false;
        }
        state = 0;
        callback.onTearDown();
        return true;
    }

    /**
     * The encoder builds the reply from params; a null or empty result returns false, which makes
     * onRequest call onError.
     */
    public final boolean processGetParameter(RtspResponseParser request) {
        String response = RtspEncoder.encapGetParamResponse(request, "200 OK", true,
                params);
        if (TextUtils.isEmpty(response)) {
            Logger.e(TAG, "processGetParameterRequest string is null");
            return false;
        }
        transport.sendRequest(response);
        return true;
    }

    /**
     * The presence of his_trigger_method alone decides the branch; its value is matched later by
     * substring.
     */
    public final boolean processSetParameter(RtspResponseParser request) {
        Logger.i(TAG, "processSetParameterRequest.");
        String trigger = request.getHeaders().get("his_trigger_method");
        if (trigger != null) {
            Logger.i(TAG, "trigger method is " + trigger);
            // later sequence of negotiation, send trigger, setup, play
            return processSetParameterCommand(request, trigger);
        }
        // first sequence of negotiation, send some media capabilities
        return processSetParameterInit(request);
    }

    /**
     * Fills params and the video fields from the source's capability headers. Every header is
     * optional. The value of sendRequest is returned, so a failed send makes onRequest call
     * onError.
     */
    public final boolean processSetParameterInit(RtspResponseParser request) {
        Logger.i(TAG, "processSetParameterM4.");
        if (request.getHeaders().containsKey("his_version")) {
            params.setVersion(RtspResponseParser.parseDoubleSafe(
                    request.getHeaders().get("his_version")));
            Logger.i(TAG, "Source TorriNia version is " + params.getVersion());
        }

        if (request.getHeaders().containsKey("his_device_type")) {
            processDeviceType(request);
        }

        if (request.getHeaders().containsKey("his_audio_codecs")) {
            // "none" in any letter case leaves the earlier audio codec value unchanged.
            if (!request.getHeaders().get("his_audio_codecs").equalsIgnoreCase("none")) {
                params.setAudioCodecs(RtspResponseParser.parseIntSafe(request.getHeaders().get("his_audio_codecs")));
                Logger.i(TAG, request.getHeaders().get("his_audio_codecs") + "parsed " + params.getAudioCodecs());
            }
        }
        if (request.getHeaders().containsKey("his_video_formats")) {
            processVideoInfo(request);
        }

        // processFeatureSet
        processFeatureSet(request);
        // Only the exact lowercase "supported" turns vtp on; this flag decides whether a later
        // SETUP trigger asks the callback for a vtp port.
        if (request.getHeaders().containsKey("his_vtp")
                && request.getHeaders().get("his_vtp").equals("supported")) {
            params.setVtpSupported(true);
        } else {
            params.setVtpSupported(false);
        }
        Logger.i(TAG, "his_vtp is " + params.isVtpSupported());
        // A uibc negotiation failure resets the capabilities but does not fail the request, so the
        // source still gets 200 OK.
        if (!processUibc(request)) {
            Logger.e(TAG, "Error in processUibc.");
            params.resetCapabilities();
        }
        Logger.i(TAG, "processUibc result negotiation uibc " + params.describeControl());
        if (request.getHeaders().containsKey("his_media_capability")) {
            processMediaCapability(request);
        } else {
            params.setMediaCapability(null);
        }

        // With extInfo set, the player is opened right here with fixed ports (0 and 10000) and
        // rtcp port -1. It does not wait for a SETUP response. This uses the video fields filled by
        // processVideoInfo above, so that call must come first.
        if (!TextUtils.isEmpty(TorriNiaSession.extInfo)) {
            Logger.e(TAG, "processSetParameterM4, width " + videoWidth
                    + ", Height " + videoHeight + ", CodecType "
                    + codecType + ", CodecFps " + frameRate + ", serverPort 0, remoteCtlPort 10000,rtcpPort -1");
            CastMediaFormats mediaFormats = new CastMediaFormats(videoWidth,
                    videoHeight, codecType, frameRate, params.getMediaCapability());
            params.setMediaFormats(mediaFormats);
            params.setRtcpPort(-1);
            callback.onSetup(params, 0, 10000);
        }
        String response = RtspEncoder.encapCommonResponse(request, "200 OK");
        return transport.sendRequest(response);
    }

    /**
     * The 200 OK goes out before the trigger is acted on, so the source sees success even if setup
     * then aborts. Triggers are tested as substrings in the order SETUP, PLAY, TEARDOWN, PAUSE,
     * SEND_EVENT_CHANGE, and the first match wins. An unrecognized trigger is logged and still
     * returns true.
     */
    public final boolean processSetParameterCommand(RtspResponseParser request, String trigger) {
        Logger.i(TAG, "processSetParameterM5.");
        String response = RtspEncoder.encapCommonResponse(request, "200 OK");
        transport.sendRequest(response);

        if (trigger.contains("SETUP")) {

            // Stays 0 and goes into the SETUP request when the source did not report vtp support.
            int vtpPort = 0;

            if (params.isVtpSupported()) {
                // start vtp server
                Logger.w(TAG, "start vtp server");
                vtpPort = callback.getVtpPort();
                // A vtp port of -1 aborts setup only while isMagicLink is false. Otherwise -1 is
                // passed on to the SETUP request as the port.
                if ((vtpPort == -1) && (!TorriNiaSession.isMagicLink)) {
                    Logger.e(TAG, "start vtp server failed");
                    return false;
                }
            }

            Logger.i(TAG, "receive source setup request");
            sendSetupRequest(vtpPort);
            return true;
        }

        if (trigger.contains("PLAY")) {
            Logger.i(TAG, "receive play request");
            callback.requestPlay();
            return true;
        }

        if (trigger.contains("TEARDOWN")) {
            // No TEARDOWN request is sent here and expectedState is left unchanged; only state and
            // the player change.
            state = 2;
            callback.onTearDown();
            return true;
        }

        if (trigger.contains("PAUSE")) {
            Logger.i(TAG, "receive pause request");
            callback.requestPause();
            return true;
        }
        if (trigger.contains("SEND_EVENT_CHANGE")) {
            processEventChange(request);
            return true;
        }
        Logger.e(TAG, "receive unrecognized request " + trigger);
        return true;
    }

    /**
     * The text comes from encapOptionRequest with the current params; its reply is checked by
     * checkDescribeResponse.
     */
    public final void sendDescribeRequest() {
        String describeStr = RtspEncoder.encapOptionRequest(++cseq, params);

        expectedState = 2;
        transport.sendRequest(describeStr);
    }

    public final void sendSetupRequest(int vtpPort) {
        String setupStr = RtspEncoder.encapSetupRequest(++cseq, sessionId, vtpPort);
        expectedState = 6;
        transport.sendRequest(setupStr);
    }

    public final void sendPlayRequest(int position) {
        Logger.i(TAG, "send play option request " + position);
        String playStr = RtspEncoder.encapPlayRequest(++cseq, sessionId, position);
        expectedState = 7;
        transport.sendRequest(playStr);
    }

    public final void sendPauseRequest() {
        Logger.i(TAG, "send pause option request");
        String pauseStr = RtspEncoder.encapPauseRequest(++cseq, sessionId);
        expectedState = 9;
        transport.sendRequest(pauseStr);
    }

    /**
     * The player is told to tear down before the request is even built, so it stops whatever
     * status comes back.
     */
    public final void sendTeardownRequest() {
        callback.onTearDown();
        String teardownStr = RtspEncoder.encapTearDownRequest(++cseq, sessionId);
        expectedState = 8;
        transport.sendRequest(teardownStr);
    }

    /**
     * Unlike the other senders, expectedState is left as it was.
     */
    public final void sendTriggerRequest(int now) {
        Logger.i(TAG, "send trigger request " + now);
        String setParamStr = RtspEncoder.encapSetParamRequest(++cseq, sessionId, now);
        transport.sendRequest(setParamStr);
    }

    /**
     * Returns the text after the first occurrence of key, up to the next ';'. It returns null when
     * the key is absent, nothing follows it, no ';' follows, or the value is empty. For example,
     * "a=1;input_category_list=HIDC, GENERIC;b=2" with key "input_category_list=" gives "HIDC,
     * GENERIC", while "input_category_list=HIDC" with no ';' gives null.
     */
    public final String extractValue(String capString, String key) {
        int index = capString.indexOf(key);
        if (index == -1) {
            Logger.i(TAG, "GetSpecificStr, Peer not have " + key);
            return null;
        }
        capString = capString.substring(index + key.length());
        if (capString.length() == 0) {
            Logger.i(TAG, "GetSpecificStr, Peer have wrong format.");
            return null;
        }
        index = capString.indexOf(";"); // split value and SEMICOLON
        if (index == -1) {
            Logger.i(TAG, "GetSpecificStr, Peer not have end flag.");
            return null;
        }
        String value = capString.substring(0, index); // get value;
        if (value.length() == 0) {
            Logger.i(TAG, "GetSpecificStr, Peer have wrong " + key);
            return null;
        }
        Logger.i(TAG, "GetSpecificStr is " + value);
        return value;
    }

    /**
     * The feature set is cleared first, so a missing header or value leaves it empty rather than
     * stale.
     */
    public final void processFeatureSet(RtspResponseParser request) {
        params.getFeatureSet().clear();
        String featureInfo = request.getHeaders().get("his_feature");
        if (featureInfo == null) {
            Logger.e(TAG, "processFeatureSet, not include his_feature.");
            return;
        }

        String featureSet = extractValue(featureInfo, "input_feature_set=");
        if (featureSet == null) {
            Logger.e(TAG, "processFeatureSet, not include input_feature_set.");
            return;
        }

        // Splitting uses ", " exactly: "1, 2, x" adds 1 and 2 and logs x, while "1,2" is a single
        // token that fails to parse and is dropped.
        String[] features = featureSet.trim().split(PACK_SEP);
        for (String feature : features) {
            if (!TextUtils.isEmpty(feature)) {
                Logger.i(TAG, "FeatureSet is " + feature);
                try {
                    params.getFeatureSet().add(Integer.valueOf(feature));
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "processFeatureSet, invalid feature " + feature);
                }
            }
        }
    }

    /**
     * Reads source and sink device type and subtype from his_device_type. Each params value is
     * replaced only when the parsed number is above 0; otherwise the earlier value stays.
     */
    public final void processDeviceType(RtspResponseParser request) {
        int sourceDeviceType = 0;
        int sourceDeviceSubType = 0;
        int sinkDeviceType = 0;
        int sinkDeviceSubType = 0;

        String deviceType = request.getHeaders().get("his_device_type");
        if (deviceType == null) {
            Logger.i(TAG, "processSinkDeviceType, his_device_type is not included,using default value.");
            return;
        }
        Logger.i(TAG, deviceType);

        String deviceTypeString = RtspResponseParser.extractBetween(deviceType, "source_device_type", ";");
        if (deviceTypeString != null) {
            sourceDeviceType = RtspResponseParser.parseIntSafe(deviceTypeString);
        }
        if (sourceDeviceType > 0) {
            params.setSourceDeviceType(sourceDeviceType);
        }

        deviceTypeString = RtspResponseParser.extractBetween(deviceType, "source_subtype", ";");
        if (deviceTypeString != null) {
            sourceDeviceSubType = RtspResponseParser.parseIntSafe(deviceTypeString);
        }
        if (sourceDeviceSubType > 0) {
            params.setSourceDeviceSubtype(sourceDeviceSubType);
        }

        // The leading ";" lets ";device_type" match a sink key at the very start. Inside
        // "source_device_type" the name is preceded by '_' and not ';', so the source key is never
        // taken for the sink key; ";subtype" below works the same way against "source_subtype".
        deviceTypeString = RtspResponseParser.extractBetween(";" + deviceType, ";device_type", ";");
        if (deviceTypeString != null) {
            sinkDeviceType = RtspResponseParser.parseIntSafe(deviceTypeString);
        }
        if (sinkDeviceType > 0) {
            params.setDeviceType(sinkDeviceType);
        }

        deviceTypeString = RtspResponseParser.extractBetween(";" + deviceType, ";subtype", ";");
        if (deviceTypeString != null) {
            sinkDeviceSubType = RtspResponseParser.parseIntSafe(deviceTypeString);
        }
        if (sinkDeviceSubType > 0) {
            params.setDeviceSubtype(sinkDeviceSubType);
        }

        Logger.i(TAG, "process source device type: " + params.getSourceDeviceType()
                + ", source subtype: " + params.getSourceDeviceSubtype()
                + ", sink device type: " + params.getDeviceType()
                + ", sink subtype: " + params.getDeviceSubtype());
    }

    /**
     * Returns true when the source sends no uibc header, since there is nothing to negotiate.
     * Every false return leads the caller to reset capabilities. Categories are matched by
     * substring, and each list is taken only when the source offers that category and the local
     * side supports it.
     */
    public final boolean processUibc(RtspResponseParser request) {
        String uibcString = request.getHeaders().get("his_uibc_capability");
        if (null == uibcString) {
            Logger.e(TAG, "not find his_uibc_capability.");
            return true;
        }

        if (!params.isUibcSupported()) {
            Logger.e(TAG, "processUibc, local not support uibc.");
            return false;
        }

        String category = extractValue(uibcString, "input_category_list=");
        if (category == null) {
            Logger.e(TAG, "processUibc, not include input_category_list.");
            return false;
        }

        if (!(category.contains("HIDC") || category
                .contains("GENERIC"))) {
            Logger.e(TAG, "processUibc, input_category_list not HIDC or GENERIC.");
            return false;
        }

        if (category.contains("GENERIC") && params.isGenericCapSupported()) {
            // 判断是否包含generic_cap_list字段
            String capList = extractValue(uibcString, "generic_cap_list=");
            if (capList == null) {
                Logger.e(TAG, "processUibc, no generic_cap_list.");
                return false;
            }
            LinkedList<String> localCapList = params.getGenericCapList();
            // The local list must be non-empty before parseCapabilityList clears it and refills it
            // with the source's entries.
            if (localCapList.isEmpty()) {
                Logger.e(TAG, "processUibc, local get generic list is empty.");
                return false;
            }
            parseCapabilityList(capList, 1);
        }

        if (category.contains("HIDC") && params.isHidcSupported()) {
            // 判断是否包含hidc_cap_list字段
            String capList = extractValue(uibcString, "hidc_cap_list=");
            if (capList == null) {
                Logger.e(TAG, "processUibc, no hidc_cap_list.");
                return false;
            }
            LinkedList<String> hidcList = params.getHidcCapList();
            if (hidcList.isEmpty()) {
                Logger.e(TAG, "processUibc, local hidcList is empty.");
                return false;
            }
            parseCapabilityList(capList, 2);
        }

        // The vendor list is optional; when absent, the earlier vendor list is neither cleared nor
        // replaced.
        String vendorSpecific = extractValue(uibcString, "vendor_cap_list=");
        if (vendorSpecific != null) {
            parseCapabilityList(vendorSpecific, 3);
        }
        return true;
    }

    /**
     * The raw header value goes to the callback with an empty first argument; params is not
     * changed here.
     */
    public final void processMediaCapability(RtspResponseParser request) {
        String mediaCapability = request.getHeaders().get("his_media_capability");
        Logger.i(TAG, "process module custom params " + mediaCapability);
        callback.notifyCustomParams("", mediaCapability);
    }

    /**
     * Comma plus space; shared by the feature set and capability list parsers, so entries split on
     * a bare comma stay joined.
     */
    private static final String PACK_SEP = ", ";

    // type: 1 generic, 2 hidc, 3 vendor
    public final void parseCapabilityList(String capList, int type) {
        // Clears the chosen list, then appends each ", "-separated token as written, keeping order
        // and duplicates. For example, "Mouse, Keyboard" with type 2 leaves the hidc list as
        // [Mouse, Keyboard]. Any other type only logs and adds nothing.
        LinkedList<String> list = null;
        if (type == 2) {
            list = params.getHidcCapList();
            list.clear();
        } else if (type == 1) {
            list = params.getGenericCapList();
            list.clear();
        } else if (type == 3) {
            list = params.getVendorCapList();
            list.clear();
        } else {
            Logger.e(TAG, "clear list, list type is " + type);
        }
        String[] capPairs = capList.split(PACK_SEP);
        for (int i = 0; i < capPairs.length; ++i) {
            if (type == 2) {
                list = params.getHidcCapList();
                list.add(capPairs[i]);
            } else if (type == 1) {
                list = params.getGenericCapList();
                list.add(capPairs[i]);
            } else if (type == 3) {
                list = params.getVendorCapList();
                list.add(capPairs[i]);
            } else {
                Logger.e(TAG, "split string, list type is " + type);
            }
        }
    }

    /**
     * Reads "key value" pairs from his_video_formats into the video fields and params. A key that
     * is absent keeps the field's earlier value, so values from an earlier call carry over.
     */
    public final void processVideoInfo(RtspResponseParser request) {
        String videoFormats = request.getHeaders().get("his_video_formats");
        if (videoFormats == null) {
            Logger.i(TAG, "processVideoInfo, his_video_formats is not included,using default value.");
            return;
        }
        Logger.i(TAG, videoFormats);
        HashMap<String, String> videoFormatParams = parseParameters(videoFormats);
        // "none" or a string with no well-formed pair leaves every video field unchanged,
        // including width and height at -1.
        if ("none".equals(videoFormats) || videoFormatParams.isEmpty()) {
            Logger.e(TAG, "process video info, his_video_formats is null");
            return;
        }

        // Both keys must be present; a lone width or height is ignored.
        if (videoFormatParams.containsKey("width") &&
                videoFormatParams.containsKey("height")) {
            //parse parameter width
            videoWidth = RtspResponseParser.parseIntSafe(videoFormatParams.get("width"));
            //parse parameter height
            videoHeight = RtspResponseParser.parseIntSafe(videoFormatParams.get("height"));
            Logger.i(TAG, "parse video width is " + videoWidth + ", video height is " + videoHeight);
        }

        if (videoWidth == -1 || videoHeight == -1) {
            videoWidth = 1920;
            videoHeight = 720;
            Logger.i(TAG, "select default width and height");
        }

        if (videoFormatParams.containsKey("codecs")) {
            //parse parameter codecs
            codecType = RtspResponseParser.parseIntSafe(
                    videoFormatParams.get("codecs"));
            Logger.i(TAG, "codecs is " + codecType);
            // A parsed value of -1 becomes 0; fps below is handled the same way.
            if (codecType == -1) {
                Logger.e(TAG, "parse video codecs error : " +
                        videoFormatParams.get("sampling"));
                codecType = 0;
            }
        }

        if (videoFormatParams.containsKey("fps")) {
            //parse parameter fps
            frameRate = RtspResponseParser.parseIntSafe(
                    videoFormatParams.get("fps"));
            Logger.i(TAG, "fps is " + frameRate);
            if (frameRate == -1) {
                Logger.e(TAG, "parse video fps error : "
                        + videoFormatParams.get("sampling"));
                frameRate = 0;
            }
        }

        if (videoFormatParams.containsKey("gop")) {
            int gopParam = RtspResponseParser.parseIntSafe(videoFormatParams.get("gop"));
            Logger.i(TAG, "gop is " + gopParam);
            // Accepted when -1 or from 30 to 600: 60 is stored, while 20 or 1000 leave the earlier
            // gop in params.
            if (gopParam == -1 || (gopParam >= 30 && gopParam <= 600)) {
                params.setGop(gopParam);
            }
        }
        processBitrate(videoFormatParams);
    }

    /**
     * Needs all three keys. A bitrate outside 500000..20000000 leaves params unchanged. Inside
     * that range: bitrate 8000000 with min 2000000 and max 10000000 sets all three; min 0 and max
     * 0 set the bitrate only; min 9000000 returns with nothing set.
     */
    public final void processBitrate(HashMap<String, String> videoFormatParams) {
        if (videoFormatParams.containsKey("bitrate") &&
                videoFormatParams.containsKey("vbr-min") &&
                videoFormatParams.containsKey("vbr-max")) {
            int bitrate = RtspResponseParser.parseIntSafe(videoFormatParams.get("bitrate"));
            int vbrMin = RtspResponseParser.parseIntSafe(videoFormatParams.get("vbr-min"));
            int vbrMax = RtspResponseParser.parseIntSafe(videoFormatParams.get("vbr-max"));
            if (bitrate < 500000 ||
                    bitrate > 20000000) {
            } else {
                if (vbrMin >= 500000 && vbrMax <= 20000000 &&
                        bitrate >= vbrMin && bitrate <= vbrMax) {
                    Logger.i(TAG, "Negotiated vbr-min " + vbrMin + " vbr-max " + vbrMax);
                    params.setVbrMin(vbrMin);
                    params.setVbrMax(vbrMax);
                } else if (vbrMin == 0 && vbrMax == 0) {
                    // vbr parameter not set , using the default value
                    Logger.i(TAG, "Vbr range not setting,vbr-min and vbr-max using default value");
                } else {
                    Logger.e(TAG, "Bitrate illegal " + bitrate + " min " + vbrMin + " max " + vbrMax);
                    return;
                }
                params.setBitrate(bitrate);
            }
            Logger.i(TAG, "Negotiated bitrate " + bitrate + " vbr-min " + vbrMin + " vbr-max " + vbrMax);
        } else {
            Logger.i(TAG, "processSinkBitrate, bitrate is not included, using default value.");
        }
    }

    /**
     * Splits on ';', trims each piece, and splits it at its first space into key and trimmed
     * value. "width 1280;height 720; fps 60" gives width=1280, height=720 and fps=60. Pieces
     * without a space are skipped, and for a repeated key the last one wins.
     */
    public final HashMap<String, String> parseParameters(String str) {
        HashMap<String, String> paramsMap = new HashMap<>(16);
        // The local array shadows the params field, so this method does not touch TorriNiaParams.
        String[] params = str.trim().split(";"); //separate the parameters by ";"
        for (String aParam : params) {
            //check is null or empty
            if (TextUtils.isEmpty(aParam)) {
                Logger.i(TAG, "parameterStr has empty string" + str);
                continue;
            }

            aParam = aParam.trim();
            //check if the parameter is right format
            if (!aParam.contains(" ")) {
                Logger.e(TAG, "parameter is wrong format, parameter is " + aParam +
                        ", full parameter string is " + str + "continue to parse other parameters");
                continue;
            }
            paramsMap.put(aParam.substring(0, aParam.indexOf(" ")).trim(),
                    aParam.substring(aParam.indexOf(" ")).trim());
        }
        return paramsMap;
    }

    /**
     * Forwards an event only when module_id and event are both present and parse to something
     * other than -1, and a param header exists; otherwise the request is only logged.
     */
    public final void processEventChange(RtspResponseParser request) {
        Logger.i(TAG, "receive event change data request.");
        int module = -1;
        if (request.getHeaders().containsKey("module_id")) {
            module = RtspResponseParser.parseIntSafe(request.getHeaders().get("module_id"));
        }

        int event = -1;
        if (request.getHeaders().containsKey("event")) {
            event = RtspResponseParser.parseIntSafe(request.getHeaders().get("event"));
        }

        String param = null;
        if (request.getHeaders().containsKey("param")) {
            param = request.getHeaders().get("param");
        }
        Logger.i(TAG, "receive event change request is " + request.getHeaders() +
                "module " + module + "send event " + event);
        if (module != -1 && event != -1 && param != null) {
            callback.notifyEventChange(module, event, param);
        }
    }
}
