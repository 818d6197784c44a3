/*
 * Runs one projection receiving session as a hierarchical state machine. Public methods called
 * from other threads check the current state and post message ids, and the state classes act on
 * those ids on the machine's looper. A connect builds negotiation parameters and opens RTSP,
 * ModuleListener posts MSG_SETUP with the media and remote-control ports, and ConnectingState
 * starts both modules and waits for their success callbacks before moving to PausedState under
 * ConnectedState. PausedState and PlayingState swap on local or source play and pause requests,
 * with a 5 s play-response timer and a 60 s timer that drops VTP after a long pause. Any listener
 * error, teardown or link loss posts MSG_DISCONNECT_DEVICE, which passes through
 * DisconnectingState back to DisconnectedState, while setState turns code changes into callback
 * codes and report timings.
 */
package com.hihonor.torrinia.torrinia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Surface;

import base.BaseState;
import base.BaseStateMachine;
import app.log.Logger;
import com.hihonor.torrinia.torrinia.media.receiver.FtSocket;
import com.hihonor.torrinia.report.ApDfxConstants;
import com.hihonor.hisightsdk.TorriNiaCapability;
import com.hihonor.hisightsdk.ProjectionDevice;
import com.hihonor.hisightsdk.RemoteCtrlEvent;
import com.hihonor.hisightsdk.RemoteCtrlKeyEvent;
import elvivik.devices.DeviceRegistry;
import elvivik.devices.ElviVikManager;
import app.player.PlaybackClock;
import app.player.PlayerControls;
import app.magiclink.LinkStatusListener;
import app.magiclink.MagicLinkManager;
import app.magiclink.SessionCallback;
import torrinia.callback.CallbackManager;
import torrinia.callback.TorriNiaManager;
import cast.CastCallback;
import cast.CastMediaFormats;
import cast.MediaManager;
import app.rtsp.TorriNiaParams;
import app.remotectrl.AvSyncCallback;
import app.remotectrl.DisplayInfoChangeProcessor;
import app.remotectrl.RemoteCtrlEventProcessor;
import callback.PlaybackCallback;
import callback.RemoteController;
import remotecontrol.ReportInfo;
import zenravik.report.ProcessReportUtil;
import app.rtcp.RtcpController;
import app.rtcp.RtspController;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TorriNiaSession extends BaseStateMachine {

    private static final String TAG = "TorriNia-TorriNiaSession";

    /**
     * Message ids handled by the state classes. Nothing in this class posts MSG_PLAY_RSP or
     * MSG_PAUSE_RSP by name; ModuleListener.sendEvent forwards any id it is given.
     */
    private static final int TV_HIS_MSG_CONNECT_DEVICE = 1;
    private static final int TV_HIS_MSG_SETUP = 2;
    private static final int TV_HIS_MSG_SETUP_SUCCESS = 3;
    private static final int TV_HIS_MSG_SETUP_FAILED = 4;
    private static final int TV_HIS_MSG_SETUP_DONE = 5;
    private static final int TV_HIS_MSG_SET_SURFACE = 6;
    private static final int TV_HIS_MSG_PLAY = 7;
    private static final int TV_HIS_MSG_PAUSE = 8;
    private static final int TV_HIS_MSG_SET_RC_PARA = 9;
    private static final int TV_HIS_MSG_PLAY_REQ = 10;
    private static final int TV_HIS_MSG_PLAY_RSP = 11;
    private static final int TV_HIS_MSG_PAUSE_REQ = 12;
    private static final int TV_HIS_MSG_PAUSE_RSP = 13;
    private static final int TV_HIS_MSG_DISCONNECT_DEVICE = 14;
    private static final int TV_HIS_MSG_SETUP_TIMEOUT = 15;
    private static final int TV_HIS_MSG_NOTIFY_OFFSET = 16;
    private static final int TV_HIS_MSG_STOP_VTP_DELAY = 18;
    private static final int TV_HIS_MSG_PLAY_RSP_TIMEOUT = 19;
    private static final int TV_HIS_MSG_RELEASE = 20;
    private static final int TV_HIS_MSG_ENTER_PIC_IN_PIC = 28;
    private static final int TV_HIS_MSG_EXIT_PIC_IN_PIC = 29;

    /**
     * Timeouts in milliseconds: 30 s for the whole channel setup from connect, 5 s for the play
     * response after PlayingState starts media, and 60 s of local pause before VTP is stopped.
     */
    private static final long SETUP_CHANNEL_TIME_OUT = 30000L;
    private static final long PLAY_RESPONSE_TIME_OUT = 5000L;
    private static final long STOP_VTP_DELAY_TIME_OUT = 60000L;

    /**
     * Session codes tracked in currentStateCode by setState. They are set by explicit calls, not
     * by entering a state object. So STATE_DISCONNECTING is set just before the move to
     * DisconnectingState, and STATE_PLAYING is set only once the play response arrives.
     */
    private static final int STATE_DISCONNECTED = 100;
    private static final int STATE_CONNECTING = 101;
    private static final int STATE_CONNECTED = 102;
    private static final int STATE_PLAYING = 103;
    private static final int STATE_PAUSED = 104;
    private static final int STATE_DISCONNECTING = 105;

    // module ids used by setup results and event notifications
    private static final int TYPE_RTSP = 1000;
    /**
     * TYPE_MEDIA and TYPE_RC also travel as arg1 of MSG_SETUP_SUCCESS and MSG_SETUP_FAILED, so
     * ConnectingState can tell which module answered.
     */
    private static final int TYPE_MEDIA = 1001;
    private static final int TYPE_RC = 1002;
    private static final int TYPE_CAST_CONTROL = 1003;

    /**
     * Static, so every session in the process shares it. It is set from magic-link JSON. It lets
     * connectDevice accept a device in any state, stops PausedState from dropping VTP, and stops
     * PlayingState from arming the play-response timer.
     */
    public static boolean isMagicLink = false;

    /**
     * Static copy of the magic-link device id; magicLinkDeviceId holds the same value per
     * instance, and destroy resets both.
     */
    public static String magicDeviceId = null;

    /**
     * Set when magic-link JSON reports remote_devtype 7, cleared for any other value and on
     * destroy.
     */
    public static boolean specialDevTypeFlag = false;

    /**
     * Static extra info from the last accepted connectDevice, reset to an empty string whenever
     * DisconnectedState is entered. Session state callbacks, setup events, link notifications and
     * tagged display data all read this shared value.
     */
    public static String extInfo = "";

    /**
     * Receives display-mode and frame-timestamp data from MediaListener. It is guarded by
     * displayLock because caller threads set it and media callbacks read it.
     */
    public DisplayInfoChangeProcessor displayInfoProcessor;

    public final Object displayLock = new Object();

    public final int sessionId;

    public final int sessionType;

    /**
     * Feature ids copied into every negotiation by buildNegotiationCapability, filled once by
     * initFeatureSet in the constructor.
     */
    public Set<Integer> featureSet = new HashSet<>();

    public Context context;

    public MediaManager mediaManager;

    public RemoteController remoteCtrlManager;

    /**
     * Null whenever no setup has started media, so every reader null-checks it;
     * DisconnectedState.enter clears it.
     */
    public TorriNiaParams negotiatedCapability;

    /**
     * Media formats from the last MSG_SETUP, handed to the remote controller when it connects.
     */
    public CastMediaFormats mediaNegotiation;

    public RtspController rtspController;

    public RtcpController rtcpController;

    public CallbackManager callbackManager;

    public DeviceRegistry deviceRegistry;

    public TorriNiaManager torriNiaManager;

    public MagicLinkManager magicLinkManager;

    public SessionCallback magicLinkController;

    /**
     * Device of the current attempt, set when DisconnectedState accepts MSG_CONNECT_DEVICE.
     * DisconnectingState or DisconnectedState.enter clears it. Module starts and VTP port lookups
     * use it.
     */
    public ProjectionDevice projectionDevice;

    /**
     * Capability from setCapability, applied at the next connect; null leaves the TorriNiaParams
     * defaults in the offer.
     */
    public TorriNiaCapability torriNiaCapability;

    public ReportInfo reportInfo = new ReportInfo();

    /**
     * True while ConnectedState or one of its children is active; gates media statistics and
     * remote-control key events.
     */
    public boolean mediaStarted;

    /**
     * True only while PlayingState holds a successful media play; gates sendRemoteCtrlEvent.
     */
    public boolean remoteCtrlStarted;

    public boolean firstConnect = true;

    /**
     * Last ConnectMagicState read from JSON; any non-zero value turns isMagicLink on.
     */
    public int magicLinkState = 0;

    public String magicLinkDeviceId = "";

    /**
     * Event numbers accepted by inputJsonDataForCast: 0 carries resolution JSON for leaving
     * picture-in-picture, 1 enters it, and 2 carries magic-link JSON.
     */
    public int jsonDataEvent = 0;

    public int closeEvent = 1;

    public int magicLinkEvent = 2;

    /**
     * Last code passed to setState, used to skip repeats and to log the previous state.
     */
    public int currentStateCode = STATE_DISCONNECTED;

    /**
     * State objects, wired into a tree in the constructor. processMessage returns false for
     * messages a state leaves to its parent, and DefaultState at the root consumes the rest.
     */
    public BaseState defaultState;
    public BaseState disconnectedState;
    public BaseState connectingState;
    public BaseState connectedState;
    public BaseState pausedState;
    public BaseState playingState;
    public BaseState disconnectingState;

    /**
     * Creates every state before addState so the tree can be built, and connects each helper to a
     * listener of this class. DefaultState is the root. PausedState and PlayingState sit under
     * ConnectedState, so ConnectedState's handlers for surface, window, offset, picture-in-picture
     * and disconnect apply in both. The machine starts in DisconnectedState.
     */
    public TorriNiaSession(Context context, Looper looper, int sessionId, int sessionType,
                          TorriNiaManager manager) {
        super(looper, "TorriNia-" + sessionId);
        defaultState = new DefaultState();
        disconnectedState = new DisconnectedState();
        connectingState = new ConnectingState();
        connectedState = new ConnectedState();
        pausedState = new PausedState();
        playingState = new PlayingState();
        disconnectingState = new DisconnectingState();
        this.context = context;
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        torriNiaManager = manager;
        // The manager is dereferenced here, so a null manager fails construction.
        callbackManager = torriNiaManager.getCallbacks();
        deviceRegistry = torriNiaManager.getDeviceRegistry();
        magicLinkManager = MagicLinkManager.getInstance();
        // The shared MagicLinkManager gets this session's link listener, and magicLinkController
        // is the same object, used only for shutdown calls.
        magicLinkManager.setLinkStatusListener(new MagicLinkListener());
        magicLinkController = magicLinkManager;
        mediaManager = new MediaManager(context, sessionId, new MediaListener(), callbackManager);
        remoteCtrlManager = new RemoteController(new RemoteControlListener());
        rtspController = new RtspController(new ModuleListener());
        rtcpController = new RtcpController(new OffsetListener());
        initFeatureSet();
        addState(defaultState);
        addChildState(disconnectedState, defaultState);
        addChildState(connectingState, defaultState);
        addChildState(connectedState, defaultState);
        addChildState(pausedState, connectedState);
        addChildState(playingState, connectedState);
        addChildState(disconnectingState, defaultState);
        setInitialState(disconnectedState);
        reportInfo.setPackageName(this.context.getPackageName());
    }

    /**
     * Turns a session code into a log name; codes outside 100 to 105 come back as unknown plus the
     * number, for example 7 gives unknown 7.
     */
    public final String getStateName(int code) {
        String str;
        switch (code) {
            case STATE_DISCONNECTED:
                str = "STATE_DISCONNECTED";
                break;
            case STATE_CONNECTING:
                str = "STATE_CONNECTING";
                break;
            case STATE_CONNECTED:
                str = "STATE_CONNECTED";
                break;
            case STATE_PLAYING:
                str = "STATE_PLAYING";
                break;
            case STATE_PAUSED:
                str = "STATE_PAUSED";
                break;
            case STATE_DISCONNECTING:
                str = "STATE_DISCONNECTING";
                break;
            default:
                str = "unknown " + code;
                break;
        }
        return str;
    }

    /**
     * Returns false without touching the media manager unless media is running, that is,
     * ConnectedState or a child is active.
     */
    public boolean sendMediaParams(int mediaType, long[] params, String extInfo) {
        return mediaStarted && mediaManager.setStatistics(mediaType, params);
    }

    /**
     * Registered on the media manager directly rather than through the machine, so it takes effect
     * in any state.
     */
    public boolean registerMediaListener(AvSyncCallback callback) {
        return mediaManager.addAvSyncCallback(callback);
    }

    /**
     * Runs on the caller's thread, so the state test here is only a first check. If the machine
     * has left DisconnectedState by the time the message is handled, DefaultState removes the
     * device from the registry again.
     */
    public boolean connectDevice(ProjectionDevice device, String extInfo) {
        // statistics
        ProcessReportUtil.getEntry().setInitConnEndTime(System.currentTimeMillis());

        Logger.info(TAG, "connectDevice: " + device + ", state " + getCurrentStateName() + ", ExtInfo:" + extInfo);

        // With isMagicLink set, the device, its connectable flag and the state are not checked, so
        // even a null device is posted; DisconnectedState then refuses it.
        if ((device != null && device.isConnectable() && (getCurrentState() instanceof DisconnectedState))
                || isMagicLink) {
            // The parameter shadows the static field, hence the class-qualified write; later
            // callbacks read this value.
            TorriNiaSession.extInfo = extInfo;
            deviceRegistry.addDevice(device);
            sendEventWithObject(TV_HIS_MSG_CONNECT_DEVICE, device);
            return true;
        } else {
            Logger.error(TAG, "connectDevice return directly.");
            return false;
        }
    }

    /**
     * Resets the static magic-link fields, which affects every session. It then posts MSG_RELEASE,
     * which only DefaultState handles, so media is released whatever the state, and stops the
     * machine.
     */
    public void destroy() {
        Logger.info(TAG, "destroy");
        isMagicLink = false;
        magicDeviceId = null;
        magicLinkState = 0;
        magicLinkDeviceId = "";
        specialDevTypeFlag = false;

        sendEvent(TV_HIS_MSG_RELEASE);
        quit();
    }

    /**
     * Refused when already disconnected or disconnecting, so a second request posts no duplicate
     * teardown; ConnectingState and ConnectedState carry the teardown out.
     */
    public boolean disconnect(ProjectionDevice device, String extInfo) {
        Logger.info(TAG, "disconnect " + device + ", ExtInfo:" + extInfo);

        if (device != null
                && !(getCurrentState() instanceof DisconnectedState)
                && !(getCurrentState() instanceof DisconnectingState)) {
            sendEventWithObject(TV_HIS_MSG_DISCONNECT_DEVICE, device);
            return true;
        } else {
            Logger.info(TAG, "disconnect return directly. ");
            return false;
        }
    }

    /**
     * Each key is applied on its own. For example, {"ConnectMagicState":0,"remote_devtype":7}
     * clears isMagicLink, sets specialDevTypeFlag and leaves the device id as it was. Values read
     * before a JSONException keep their new values.
     */
    public final void parseMagicLinkJson(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);

            // handle ConnectMagicState
            if (jsonObject.has("ConnectMagicState")) {
                magicLinkState = jsonObject.getInt("ConnectMagicState");
                isMagicLink = (magicLinkState != 0);
                Logger.error(TAG, "MSG_MAGICLINK, ISMAGIC : " + isMagicLink);
            }

            // handle ConnectMagicDeviceid
            if (jsonObject.has("ConnectMagicDeviceid")) {
                magicDeviceId = jsonObject.getString("ConnectMagicDeviceid");
                magicLinkDeviceId = magicDeviceId;
                // The id is looked up for a device type only so it can be reported.
                int type = ElviVikManager.getInstance().getDevTypeById(magicLinkDeviceId);
                ProcessReportUtil.getEntry().setRemoteDevType(type);
            } else {
                Logger.error(TAG, "getDefaultConnectInfo in, no magicDevId no getDevTypeById.");
            }
            if (jsonObject.has("remote_devtype")) {
                int devType = jsonObject.getInt("remote_devtype");
                specialDevTypeFlag = (devType == 7) ? true : false;
                Logger.info(TAG, "getMagicLinkParam, remote_devtype " + devType);
            }

        } catch (JSONException e) {
            Logger.error(TAG, "ERROR : MSG_MAGICLINK, JSONException : " + e.toString());
        }
    }

    /**
     * Maps a link-status tag to a report code by prefix: TCP and VTP tags count as media, REMOTE
     * tags as remote control, and RTSP tags as RTSP. Before STATE_CONNECTED has set streaming, a
     * setup-failure code is chosen, and afterwards a channel-break code. For example, an RTSP tag
     * while streaming gives RTSP_CHANNEL_BREAK, and an unmatched tag gives UNKNOWN_ERROR either
     * way.
     */
    public final int getMagicLinkErrorCodeOf(String tag) {

        Logger.debug(TAG, "getMagicLinkParentCode in, " + tag.substring(33));
        if (tag.startsWith("com.hihonor.zenravik.magiclink.TCP")
                || tag.startsWith("com.hihonor.zenravik.magiclink.VTP")) {
            if (!streaming) {
                return ApDfxConstants.AsSetupCode.MEDIA_CONNECT_FAILED.getCode();
            } else {
                return ApDfxConstants.AsBreakCode.MEDIA_CHANNEL_BREAK.getCode();
            }
        } else if (tag.startsWith("com.hihonor.zenravik.magiclink.REMOTE")) {
            if (!streaming) {
                return ApDfxConstants.AsSetupCode.RMTCTRL_CONNECT_FAILED.getCode();
            } else {
                return ApDfxConstants.AsBreakCode.RMTCTRL_CHANNEL_BREAK.getCode();
            }
        } else if (tag.startsWith("com.hihonor.zenravik.magiclink.RTSP")) {
            if (!streaming) {
                return ApDfxConstants.AsSetupCode.RTSP_CONNECT_FAILED.getCode();
            } else {
                return ApDfxConstants.AsBreakCode.RTSP_CHANNEL_BREAK.getCode();
            }
        } else {
            return ApDfxConstants.AsBreakCode.UNKNOWN_ERROR.getCode();
        }
    }

    /**
     * Copies the caller's capability onto params. A size keeps its default unless both its width
     * and height are positive, and gop or fps keep theirs when 0. For example, a 1280x720
     * capability with fps 0 sets the size and keeps the default frame rate. A null capability
     * changes nothing and is only logged.
     */
    public final void applyCapability(TorriNiaCapability capability, TorriNiaParams params) {
        String strCapability = "";
        if (capability == null) {
            strCapability = "init using default value: ";
        } else {
            // Both dimensions must be positive, so 1920x0 leaves the default size rather than
            // setting only the width.
            if (capability.getVideoWidth() > 0 && capability.getVideoHeight() > 0) {
                params.setVideoWidth(capability.getVideoWidth());
                params.setVideoHeight(capability.getVideoHeight());
            }

            if (capability.getGop() != 0) {
                params.setGop(capability.getGop());
            }

            if (capability.getFps() != 0) {
                params.setFps(capability.getFps());
            }

            Logger.info(TAG, "mExtResolution is: " + capability.configJson);

            params.setCodecs(capability.getVideoCodecType());

            if (capability.getFullScreenVideoHeight() > 0
                    && capability.getFullScreenVideoWidth() > 0) {
                params.setFullWidth(capability.getFullScreenVideoWidth());
                params.setFullHeight(capability.getFullScreenVideoHeight());
                Logger.error(TAG, "FullScreenwidth is: "
                        + capability.getFullScreenVideoWidth());
                Logger.error(TAG, "FullScreenHeight is: "
                        + capability.getFullScreenVideoHeight());
            }

            if (capability.getMainScreenVideoHeight() > 0
                    && capability.getMainScreenVideoWidth() > 0) {
                params.setMainWidth(capability.getMainScreenVideoWidth());
                params.setMainHeight(capability.getMainScreenVideoHeight());
                Logger.error(TAG, "MainScreenwidth is: "
                        + capability.getMainScreenVideoWidth());
                Logger.error(TAG, "MainScreenHeight is: "
                        + capability.getMainScreenVideoHeight());
            }
            if (capability.getSubScreenVideoHeight() > 0
                    && capability.getSubScreenVideoWidth() > 0) {
                params.setSubScreenWidth(capability.getSubScreenVideoWidth());
                params.setSubScreenHeight(capability.getSubScreenVideoHeight());
                Logger.error(TAG, "SubScreenwidth is: "
                        + capability.getSubScreenVideoWidth());
                Logger.error(TAG, "SubScreenHeight is: "
                        + capability.getSubScreenVideoHeight());
            }

            // From here on, values are copied unconditionally, zeros included.
            params.setScreenWidth(capability.getScreenWidth());

            params.setScreenHeight(capability.getScreenHeight());

            params.setDpi(capability.getDpi());
            params.setBitrate(capability.getBitrate());
            params.setVbrMin(capability.getMinBitrate());
            params.setVbrMax(capability.getMaxBitrate());
            params.setFeatureFlags(capability.getEncodeProfile());

            params.setIntParams(capability.getIntParams());
            params.setFloatParams(capability.getFloatParams());
            params.setLongParams(capability.getLongParams());
            params.setStringParams(capability.getStringParams());

            strCapability = "init param: ";
        }
        Logger.info(TAG, strCapability + params.describeVideo());
    }

    /**
     * Builds the parameters offered in RTSP negotiation. It sets the fixed version 1.1, the
     * device's type and subtype, this sink's VTP support and the caller's capability. The fixed
     * feature ids follow, then remote-control and media capability. The device must be non-null;
     * DisconnectedState checks it before calling.
     */
    public final TorriNiaParams buildNegotiationCapability(TorriNiaCapability capability,
                                                          ProjectionDevice device) {
        TorriNiaParams torriNiaParams = new TorriNiaParams();
        torriNiaParams.setVersion(1.1);
        torriNiaParams.setDeviceType(device.getDeviceType());
        torriNiaParams.setDeviceSubtype(device.getDeviceSubtype());
        Logger.info(TAG, "init param device: " + torriNiaParams.getDeviceType()
                + " subtype: " + torriNiaParams.getDeviceSubtype());
        torriNiaParams.setVtpSupported(FtSocket.isSupported());
        Logger.info(TAG, "init sink support vtp flag " + torriNiaParams.isVtpSupported());

        applyCapability(capability, torriNiaParams);

        for (Integer feature : featureSet) {
            Logger.info(TAG, "init feature set " + feature.toString());
            torriNiaParams.getFeatureSet().add(feature);
        }
        // The remote controller writes its own capability fields straight into the params object.
        if (remoteCtrlManager != null) {
            remoteCtrlManager.getRemoteControllerCapability(torriNiaParams);
        }
        if (mediaManager != null) {
            torriNiaParams.setMediaCapability(
                    mediaManager.getMediaCapability(device.getDeviceType()));
            Logger.info(TAG, "init media capability " + torriNiaParams.getMediaCapability());
        }
        return torriNiaParams;
    }

    public final void initFeatureSet() {
        featureSet.add(101);
        featureSet.add(103);
    }

    /**
     * Dispatches on the numbers in jsonDataEvent, closeEvent and magicLinkEvent. Events 0 and 1
     * are posted to the machine and take effect only in ConnectedState or its children; elsewhere
     * DefaultState drops them. A null JSON is refused for events 0 and 2 but is not looked at for
     * event 1.
     */
    public boolean inputJsonDataForCast(int event, String jsonData, String tag) {
        Logger.debug(TAG, "inputJsonDataForCast in, event is " + event + ", jsonData is " + jsonData);
        if (event == jsonDataEvent) {
            if (jsonData == null) {
                return false;
            }
            sendEventWithObject(TV_HIS_MSG_EXIT_PIC_IN_PIC, jsonData);
            return true;
        } else if (event == closeEvent) {
            sendEvent(TV_HIS_MSG_ENTER_PIC_IN_PIC);
            return true;
        } else if (event == magicLinkEvent) {
            if (jsonData == null) {
                return false;
            }
            // Parsed at once on the calling thread, not on the machine, updating the static flags
            // that connectDevice and the states read.
            parseMagicLinkJson(jsonData);
            return true;
        } else {
            Logger.error(TAG, "ERROR : inputJsonDataForCast out without matched event");
            return false;
        }
    }

    /**
     * Log names for message ids. Ids without a case, such as MSG_CONNECT_DEVICE, the two timeouts
     * and MSG_RELEASE, log as unknown.
     */
    @Override
    public String getMessageName(int msg) {
        switch (msg) {
            case TV_HIS_MSG_SETUP:
                return "MSG_SETUP";
            case TV_HIS_MSG_SETUP_SUCCESS:
                return "MSG_SETUP_SUCCESS";
            case TV_HIS_MSG_SETUP_FAILED:
                return "MSG_SETUP_FAILED";
            case TV_HIS_MSG_SETUP_DONE:
                return "MSG_SETUP_DONE";
            case TV_HIS_MSG_DISCONNECT_DEVICE:
                return "MSG_DISCONNECT";
            case TV_HIS_MSG_SET_SURFACE:
                return "MSG_SET_SURFACE";
            case TV_HIS_MSG_NOTIFY_OFFSET:
                return "MSG_NOTIFY_OFFSET";
            case TV_HIS_MSG_PLAY:
                return "MSG_PLAY";
            case TV_HIS_MSG_PAUSE:
                return "MSG_PAUSE";
            case TV_HIS_MSG_SET_RC_PARA:
                return "MSG_SET_RC_PARA";
            case TV_HIS_MSG_PLAY_REQ:
                return "MSG_PLAY_REQ";
            case TV_HIS_MSG_PLAY_RSP:
                return "MSG_PLAY_RSP";
            case TV_HIS_MSG_PAUSE_REQ:
                return "MSG_PAUSE_REQ";
            case TV_HIS_MSG_PAUSE_RSP:
                return "MSG_PAUSE_RSP";
            case TV_HIS_MSG_STOP_VTP_DELAY:
                return "MSG_STOP_VTP_DELAY";
            case TV_HIS_MSG_ENTER_PIC_IN_PIC:
                return "MSG_TV_ENTER_PIC_IN_PIC";
            case TV_HIS_MSG_EXIT_PIC_IN_PIC:
                return "MSG_TV_EXIT_PIC_IN_PIC";
            default:
                // NO ,LOG HERE
        }
        return "unknown";
    }

    /**
     * Tests each state class separately because PausedState and PlayingState extend BaseState, not
     * ConnectedState. The current state is read on the calling thread, so the answer can be stale
     * by the time a posted message is handled.
     */
    public final boolean isActiveState() {
        return (getCurrentState() instanceof PlayingState)
                || (getCurrentState() instanceof PausedState)
                || (getCurrentState() instanceof ConnectedState);
    }

    /**
     * Also true in ConnectingState, so surface and window calls are accepted during setup and then
     * deferred there until setup ends.
     */
    public final boolean isConnectedState() {
        return isActiveState()
                || (getCurrentState() instanceof ConnectingState);
    }

    /**
     * True only when the current device has type 5 and subtype 51; no device or any other pair
     * gives false.
     */
    public boolean isPadDevice() {
        if (projectionDevice == null) {
            Logger.info(TAG, "isPadDevice, device is null.");
            return false;
        }

        if (projectionDevice.getDeviceType() != 5) {
            Logger.info(TAG, "isPadDevice, type is not MATEBOOK.");
            return false;
        }

        if (projectionDevice.getDeviceSubtype() != 51) {
            Logger.info(TAG, "isPadDevice, subtype is not SUB_PAD.");
            return false;
        }

        Logger.info(TAG, "isPadDevice, is pad.");
        return true;
    }

    /**
     * Posts a local pause. Only PlayingState acts on it; in PausedState the message falls through
     * ConnectedState to DefaultState and is dropped.
     */
    public boolean pause(ProjectionDevice device, String extInfo) {
        Logger.info(TAG, "pause " + device + ", ExtInfo:" + extInfo);

        if (device == null) {
            Logger.info(TAG, "pause return directly. ");
            return false;
        }

        if (isActiveState()) {
            sendEventWithObject(TV_HIS_MSG_PAUSE, device);
            return true;
        } else {
            Logger.error(TAG, "pause return false. " + getCurrentStateName());
            return false;
        }
    }

    /**
     * Posts a local play without the device. PausedState acts on it, while in PlayingState
     * DefaultState drops it.
     */
    public boolean play(ProjectionDevice device, String extInfo) {
        Logger.info(TAG, "play " + device + ", ExtInfo:" + extInfo);

        if (device == null) {
            Logger.info(TAG, "play return directly. ");
            return false;
        }

        if (isActiveState()) {
            sendEvent(TV_HIS_MSG_PLAY);
            return true;
        } else {
            Logger.error(TAG, "play return false. " + getCurrentStateName());
            return false;
        }
    }

    /**
     * Returns null rather than an empty array when media is not running, so callers must check.
     */
    public long[] getMediaParams(int mediaType, String extInfo) {
        if (mediaStarted) {
            return mediaManager.getStatistics(mediaType);
        } else {
            return null;
        }
    }

    public boolean removeMediaListener(AvSyncCallback callback) {
        return mediaManager.removeAvSyncCallback(callback);
    }

    /**
     * Key events need only running media, unlike sendRemoteCtrlEvent, which needs PlayingState.
     */
    public boolean sendRemoteCtrlKeyEvent(RemoteCtrlKeyEvent event, String extInfo) {
        if (mediaStarted) {
            return remoteCtrlManager.addInputEvent(event);
        } else {
            Logger.info(TAG, "state error. " + getCurrentStateName());
            return false;
        }
    }

    public boolean sendRemoteCtrlEvent(RemoteCtrlEvent event, String extInfo) {
        if (remoteCtrlStarted) {
            return remoteCtrlManager.addInputEvent(event);
        } else {
            Logger.info(TAG, "send remote ctrl event state error." + getCurrentStateName());
            return false;
        }
    }

    /**
     * True from STATE_CONNECTED until STATE_DISCONNECTED. Failure reports use it to choose a
     * setup-failure code (false) or a channel-break code (true).
     */
    public boolean streaming = false;

    /**
     * Records a new session code and sends the mapped callback code through onSessionState,
     * stamping report timings on the way. Repeating the current code does nothing.
     * STATE_CONNECTING and STATE_DISCONNECTING are recorded but leave through the default branch
     * before any callback. For example, going from STATE_PAUSED to STATE_PLAYING sends 4005 and
     * stamps the play-end, rendering-start and first-frame-wait times.
     */
    public final void setState(int newState) {
        Logger.info(TAG, "send state " + getStateName(newState)
                + ", lasted state: " + getStateName(currentStateCode));
        if (currentStateCode == newState) {
            return;
        }

        // When torriNiaManager is null, the new code is not recorded at all.
        if (torriNiaManager != null) {
            // Starts as the old code, but every branch that reaches onSessionState overwrites it.
            int callbackState = currentStateCode;
            currentStateCode = newState;

            switch (newState) {
                case STATE_DISCONNECTED:
                    callbackState = 4004;
                    streaming = false;
                    // The report entry is reset on disconnect, so the next connect's timings start
                    // fresh.
                    ProcessReportUtil.resetEntry(false);
                    break;
                case STATE_CONNECTED:
                    // pause start
                    callbackState = 4003;
                    ProcessReportUtil.getEntry().setConnectEndTime(System.currentTimeMillis());
                    ProcessReportUtil.getEntry().setPauseStartTime(System.currentTimeMillis());
                    streaming = true;
                    break;
                case STATE_PLAYING:

                    // play end ,rending start,fff start
                    callbackState = 4005;
                    ProcessReportUtil.getEntry().setPlayEndTime(System.currentTimeMillis());
                    ProcessReportUtil.getEntry().setRendingStartTime(System.currentTimeMillis());
                    ProcessReportUtil.getEntry().setFirstFrameWaitStartTime(
                            System.currentTimeMillis());
                    break;
                case STATE_PAUSED:
                    // pause end + play start
                    callbackState = 4006;
                    ProcessReportUtil.getEntry().setPauseEndTime(System.currentTimeMillis());
                    ProcessReportUtil.getEntry().setPlayStartTime(System.currentTimeMillis());
                    break;
                default:
                    return;
            }
            torriNiaManager.onSessionState(sessionId, callbackState, extInfo);
        }
    }

    /**
     * Accepted only while disconnected, so a change cannot alter a negotiation in progress; the
     * value is used at the next connect.
     */
    public boolean setCapability(TorriNiaCapability capability, String extInfo) {
        Logger.info(TAG, "set capability " + capability);

        if (capability != null && (getCurrentState() instanceof DisconnectedState)) {
            torriNiaCapability = capability;
            return true;
        } else {
            Logger.error(TAG, "setCapability return directly.");
            return false;
        }
    }

    /**
     * Holding displayLock makes the swap wait for any display or timestamp delivery in progress;
     * setting null stops delivery.
     */
    public void setDisplayInfoProcessor(DisplayInfoChangeProcessor displayInfoProcessor, String extInfo) {
        synchronized (displayLock) {
            this.displayInfoProcessor = displayInfoProcessor;
            Logger.info(TAG, "setDisplayInfoChangeProcessor OK, processor is null: "
                    + (displayInfoProcessor == null));
        }
    }

    /**
     * All four keys must be present; the first missing one is logged and nothing is applied.
     * Bundles built by setWindowSize always carry all four.
     */
    public final void applyWindowParams(Bundle bundle) {
        if (!bundle.containsKey("winWidth")) {
            Logger.error(TAG, "MSG_SET_RC_PARA in, but unable to get winWidth");
            return;
        }
        int width = bundle.getInt("winWidth");
        if (!bundle.containsKey("winHeight")) {
            Logger.error(TAG, "MSG_SET_RC_PARA in, but unable to get winHeight");
            return;
        }
        int height = bundle.getInt("winHeight");
        if (!bundle.containsKey("winX")) {
            Logger.error(TAG, "MSG_SET_RC_PARA in, but unable to get winX");
            return;
        }
        int x = bundle.getInt("winX");
        if (!bundle.containsKey("winY")) {
            Logger.error(TAG, "MSG_SET_RC_PARA in, but unable to get winY");
            return;
        }
        int y = bundle.getInt("winY");
        remoteCtrlManager.setSurfaceWinDimensions(width, height, x, y);
    }

    public void setDisplayCallback(RemoteCtrlEventProcessor callback, String extInfo) {
        remoteCtrlManager.setEventProcessor(callback, extInfo);
    }

    /**
     * Packs the window into a Bundle so it travels as one message; ConnectingState defers it until
     * setup ends.
     */
    public boolean setWindowSize(int width, int height, int x, int y, String extInfo) {
        if (isConnectedState()) {
            Bundle bundle = new Bundle();
            bundle.putInt("winWidth", width);
            bundle.putInt("winHeight", height);
            bundle.putInt("winX", x);
            bundle.putInt("winY", y);
            sendEventWithObject(TV_HIS_MSG_SET_RC_PARA, bundle);
            return true;
        } else {
            Logger.info(TAG, "state error . " + getCurrentStateName());
            return false;
        }
    }

    /**
     * Invalid surfaces are refused before the state check. A valid surface is deferred during
     * setup and handed to media in ConnectedState or its children.
     */
    public boolean setSurface(Surface surface, String extInfo) {
        Logger.info(TAG, "setSurface  " + surface);

        if (surface == null || !surface.isValid()) {
            Logger.info(TAG, "setSurface fail,because of invalid surface");
            return false;
        }

        if (isConnectedState()) {
            sendEventWithObject(TV_HIS_MSG_SET_SURFACE, surface);
            return true;
        } else {
            Logger.error(TAG, "setSurface return false. " + getCurrentStateName());
            return false;
        }
    }

    /**
     * Receives RTCP clock updates. Only the offset reaches the machine, as a boxed long that
     * ConnectedState passes to media and ConnectingState defers.
     */
    public class OffsetListener implements PlaybackClock {

        @Override
        public void onDropRate(double rate) {
            Logger.error(TAG, "onReport.");
        }

        @Override
        public void onLatencyUpdate(long latency) {
            Logger.error(TAG, "onUpdateLatency." + latency);
        }

        @Override
        public void onOffset(long offset) {
            Logger.info(TAG, "onOffset." + offset);
            sendEventWithObject(TV_HIS_MSG_NOTIFY_OFFSET, offset);
        }
    }

    public class ModuleListener implements PlayerControls {

        @Override
        public boolean onSetup(TorriNiaParams params, int mediaPort, int remoteCtlPort) {
            // Only ConnectingState acts on MSG_SETUP; the state is not checked here, because the
            // RTSP connect starts before the machine has moved to ConnectingState and a quick
            // source can finish the negotiation first.
            TorriNiaSession.this.sendMessage(TorriNiaSession.this.obtainMessage(
                    TV_HIS_MSG_SETUP, mediaPort, remoteCtlPort, params));
            // statistics
            ProcessReportUtil.getEntry().setRtspNegoEndTime(System.currentTimeMillis());
            return true;
        }

        /**
         * Source-side pause request. It is accepted while connecting too, where ConnectingState
         * defers it, and only PlayingState acts on it, moving to PausedState without telling the
         * source back.
         */
        @Override
        public boolean requestPause() {
            if (isConnectedState()) {
                TorriNiaSession.this.sendEvent(TV_HIS_MSG_PAUSE_REQ);
                return true;
            }

            Logger.info(TAG, "pause request failed, state error: " + TorriNiaSession.this.getCurrentStateName());
            return false;
        }

        /**
         * Source-side play request. In PausedState it sends the NeedSetSurface event and moves to
         * PlayingState without a local play call.
         */
        @Override
        public boolean requestPlay() {
            if (isConnectedState()) {
                TorriNiaSession.this.sendEvent(TV_HIS_MSG_PLAY_REQ);
                return true;
            }

            Logger.info(TAG, "play request failed, state error: " + TorriNiaSession.this.getCurrentStateName());
            return false;
        }

        /**
         * Posts any id the controller gives, without a state check, and always returns true.
         */
        @Override
        public boolean sendEvent(int what) {
            TorriNiaSession.this.sendEvent(what);
            return true;
        }

        /**
         * Reports a teardown from the source as a setup failure before streaming or as a link
         * break after, then starts disconnecting.
         */
        @Override
        public void onTearDown() {
            Logger.error(TAG, "tearDown.");
            if (!streaming) {
                ProcessReportUtil.getEntry().setAsSetupCodeAndReport(
                        ApDfxConstants.AsSetupCode.RECEIVE_TEARDOWN.getCode(), true);
                ProcessReportUtil.reportFailed(ApDfxConstants.E2eFailType.MEDIA_STATUS,
                        "" + ApDfxConstants.AsSetupCode.RECEIVE_TEARDOWN.getCode());
            } else {
                ProcessReportUtil.getEntry().setLinkFailCodeAndReport(ApDfxConstants.AsBreakCode.RECEIVE_TEARDOWN.getCode(),
                        true);
            }
            TorriNiaSession.this.sendEvent(TV_HIS_MSG_DISCONNECT_DEVICE);
        }

        @Override
        public void onError() {
            Logger.error(TAG, "notifyError.");
            TorriNiaSession.this.sendEvent(TV_HIS_MSG_DISCONNECT_DEVICE);
        }

        /**
         * Returns -1 in any later state, so only a setup can get a VTP port here; PausedState asks
         * media directly when resuming.
         */
        @Override
        public int getVtpPort() {
            // DisconnectedState too: the RTSP connect starts before the machine has moved to
            // ConnectingState, and a quick source can ask for SETUP first.
            if (TorriNiaSession.this.getCurrentState() instanceof ConnectingState
                    || TorriNiaSession.this.getCurrentState() instanceof DisconnectedState) {
                return mediaManager.getVtpPorts(projectionDevice, 2);
            }
            return -1;
        }

        @Override
        public void notifyCustomParams(String protocol, String mediaCustom) {
            Logger.debug(TAG, "notifyModuleCustomParamsNegotiation in");
            if (mediaManager == null) {
                return;
            }

            Logger.info(TAG, "notify media negotiation.");
            rtspController.setCustomParams(mediaCustom);
        }

        /**
         * Ignores calls with a -1 module or operation or a null tag. Only media events are acted
         * on, through mediaManager.onRtspAction; RTSP, remote-control and cast-control events are
         * only logged, and unknown modules log an error.
         */
        @Override
        public void notifyEventChange(int module, int operation, String tag) {
            if (module == -1 || operation == -1 || tag == null) {
                Logger.error(TAG, "notify event change fail, module "
                        + module + " event " + operation + " param " + tag);
                return;
            }
            Logger.info(TAG, "notify event change module " + module + " event " + operation);
            switch (module) {
                case TYPE_RTSP:
                    Logger.info(TAG, "rtsp notify event change, module " + module);
                    break;
                case TYPE_MEDIA:
                    if (mediaManager != null) {
                        mediaManager.onRtspAction(operation, tag);
                    }
                    break;
                case TYPE_RC:
                    if (remoteCtrlManager != null) {
                        Logger.info(TAG, "remote control notify event change, module " + module);
                    }
                    break;
                case TYPE_CAST_CONTROL:
                    Logger.info(TAG, "cast control notify event change, module " + module);
                    break;
                default : Logger.error(TAG, "unknown module notify event change module " + module);
            }
        }
    }

    /**
     * Turns magic-link status into session notifications and disconnects. Types 0 and 1 both
     * notify the manager first. Type 1 also reports a code from getMagicLinkErrorCodeOf together
     * with the raw status. Unknown types return without disconnecting.
     */
    public class MagicLinkListener implements LinkStatusListener {
        @Override
        public void onLinkStatusChange(int action, int status, String tag, int type) {
            String description = "";
            // The state is read once, so the test and the log agree.
            BaseState state = getCurrentState();
            Logger.info(TAG, "onLinkStatusChange in," + tag.substring(33)
                    + ", code:" + status + ", status:" + type + ", state:" + state);
            // With no manager, nothing is notified or torn down.
            if (torriNiaManager != null) {
                description = "MagicLinkStatusCode:" + status;
            } else {
                Logger.error(TAG, "onLinkStatusChange, mTorriNiaManager null.");
                return;
            }
            switch (type) {
                case 0:
                    torriNiaManager.notifySessionStatus(sessionId, action, description, extInfo);
                    // PausedState and PlayingState are children of ConnectedState in the state
                    // tree but not Java subclasses of it, so they are tested on their own. In
                    // DisconnectedState, this branch closes the RTSP session, the RTCP controller
                    // and remote control itself and returns without posting a disconnect.
                    if (!(state instanceof ConnectingState
                            || state instanceof DisconnectingState
                            || state instanceof ConnectedState
                            || state instanceof PausedState
                            || state instanceof PlayingState)) {
                        Logger.info(TAG, "onLinkStatusChange, state is not handled.");
                        magicLinkController.shutdown();
                        rtspController.closeSession();
                        rtcpController.stop();
                        remoteCtrlManager.disconnect();
                        return;
                    }
                    break;
                case 1:
                    torriNiaManager.notifySessionStatus(sessionId, action, description, extInfo);

                    // statistics
                    int scode = getMagicLinkErrorCodeOf(tag);
                    // Before streaming, the status goes out as a setup failure with the status as
                    // sub-code; once streaming, it goes out as a link break.
                    if (!streaming) {
                        ProcessReportUtil.getEntry().setAsSetupCodeAndReport(scode, false);
                        ProcessReportUtil.getEntry().setAsSetupSubCodeAndReport(status);
                        ProcessReportUtil.reportFailed(ApDfxConstants.E2eFailType.MAGIC_LINK,
                                "" + status);
                    } else {
                        ProcessReportUtil.getEntry().setLinkFailCodeAndReport(scode, false);
                        ProcessReportUtil.getEntry().setLinkFailSubCodeAndReport(status);
                    }
                    break;
                default:
                    Logger.error(TAG, "onLinkStatusChange, unknown action.");
                    return;
            }
            // Reached for type 1, and for type 0 in a connecting, connected or disconnecting
            // state. ConnectingState and ConnectedState turn it into a teardown, and
            // DisconnectingState into the final cleanup.
            sendEvent(TV_HIS_MSG_DISCONNECT_DEVICE);
        }
    }

    /**
     * Media module callbacks. Success and failure post setup results tagged TYPE_MEDIA, and
     * disconnects and data errors post MSG_DISCONNECT_DEVICE. Display and timestamp data go
     * straight to displayInfoProcessor on the callback thread.
     */
    public class MediaListener implements CastCallback {

        public String logPrefix = "Media ";

        @Override
        public void onDisconnected() {
            Logger.info(TAG, logPrefix + "media onDisconnected.");
            sendEvent(TV_HIS_MSG_DISCONNECT_DEVICE);
        }

        @Override
        public void onConnectedSuccess() {
            Logger.info(TAG, logPrefix + "onConnectedSuccess.");
            // Acted on by ConnectingState; in DisconnectedState a late success makes the media
            // stop again.
            sendEventWithArg(TV_HIS_MSG_SETUP_SUCCESS, TYPE_MEDIA);
        }

        @Override
        public void onConnectedFail() {
            Logger.info(TAG, logPrefix + "media onConnectedFail.");
            sendEventWithArg(TV_HIS_MSG_SETUP_FAILED, TYPE_MEDIA);
        }

        @Override
        public void onDataError() {
            Logger.info(TAG, logPrefix + "onDataError ");
            sendEvent(TV_HIS_MSG_DISCONNECT_DEVICE);
        }

        @Override
        public void onError(String info) {
            // Nothing to do
        }

        /**
         * Serializes the display state as UTF-8 JSON and passes it as data type 0, tagged with
         * extInfo when that is non-empty. The lock keeps the processor from being swapped
         * mid-call. Remote, JSON and encoding errors are logged and the data is dropped.
         */
        @Override
        public void onDisplayInfoChange(int displayMode, int videoWidth, int videoHeight,
                int rotation, boolean navigationBarShowing) {
            Logger.error(TAG, "rtpExpandDisplayInfoChange, displayMode: "
                    + displayMode + " videoWidth: " + videoWidth + " videoHeight: " + videoHeight);
            synchronized (displayLock) {
                try {
                    if (displayInfoProcessor == null) {
                        Logger.error(TAG, "mDisplayInfoChangeProcessor is null");
                        return;
                    }
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("displayMode", displayMode);
                    jsonObj.put("videoWidth", videoWidth);
                    jsonObj.put("videoHeight", videoHeight);
                    jsonObj.put("rotation", rotation);
                    jsonObj.put("isNavigationBarShowing", navigationBarShowing);
                    byte[] data = jsonObj.toString().getBytes("UTF-8");
                    if (!TextUtils.isEmpty(extInfo)) {
                        displayInfoProcessor.processDisplayDataWithTag(
                                0,
                                data.length, data, extInfo);
                    } else {
                        displayInfoProcessor.processDisplayData(
                                0,
                                data.length, data);
                    }
                } catch (RemoteException e) {
                    Logger.error(TAG, "mDisplayInfoChangeProcessor, remote exception");
                } catch (JSONException e) {
                    Logger.error(TAG, "mDisplayInfoChangeProcessor, json exception");
                } catch (UnsupportedEncodingException e) {
                    Logger.error(TAG, "mDisplayInfoChangeProcessor, unsupported Encoding exception");
                }
            }
        }

        /**
         * Forwards the frame timestamp, plus the current System.nanoTime, as data type 1. This
         * happens only when the negotiated source has type 5 with subtype 0, or type 1001 or 1002.
         * The field is read once into a local, so every check sees one object even if
         * DisconnectedState clears the field meanwhile.
         */
        @Override
        public void onTimestamp(long timestamp) {
            TorriNiaParams capability = negotiatedCapability;
            if (capability != null && ((capability.getSourceDeviceType() == 5
                    && capability.getSourceDeviceSubtype() == 0)
                            || capability.getSourceDeviceType() == 1001
                            || capability.getSourceDeviceType() == 1002)) {
                synchronized (displayLock) {
                    if (displayInfoProcessor == null) {
                        Logger.error(TAG, "onReportVideoTimestamp, mDisplayInfoChangeProcessor is null");
                        return;
                    }
                    try {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("frameTime", timestamp);
                        jsonObj.put("currentTime", System.nanoTime());
                        byte[] data = jsonObj.toString().getBytes("UTF-8");
                        displayInfoProcessor.processDisplayData(1,
                                data.length, data);
                    } catch (RemoteException e) {
                        Logger.error(TAG, "onReportVideoTimestamp, remote exception");
                    } catch (JSONException e) {
                        Logger.error(TAG, "onReportVideoTimestamp, json exception");
                    } catch (UnsupportedEncodingException e) {
                        Logger.error(TAG, "onReportVideoTimestamp, unsupported Encoding exception");
                    }
                }
            }
        }

        @Override
        public void onPesExpandData(byte[] data) {
            // Nothing to do
        }

        @Override
        public void onNetworkQuality(int quality) {
            // Nothing to do
        }

        @Override
        public void onSsrcError(int curSsrc, int ssrc) {
            // Nothing to do
        }

        @Override
        public void onMessage(int event, String param) {
            // Nothing to do
        }

        @Override
        public void onRecvLoss(int ssrc, int oldRecvNum, int currRecvNum) {
            // Nothing to do
        }

        /**
         * Passes the new video size to remote control, except for device type 4 or when no device
         * is set.
         */
        @Override
        public void onResolutionChanged(int width, int height) {
            if (projectionDevice != null
                    && (projectionDevice.getDeviceType() != 4)) {
                Logger.info(TAG, "onMediaFormatChange , width:" + width + "height:" + height);
                remoteCtrlManager.setVideoDimensions(width, height);
            }
        }

        @Override
        public void onRecvCsrc(int[] csrc) {
            // Nothing to do
        }
    }

    /**
     * Remote-control callbacks, mirroring MediaListener but tagged TYPE_RC, so ConnectingState can
     * track the second module.
     */
    public class RemoteControlListener implements PlaybackCallback {

        public String logPrefix = "RemoteControl ";

        @Override
        public void onDisconnected() {
            Logger.info(TAG, logPrefix + "media onDisconnected.");
            sendEvent(TV_HIS_MSG_DISCONNECT_DEVICE);
        }

        @Override
        public void onConnectedSuccess() {
            Logger.info(TAG, logPrefix + "onConnectedSuccess.");
            sendEventWithArg(TV_HIS_MSG_SETUP_SUCCESS, TYPE_RC);
        }

        @Override
        public void onConnectedFail() {
            Logger.info(TAG, logPrefix + "media onConnectedFail.");
            sendEventWithArg(TV_HIS_MSG_SETUP_FAILED, TYPE_RC);
        }

        @Override
        public void onDataError() {
            Logger.info(TAG, logPrefix + "onDataError ");
            sendEvent(TV_HIS_MSG_DISCONNECT_DEVICE);
        }
    }

    /**
     * Root state: consumes every message no child handles, so unknown or late ids are dropped
     * without error. A connect that arrives outside DisconnectedState lands here, and its device
     * is removed from the registry that connectDevice added it to. MSG_RELEASE always lands here.
     */
    public class DefaultState extends BaseState {

        public DefaultState() {
            super("TorriNia-" + sessionId, "DefaultState");
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.info(TAG, "DefaultState " + getMessageName(msg.what));
            switch (msg.what) {
                case TV_HIS_MSG_CONNECT_DEVICE:
                    ProjectionDevice device = (ProjectionDevice) msg.obj;
                    deviceRegistry.removeDevice(device);
                    break;
                case TV_HIS_MSG_RELEASE:
                    mediaManager.release();
                    break;
                default:
                    // NO ,LOG HERE
                    break;
            }
            return true;
        }
    }

    /**
     * Idle state. It handles a connect and a module success that arrives after setup was
     * abandoned; everything else goes to DefaultState.
     */
    public class DisconnectedState extends BaseState {

        public DisconnectedState() {
            super("TorriNia-" + sessionId, "DisconnectedState");
        }

        /**
         * Clears the previous attempt: negotiated params, device and media. extInfo is reset after
         * setState, so the STATE_DISCONNECTED callback still carries the value from the connect.
         */
        @Override
        public void enter() {
            Logger.info(TAG, "DisconnectedState enter.");
            negotiatedCapability = null;
            if (projectionDevice != null) {
                deviceRegistry.removeDevice(projectionDevice);
                projectionDevice = null;
            }
            mediaManager.stop();
            setState(STATE_DISCONNECTED);

            // reset extInfo
            extInfo = "";
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.info(TAG, "DisconnectedState " + getMessageName(msg.what));
            switch (msg.what) {
                case TV_HIS_MSG_CONNECT_DEVICE:
                    ProjectionDevice device = (ProjectionDevice) msg.obj;
                    // Only a magic-link connect can post a null device; it is refused here and the
                    // session stays disconnected.
                    if (device == null) {
                        Logger.error(TAG, "device missed, so bad.");
                        setState(STATE_DISCONNECTED);
                        break;
                    }

                    // build and cache negotiation info
                    TorriNiaParams params = buildNegotiationCapability(torriNiaCapability, device);

                    // The offer is given to the RTSP controller and projectionDevice is set before
                    // connect, because RTSP callbacks such as getVtpPort can use the device before
                    // this state changes.
                    rtspController.setParams(params);
                    projectionDevice = device;
                    rtspController.connect(device);
                    // The video codec starts now, using the codec named in the offer, before the
                    // source answers.
                    mediaManager.startVideoMediaCodec(true,
                            projectionDevice.getDeviceType(), params.getVideoCodecName());
                    // One 30 s timer covers the whole setup; ConnectingState cancels it on
                    // MSG_SETUP, on disconnect or on completion.
                    sendMessageDelayed(obtainMessage(TV_HIS_MSG_SETUP_TIMEOUT),
                            SETUP_CHANNEL_TIME_OUT);
                    // STATE_CONNECTING is recorded before the transition but sends no callback.
                    setState(STATE_CONNECTING);
                    transitionTo(connectingState);
                    break;
                // A module can report success after setup timed out or failed; it is stopped again
                // here, so nothing keeps running while disconnected.
                case TV_HIS_MSG_SETUP_SUCCESS:
                    int what = msg.arg1;
                    if (what == TYPE_MEDIA) {
                        mediaManager.stop();
                        rtcpController.stop();
                    } else if (what == TYPE_RC) {
                        remoteCtrlManager.disconnect();
                    }
                    break;
                default:
                    // NO ,LOG HERE
                    return false;
            }
            return true;
        }
    }

    /**
     * Waits for RTSP negotiation, starts media and, when a port is given, remote control, then
     * tracks their results in mediaState and rcState. Setup succeeds once media has started and
     * remote control has either started or was never started. A module failure, a missing media
     * port, the timeout or a disconnect sends the machine back.
     */
    public class ConnectingState extends BaseState {

        public ModuleState mediaState;

        public ModuleState rcState;

        public ConnectingState() {
            super(TAG, "ConnectingState");
        }

        @Override
        public void enter() {
            Logger.info(TAG, "ConnectingState enter.");
            // Both modules restart as idle on each attempt, so results from an earlier attempt
            // cannot count.
            mediaState = rcState = ModuleState.STATE_IDLE;
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.info(TAG, "ConnectingState " + getMessageName(msg.what));
            switch (msg.what) {
                case TV_HIS_MSG_SET_SURFACE:
                case TV_HIS_MSG_PLAY:
                case TV_HIS_MSG_PAUSE:
                case TV_HIS_MSG_SET_RC_PARA:
                case TV_HIS_MSG_PAUSE_REQ:
                case TV_HIS_MSG_PLAY_REQ:
                case TV_HIS_MSG_NOTIFY_OFFSET:
                    // Requests that come in before setup completes, and an RTCP offset measured
                    // meanwhile, are deferred and handled after the machine leaves this state.
                    deferMessage(msg);
                    break;
                case TV_HIS_MSG_SETUP_SUCCESS:
                    onModuleStarted(msg.arg1);
                    break;
                case TV_HIS_MSG_SETUP:
                    removeMessages(TV_HIS_MSG_SETUP_TIMEOUT);
                    handleSetupMessage(msg);
                    break;
                case TV_HIS_MSG_SETUP_FAILED:
                    onModuleFailure(msg.arg1);
                    break;
                case TV_HIS_MSG_DISCONNECT_DEVICE:
                    removeMessages(TV_HIS_MSG_SETUP_TIMEOUT);
                    setState(STATE_DISCONNECTING);
                    rtspController.closeSession();
                    magicLinkController.shutdown();
                    // The disconnect is deferred, so DisconnectingState receives it and stops
                    // media, the RTCP controller and remote control.
                    deferMessage(msg);
                    transitionTo(disconnectingState);
                    break;
                // Only the session and link are closed here; DisconnectedState.enter stops media
                // on entry.
                case TV_HIS_MSG_SETUP_TIMEOUT:
                    rtspController.closeSession();
                    magicLinkController.shutdown();
                    transitionTo(disconnectedState);
                    break;
                default:
                    // NO ,LOG HERE
                    return false;
            }
            return true;
        }

        /**
         * Results for a module that is not in STARTING are ignored, so duplicate or late successes
         * change nothing. For example, a media success while rcState is STARTING keeps waiting;
         * the remote-control success then completes setup and moves to PausedState.
         */
        public final void onModuleStarted(int id) {
            if (id == TYPE_MEDIA && mediaState == ModuleState.STATE_STARTING) {
                mediaState = ModuleState.STATE_START_SUCCESS;
            }
            if (id == TYPE_RC && rcState == ModuleState.STATE_STARTING) {
                rcState = ModuleState.STATE_START_SUCCESS;
            }
            if (isSetupComplete()) {
                removeMessages(TV_HIS_MSG_SETUP_TIMEOUT);
                transitionTo(pausedState);
            }
        }

        /**
         * Media is required and remote control is optional. For example, media started with
         * rcState still IDLE, because the port was -1 or the connect failed, counts as done and
         * stamps the channel-setup end time.
         */
        public final boolean isSetupComplete() {
            if (mediaState != ModuleState.STATE_START_SUCCESS) {
                Logger.info(TAG, "setup not done");
                return false;
            } else if (rcState == ModuleState.STATE_IDLE
                    || rcState == ModuleState.STATE_START_SUCCESS) {
                // statistics
                ProcessReportUtil.getEntry().setChannelSetupEndTime(System.currentTimeMillis());
                Logger.info(TAG, "setup done");
                return true;
            } else {
                Logger.info(TAG, "setup not done");
                return false;
            }
        }

        /**
         * Stops the failing module and whichever other module is starting or started. It then
         * closes RTSP, shuts the link and goes to DisconnectedState, even when the id matches no
         * module in STARTING.
         */
        public final void onModuleFailure(int id) {
            if (id == TYPE_MEDIA
                    && mediaState == ModuleState.STATE_STARTING) {
                Logger.error(TAG, "media module setup error.");
                mediaState = ModuleState.STATE_START_FAILED;
                mediaManager.stop();
                rtcpController.stop();
                if (rcState == ModuleState.STATE_STARTING
                        || rcState == ModuleState.STATE_START_SUCCESS) {
                    remoteCtrlManager.disconnect();
                }
            }
            if (id == TYPE_RC
                    && rcState == ModuleState.STATE_STARTING) {
                Logger.error(TAG, "remote control module setup error.");
                rcState = ModuleState.STATE_START_FAILED;
                remoteCtrlManager.disconnect();
                if (mediaState == ModuleState.STATE_STARTING
                        || mediaState == ModuleState.STATE_START_SUCCESS) {
                    mediaManager.stop();
                    rtcpController.stop();
                }
            }
            rtspController.closeSession();
            magicLinkController.shutdown();
            setState(STATE_DISCONNECTED);
            transitionTo(disconnectedState);
        }

        /**
         * Starts RTCP when negotiated, then media, and remote control only if media starts. A
         * failed remote-control connect leaves rcState IDLE, so setup can finish on media alone.
         */
        public final void handleSetupMessage(Message msg) {
            // These are the two ports given to ModuleListener.onSetup. arg1 feeds media and arg2
            // remote control, and -1 means no port.
            int mediaPort = msg.arg1;
            int rcPort = msg.arg2;
            TorriNiaParams params = (TorriNiaParams) msg.obj;
            mediaNegotiation = params.getMediaFormats();
            Logger.info(TAG, "MSG_SETUP negotiation result: " + params);
            // The app is told about dynamic resolution at once, before any module has started.
            if (mediaNegotiation.isDynamicResolutionSupported()) {
                callbackManager.sendEvent(
                        sessionId, 4016,
                        "support dynamic resolution", extInfo);
            }
            Handler handler = null;
            // The RTCP controller starts only when an RTCP port is negotiated and firstConnect
            // is set. Otherwise startMedia gets a null handler.
            if (params.getRtcpPort() > 0 && firstConnect) {
                rtcpController.start(projectionDevice, params.getRtcpPort(),
                        params.getContentProtection(), false);
                handler = rtcpController.getHandler();
            }
            // A -1 media port or a failed media start abandons the attempt; RTCP is stopped here
            // and media by DisconnectedState.enter.
            if (mediaPort != -1
                    && mediaManager.startMedia(
                            projectionDevice, mediaPort, params, handler, extInfo)) {
                // negotiatedCapability is kept only when media starts. PausedState and
                // onTimestamp read it later.
                negotiatedCapability = params;
                mediaState = ModuleState.STATE_STARTING;
                // Remote control starts only when the negotiation gave it a port.
                if (rcPort != -1) {
                    if (remoteCtrlManager.connect(projectionDevice, mediaNegotiation,
                            rcPort, params, context.getPackageName())) {
                        rcState = ModuleState.STATE_STARTING;
                    } else {
                        Logger.error(TAG, "remote controller start failed.");
                    }
                } else {
                    Logger.info(TAG, "rc port is -1");
                }
            } else {
                Logger.error(TAG, "ts port is mandatory in sink.");
                rtcpController.stop();
                rtspController.closeSession();
                magicLinkController.shutdown();
                transitionTo(disconnectedState);
            }
        }
    }

    /**
     * Parent of PausedState and PlayingState. It holds the handlers both share: surface, window,
     * RTCP offset, picture-in-picture and disconnect. Its enter and exit keep mediaStarted in step
     * with the time spent under this state.
     */
    public class ConnectedState extends BaseState {

        public ConnectedState() {
            super("TorriNia-" + sessionId, "ConnectedState");
        }

        @Override
        public void enter() {
            Logger.info(TAG, "ConnectedState enter. ");
            mediaStarted = true;
            setState(STATE_CONNECTED);
        }

        @Override
        public void exit() {
            Logger.info(TAG, "ConnectedState exit.");
            mediaStarted = false;
        }

        @Override
        public boolean processMessage(Message message) {
            Logger.info(TAG, "ConnectedState " + getMessageName(message.what));
            switch (message.what) {
                case TV_HIS_MSG_SET_SURFACE:
                    Surface surface = (Surface) message.obj;
                    mediaManager.setSurface(surface);
                    break;
                case TV_HIS_MSG_SET_RC_PARA:
                    Bundle bundle = (Bundle) message.obj;
                    if (bundle == null) {
                        Logger.info(TAG, "SET_RC_PARA, bundle null.");
                        break;
                    }
                    applyWindowParams(bundle);
                    break;
                case TV_HIS_MSG_NOTIFY_OFFSET:
                    // The offset arrives as a boxed Long from OffsetListener and is unboxed here.
                    long time = (long) message.obj;
                    mediaManager.setRtcpOffset(time);
                    break;
                // Picture-in-picture asks media for source resolution mode 2.
                case TV_HIS_MSG_ENTER_PIC_IN_PIC:
                    mediaManager.useSourceResolution(2);
                    break;
                // The session and link close first, and the message is deferred so
                // DisconnectingState stops the local modules.
                case TV_HIS_MSG_DISCONNECT_DEVICE:
                    setState(STATE_DISCONNECTING);
                    rtspController.closeSession();
                    magicLinkController.shutdown();
                    deferMessage(message);
                    transitionTo(disconnectingState);
                    break;
                // A JSON without width or height sends 0 for that side; malformed JSON is logged
                // and nothing changes.
                case TV_HIS_MSG_EXIT_PIC_IN_PIC:
                    String jsonData = (String) message.obj;
                    try {
                        JSONObject jsonObj = new JSONObject(jsonData);
                        int videoWidth = 0;
                        if (jsonObj.has("width")) {
                            videoWidth = jsonObj.getInt("width");
                        }
                        int videoHeight = 0;
                        if (jsonObj.has("height")) {
                            videoHeight = jsonObj.getInt("height");
                        }

                        mediaManager.changeResolutionWhenPlaying(videoWidth, videoHeight, 0);
                    } catch (JSONException e) {
                        Logger.error(TAG, "ERROR : MSG_TV_EXIT_PIC_IN_PIC, JSONException : "
                                + e.toString());
                    }
                    break;
                default:
                    // NO ,LOG HERE
                    return false;
            }
            return true;
        }
    }

    /**
     * Media is paused on entry. A local play resumes, first restarting VTP if the 60 s timer had
     * stopped it; a source play request also resumes.
     */
    public class PausedState extends BaseState {

        /**
         * Set when the delayed stop has dropped VTP, so the next local play knows to restart it;
         * reset on every entry.
         */
        public boolean resumeRequested;

        public PausedState() {
            super("TorriNia-" + sessionId, "PausedState");
        }

        @Override
        public void enter() {
            Logger.info(TAG, "PausedState enter. ");
            resumeRequested = false;
            // If media cannot pause, the session disconnects, reporting a setup failure before
            // streaming and a channel break after.
            if (mediaManager.pause()) {
                setState(STATE_PAUSED);
            } else {
                Logger.error(TAG, "media manager pause error, so disconnect.");

                // statistics
                if (!streaming) {
                    ProcessReportUtil.getEntry().setAsSetupCodeAndReport(
                            ApDfxConstants.AsSetupCode.MEDIA_CONNECT_FAILED.getCode(), true);
                    ProcessReportUtil.reportFailed(ApDfxConstants.E2eFailType.MEDIA_STATUS, ""
                            + ApDfxConstants.AsSetupCode.MEDIA_CONNECT_FAILED.getCode());
                } else {
                    ProcessReportUtil.getEntry().setLinkFailCodeAndReport(
                            ApDfxConstants.AsBreakCode.MEDIA_CHANNEL_BREAK.getCode(), true);
                }
                sendEvent(TV_HIS_MSG_DISCONNECT_DEVICE);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.info(TAG, "PausedState " + getMessageName(msg.what));
            switch (msg.what) {
                case TV_HIS_MSG_PLAY:
                    // Stays -1 unless VTP was stopped and the negotiation allows a restart, so
                    // onSinkPlay tells the source whether a new VTP port exists. For example, VTP
                    // supported, version 1.1, resumeRequested true and a successful lookup give
                    // that port. With resumeRequested false it stays -1, and a failed lookup also
                    // leaves -1.
                    int vtpPort = -1;
                    if (negotiatedCapability != null
                            && negotiatedCapability.isVtpSupported()
                            && resumeRequested
                            && negotiatedCapability.getVersion() >= 1.1) {
                        vtpPort = mediaManager.getVtpPorts(projectionDevice, 2);
                        if (vtpPort != -1) {
                            mediaManager.startVtp(projectionDevice, vtpPort,
                                    negotiatedCapability,
                                    rtcpController != null ? rtcpController.getHandler() : null);
                        }
                    }
                    rtspController.onSinkPlay(vtpPort);
                    // A pending VTP stop is cancelled so it cannot fire after play resumes.
                    removeMessages(TV_HIS_MSG_STOP_VTP_DELAY);
                    transitionTo(playingState);
                    break;
                case TV_HIS_MSG_PLAY_REQ:
                    Logger.error(TAG, "ERROR : play without setTorriNiaSurface");
                    callbackManager.sendEvent(sessionId,
                            4007,
                            "NeedSetSurface", extInfo);
                    transitionTo(playingState);
                    break;
                case TV_HIS_MSG_PLAY_RSP:
                    // ignore play rsp when paused
                    break;
                // Fires 60 s after a local pause if the session is still paused. Under magic link,
                // without VTP support or below version 1.1 it does nothing, and resumeRequested
                // stays false.
                case TV_HIS_MSG_STOP_VTP_DELAY:
                    if (negotiatedCapability != null
                            && negotiatedCapability.isVtpSupported()
                            && negotiatedCapability.getVersion() >= 1.1
                            && !isMagicLink) {
                        mediaManager.stopVtp(true);
                        resumeRequested = true;
                        rtspController.onSinkTrigger(101);
                    }
                    break;
                default:
                    // NO ,LOG HERE
                    return false;
            }
            return true;
        }
    }

    /**
     * Starts media on entry and waits for the source's play response before reporting
     * STATE_PLAYING; outside magic link, a 5 s timer disconnects if none comes.
     */
    public class PlayingState extends BaseState {

        public PlayingState() {
            super("TorriNia-" + sessionId, "PlayingState");
        }

        @Override
        public void enter() {
            Logger.info(TAG, "PlayingState enter. ");

            if (mediaManager.play()) {
                // Remote-control events are accepted from here until exit, whether or not the play
                // response has arrived.
                remoteCtrlStarted = true;
                if (!isMagicLink) {
                    sendMessageDelayed(obtainMessage(TV_HIS_MSG_PLAY_RSP_TIMEOUT),
                            PLAY_RESPONSE_TIME_OUT);
                }
            } else {
                Logger.error(TAG, "media manager play error, so disconnect.");

                // statistics
                if (!streaming) {
                    ProcessReportUtil.getEntry().setAsSetupCodeAndReport(
                            ApDfxConstants.AsSetupCode.MEDIA_CONNECT_FAILED.getCode(), true);
                    ProcessReportUtil.reportFailed(ApDfxConstants.E2eFailType.MEDIA_STATUS, ""
                            + ApDfxConstants.AsSetupCode.MEDIA_CONNECT_FAILED.getCode());
                } else {
                    ProcessReportUtil.getEntry().setLinkFailCodeAndReport(
                            ApDfxConstants.AsBreakCode.MEDIA_CHANNEL_BREAK.getCode(), true);
                }
                sendEvent(TV_HIS_MSG_DISCONNECT_DEVICE);
            }
        }

        @Override
        public void exit() {
            Logger.info(TAG, "PlayingState exit.");
            remoteCtrlStarted = false;
            // Cancelling on exit keeps a pending timeout from firing in another state.
            removeMessages(TV_HIS_MSG_PLAY_RSP_TIMEOUT);
        }

        @Override
        public boolean processMessage(Message message) {
            Logger.info(TAG, "PlayingState " + getMessageName(message.what));
            switch (message.what) {
                // A local pause tells the source, starts the 60 s VTP timer and moves to
                // PausedState.
                case TV_HIS_MSG_PAUSE:
                    rtspController.pause();
                    scheduleProgressCheck();
                    break;
                case TV_HIS_MSG_PAUSE_REQ:
                    transitionTo(pausedState);
                    break;
                case TV_HIS_MSG_PLAY_RSP:
                    Logger.info(TAG, "MSG_PLAY_RSP. received");
                    removeMessages(TV_HIS_MSG_PLAY_RSP_TIMEOUT);
                    setState(STATE_PLAYING);
                    break;
                case TV_HIS_MSG_PAUSE_RSP:
                    // ignore pause rsp
                    break;
                case TV_HIS_MSG_PLAY_RSP_TIMEOUT:
                    Logger.error(TAG, "not received play rsp in the past 5s. so disconnect");
                    // The posted disconnect is handled by DisconnectingState after this
                    // transition, and that handler does the module cleanup.
                    setState(STATE_DISCONNECTING);
                    // statistics
                    if (!streaming) {
                        ProcessReportUtil.getEntry().setAsSetupCodeAndReport(
                                ApDfxConstants.AsSetupCode.MEDIA_CONNECT_FAILED.getCode(), true);
                        ProcessReportUtil.reportFailed(ApDfxConstants.E2eFailType.MEDIA_STATUS, ""
                                + ApDfxConstants.AsSetupCode.MEDIA_CONNECT_FAILED.getCode());
                    } else {
                        ProcessReportUtil.getEntry().setLinkFailCodeAndReport(
                                ApDfxConstants.AsBreakCode.MEDIA_CHANNEL_BREAK.getCode(), true);
                    }
                    sendEvent(TV_HIS_MSG_DISCONNECT_DEVICE);
                    rtspController.closeSession();
                    magicLinkController.shutdown();
                    transitionTo(disconnectingState);
                    break;
                default:
                    // NO ,LOG HERE
                    return false;
            }
            return true;
        }

        /**
         * Removing first keeps one pending timer, so repeated pauses restart the 60 s count
         * instead of stacking.
         */
        public final void scheduleProgressCheck() {
            removeMessages(TV_HIS_MSG_STOP_VTP_DELAY);
            sendMessageDelayed(obtainMessage(
                    TV_HIS_MSG_STOP_VTP_DELAY), STOP_VTP_DELAY_TIME_OUT);
            transitionTo(pausedState);
        }
    }

    /**
     * Final teardown step. It waits for the deferred or posted disconnect, then stops media, RTCP
     * and remote control, drops the device and returns to DisconnectedState. Other messages fall
     * to DefaultState and are dropped.
     */
    public class DisconnectingState extends BaseState {

        public DisconnectingState() {
            super("TorriNia-" + sessionId, "DisconnectingState");
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.info(TAG, "DisconnectingState " + getMessageName(msg.what));
            switch (msg.what) {
                case TV_HIS_MSG_DISCONNECT_DEVICE:
                    // Runs even for modules that never started; projectionDevice is nulled so
                    // DisconnectedState.enter skips a second registry removal.
                    mediaManager.stop();
                    rtcpController.stop();
                    remoteCtrlManager.disconnect();
                    deviceRegistry.removeDevice(projectionDevice);
                    projectionDevice = null;
                    setState(STATE_DISCONNECTED);
                    transitionTo(disconnectedState);
                    break;
                default:
                    // NO ,LOG HERE
                    return false;
            }
            return true;
        }
    }

    /**
     * Per-module setup progress inside ConnectingState; IDLE also means the module was never asked
     * to start.
     */
    public enum ModuleState {
        STATE_IDLE, STATE_STARTING, STATE_START_SUCCESS, STATE_START_FAILED
    }
}
