/*
 * Manages a remote-control input channel to a projection peer: it decides which input event types
 * may be sent, opens the channel in the background, and runs one thread that writes queued events
 * and one that reads incoming packets. connect stores the peer details, configures the
 * RemoteCtrlPack codec, starts SocketConnector on socketThread and fills the enabled-type maps
 * from the negotiated TorriNiaParams. addInputEvent maps each event to a type number, checks it
 * against those maps and queues it on InputEventHandler, whose thread encodes it onto
 * outputStream, while ControllerPacketReader feeds inputStream to codec.readPacket. When
 * TorriNiaSession.isMagicLink is set, a session opened through MagicLinkManager takes the place of
 * the TCP socket and neither stream is created here. disconnect takes the same lock as
 * SocketConnector.run, stops both workers, closes the socket, joins the threads and clears the
 * type maps.
 */
package callback;

import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import zenravik.report.ProcessReportUtil;
import app.magiclink.MagicLinkManager;
import app.remotectrl.RemoteCtrlEventProcessor;
import app.rtsp.TorriNiaParams;
import app.log.Logger;
import cast.CastMediaFormats;

import com.hihonor.torrinia.torrinia.TorriNiaSession;
import com.hihonor.hisightsdk.ProjectionDevice;
import com.hihonor.hisightsdk.RemoteCtrlEvent;
import com.hihonor.hisightsdk.RemoteCtrlInputMethodEvent;
import com.hihonor.hisightsdk.RemoteCtrlKeyEvent;
import com.hihonor.hisightsdk.RemoteCtrlMotionEvent;
import com.hihonor.hisightsdk.RemoteCtrlVirtualKeyEvent;
import com.hihonor.hisightsdk.RemoteCtrlWheelEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RemoteController
{
    private static final String TAG = "TorriNia-RemoteController";

    /**
     * Runs SocketConnector; a new thread is started by each connect call, and disconnect joins it.
     */
    public Thread socketThread = null;

    /**
     * Runs the InputEventHandler loop; it is created only after connectSocket succeeds and the
     * attempt was not cancelled.
     */
    public Thread eventThread = null;

    public ControllerPacketReader packetReader;

    public Thread packetReadThread = null;

    /**
     * Taken from the capability in connect. It selects the traffic class in initOutputStream and
     * is passed to the codec and to sendKeyEvent. Value 4 triggers the extra log-only checks in
     * addCategoryInputType and addGenericInputType.
     */
    public int deviceType = 0;

    public Socket socket = null;

    public SocketConnector connector;

    public DataOutputStream outputStream = null;

    public DataInputStream inputStream = null;

    /**
     * Read and written only while holding this object's lock, in disconnect and
     * SocketConnector.run; it becomes true only once both worker threads have started.
     */
    public boolean connected = false;

    /**
     * Set by disconnect, so a connect attempt still running closes its channel instead of
     * starting the worker threads.
     */
    public boolean cancelled = false;

    public InputEventHandler inputEventHandler;

    public Reporter reporter = new Reporter();

    public PlaybackCallback listener;

    /**
     * Maps a generic type number (0 to 14, numbered as in convertGenericStringToType) to its
     * enabled flag. initDefaults puts false for every number, addGenericInputType sets true and
     * clearInputTypes empties the map; a missing entry counts as disabled.
     */
    public Map<Integer, Boolean> genericInputEnabled = new ConcurrentHashMap<>(16);

    /**
     * Same scheme as genericInputEnabled for vendor type numbers 0 to 7, numbered as in
     * convertVendorStringToType.
     */
    public Map<Integer, Boolean> vendorInputEnabled = new ConcurrentHashMap<>(16);

    /**
     * Category numbers 0 to 4, seeded false by initDefaults and set true by fillCategoryInputTypes
     * through addCategoryInputType.
     */
    public Map<Integer, Boolean> categoryInputEnabled = new ConcurrentHashMap<>(16);

    public String deviceIp;

    public String localIp;

    public String clientId;

    public int port;

    /**
     * Maps a (major, minor) device pair to the event names it supports. It is seeded by
     * initDefaults and read by getRemoteControllerCapability. DeviceEventKey's equals and hashCode
     * make two keys holding the same pair find the same entry.
     */
    public Map<DeviceEventKey, String[]> eventsByDevice = new ConcurrentHashMap<>(16);

    public RemoteController(PlaybackCallback callback)
    {
        // initDefaults must run in the constructor so the device table and the false entries exist
        // before any capability query; sessionManager is used only by connectSocket in magic-link
        // mode.
        listener = callback;
        initDefaults();
        sessionManager = MagicLinkManager.getInstance();
    }

    public boolean addInputEvent(RemoteCtrlEvent inputEvent)
    {
        // Returns false and drops the event when its type is not enabled, the handler is missing,
        // or, outside magic-link mode, the socket is not connected. Events for which isKeyOrMotion
        // is true are checked in the generic numbering and all others in the vendor numbering.
        // Example: a key ACTION_DOWN checked on the generic side maps to 3 and passes only once
        // left_key_down is enabled. An unrecognised event gives -1, which has no map entry and is
        // rejected.
        int inputType = convertEventToType(inputEvent);
        Logger.error(TAG, "addInputEventInQueue, type is " + inputType);
        if (inputEvent.isKeyOrMotion())
        {
            if (!isGenericInputEnabled(inputType))
            {
                Logger.error(TAG, "addInputEventInQueue, no generic intersection exist:" + inputType);
                return false;
            }
        }
        else if (!isVendorInputEnabled(inputType))
        {
            Logger.error(TAG, "addInputEventInQueue, no vendor intersection exist:" + inputType);
            return false;
        }

        // In magic-link mode there is no socket to check, so only the handler's presence matters.
        boolean isSocketValid = TorriNiaSession.isMagicLink
                                || (socket != null && socket.isConnected());
        if (inputEventHandler == null || !isSocketValid)
        {
            Logger.error(TAG, "addInputEventInQueue error");
            return false;
        }

        // Returning true means queued, not sent; a later write failure surfaces only through
        // onDataError.
        inputEventHandler.enqueue(inputEvent);
        return true;
    }

    public void addCategoryInputType(int type)
    {
        // The range check and the device check only log; the type is stored in every case,
        // including values outside 0 to 4.
        Logger.error(TAG, "addCategoryInputType, type:" + type);
        if (type > 4 || type < 0)
        {
            Logger.error(TAG, "addCategoryInputType bad parameter:" + type);
        }
        if (type > 0 && deviceType == 4)
        {
            Logger.error(TAG, "addCategoryInputType bad parameter for hiCar:" + type);
        }
        this.categoryInputEnabled.put(type, true);
    }

    public void addGenericInputType(int type)
    {
        Logger.info(TAG, "addGenericInputType, type:" + type);
        // Rejects anything outside 0 to 14, which includes the -1 that convertStringToType gives
        // for unknown names. The deviceType 4 check below only logs and does not stop the put.
        if (type > 14 || type < 0)
        {
            Logger.error(TAG, "addGenericInputType bad parameter:" + type);
            return;
        }
        if (type > 4 && deviceType == 4)
        {
            Logger.error(TAG, "addGenericInputType bad parameter for hiCar:" + type);
        }

        this.genericInputEnabled.put(type, true);
    }

    public void setEventProcessor(RemoteCtrlEventProcessor processor, String key)
    {
        // Forwarded to RemoteCtrlPack.getInstance(); nothing is stored in this class.
        RemoteCtrlPack.getInstance().setEventProcessor(processor, key);
    }

    public void setSurfaceWinDimensions(int width, int height, int x, int y)
    {
        RemoteCtrlPack.getInstance().setSurfaceWinDimensions(width, height, x, y);
    }

    public void setVideoDimensions(int width, int height)
    {
        RemoteCtrlPack.getInstance().setVideoDimensions(width, height);
    }

    public void addVendorInputType(int type)
    {
        Logger.info(TAG, "addVendorInputType, type:" + type);
        // Rejects anything outside 0 to 7, so an unknown name that converted to -1 is dropped
        // here.
        if (type > 7 || type < 0)
        {
            Logger.error(TAG, "addVendorInputType bad parameter:" + type);
            return;
        }

        this.vendorInputEnabled.put(type, true);
    }

    /**
     * Starts connecting in the background and always returns true. A failed connection shows up
     * through the listener (onConnectedFail) rather than here.
     */
    public boolean connect(ProjectionDevice device, CastMediaFormats formats, int newport,
                            TorriNiaParams capability, String newclientId)
    {

        this.deviceIp = device.getRemoteIpAddress();
        this.port = newport;
        this.localIp = device.getLocalIpAddress();

        this.clientId = newclientId;

        // The session key, protection index, video size and device type go to the codec before
        // socketThread.start, so the reader and writer threads, which that thread creates, see
        // them.
        codec.setKey(device.getSessionKey());
        codec.setKeyIndex(capability.getContentProtection());

        //set video size
        codec.setVideoDimensions(formats.getVideoWidth(), formats.getVideoHeight());
        this.deviceType = capability.getDeviceType();

        codec.setDeviceType(this.deviceType);

        // Reset before the new attempt so that a cancel left over from an earlier disconnect does
        // not stop this one.
        cancelled = false;
        connector = new SocketConnector();
        //start Socket Thread to connect Socket
        socketThread = new Thread(connector);
        socketThread.start();

        // These run on the caller's thread after the connector has started; the concurrent maps
        // let the event path read them meanwhile. An event added before they finish finds its type
        // still false and is rejected.
        fillCategoryInputTypes(capability);
        fillSupportEventTypes(capability);

        return true;
    }

    public boolean disconnect()
    {
        // Reports the disconnect, then returns true at once if no connection completed. Otherwise
        // it clears both run flags, drops the codec key and the type maps, closes the socket and
        // waits for all three threads. It always returns true.
        reporter.reportDisconnect(clientId, this.deviceIp, String.valueOf(this.port), String.valueOf(Process.myPid()));
        // connected is set only at the end of a successful SocketConnector.run. An attempt still
        // running sees cancelled and closes its channel itself; a failed attempt returns here.
        synchronized (this)
        {
            cancelled = true;
            if (!connected)
            {
                return true;
            }
            connected = false;
        }

        if (inputEventHandler != null)
        {
            // With enabled false, pollEvent returns null without waiting, so the writer loop comes
            // round straight away and sees running false.
            inputEventHandler.enabled = false;
            inputEventHandler.running = false;
        }

        if (packetReader != null)
        {
            // The reader checks running only between reads, so a read blocked on the socket is
            // ended by the close below.
            packetReader.running = false;
        }

        codec.clearKey();

        // This also empties eventsByDevice, so getRemoteControllerCapability finds no events for
        // any device afterwards until setEventsByDevice is called again.
        clearInputTypes();

        // Close Socket
        if (socket != null)
        {
            try
            {
                // Closing the socket makes a read blocked on it return with an error, which lets
                // the reader thread reach its loop check. The listener's onDisconnected is skipped if
                // either call throws.
                socket.shutdownInput();
                socket.close();
                if (listener != null)
                {
                    listener.onDisconnected();
                }
            }
            catch (IOException e)
            {
                Logger.error(TAG, "Error shutdown");
            }
        }

        // Wait for thread to return
        if (socketThread != null)
        {
            // connected was true, and that is set at the very end of SocketConnector.run, so this
            // thread is already finishing and the join returns almost at once.
            try
            {
                socketThread.join();
            }
            catch (InterruptedException e)
            {
                Logger.error(TAG, "Error join RemoteSocketThread");
            }
        }

        if (eventThread != null)
        {
            // The writer may take up to one poll timeout (500 ms) to return if it was already
            // waiting inside queue.poll when enabled was cleared.
            try
            {
                eventThread.join();
            }
            catch (InterruptedException e)
            {
                Logger.error(TAG, "Error join EventHandleThread");
            }
        }

        if (packetReadThread != null)
        {
            try
            {
                // Joined last; the reader exits once its current read returns and the loop checks
                // running after the 3 ms pause.
                packetReadThread.join();
            }
            catch (InterruptedException e)
            {
                Logger.error(TAG, "Error join ControllerPacketReadThread");
            }
        }

        return true;
    }

    /**
     * Field initializers run before the constructor body, so codec is already set when connect
     * runs.
     */
    public RemoteCtrlPack codec = RemoteCtrlPack.getInstance();

    public MagicLinkManager sessionManager;

    public final boolean isGenericInputEnabled(int type)
    {
        // A missing entry and an entry holding false both give false; only an explicit true
        // enables the type.
        Boolean value = genericInputEnabled.get(type);
        return value != null && Boolean.TRUE.equals(value);
    }

    public final boolean isVendorInputEnabled(int type)
    {
        // Same rule as isGenericInputEnabled, applied to vendor numbers 0 to 7.
        Boolean value = vendorInputEnabled.get(type);
        return value != null && Boolean.TRUE.equals(value);
    }

    public final void clearInputTypes()
    {
        // After this, every type check fails because the maps hold no entries at all, not even the
        // false ones that initDefaults put.
        eventsByDevice.clear();
        categoryInputEnabled.clear();
        genericInputEnabled.clear();
        vendorInputEnabled.clear();
    }

    public final int convertGenericStringToType(String strType)
    {
        // Generic names are numbered 0 to 14 in the same order as genericEventNames, so
        // genericEventNames[i] converts to i. Unknown names, including vendor names, give -1, and
        // a null strType throws NullPointerException from the string switch.
        switch (strType)
        {
            case "left_point_down":
                return 0;

            case "left_point_up":
                return 1;

            case "left_move":
                return 2;

            case "left_key_down":
                return 3;

            case "left_key_up":
                return 4;

            case "zoom":
                return 5;

            case "vertical_scroll":
                return 6;

            case "horizontal_scroll":
                return 7;

            case "rotate":
                return 8;

            case "mouse_down":
                return 9;

            case "mouse_up":
                return 10;

            case "mouse_move":
                return 11;

            case "vertical_wheel":
                return 12;

            case "horizontal_wheel":
                return 13;

            case "stylus":
                return 14;

            default:
                return -1;
        }
    }

    public final int convertEventToType(RemoteCtrlEvent inputType)
    {
        // Dispatches on the event's class. Motion, key and wheel events give generic numbers,
        // virtual-key and input-method events give vendor numbers, and any other class gives -1.
        int avSyncType;

        if (inputType instanceof RemoteCtrlMotionEvent)
        {
            avSyncType = convertMotionEventToType(
                ((RemoteCtrlMotionEvent) inputType).getMotionEvent());
        }
        else if (inputType instanceof RemoteCtrlKeyEvent)
        {
            avSyncType = convertKeyEventToType((((RemoteCtrlKeyEvent) inputType).getKeyEvent()));
        }
        else if (inputType instanceof RemoteCtrlVirtualKeyEvent)
        {
            avSyncType = convertVirtualKeyEventToType((RemoteCtrlVirtualKeyEvent) inputType);
        }
        else if (inputType instanceof RemoteCtrlInputMethodEvent)
        {
            avSyncType = convertInputMethodEventToType((RemoteCtrlInputMethodEvent) inputType);
        }
        else if (inputType instanceof RemoteCtrlWheelEvent)
        {
            avSyncType = convertWheelEventToType((RemoteCtrlWheelEvent) inputType);
        }
        else
        {
            // unknown inputEvent
            avSyncType = -1;
            Logger.error(TAG, "convertEventToType, unhandled inputEvent.");
        }
        return avSyncType;
    }

    public final int convertInputMethodEventToType(RemoteCtrlInputMethodEvent ctrlEvent)
    {
        int avSyncType;
        Logger.debug(TAG, "convertEventToType RemoteCtrlInputMethodEvent:" + ctrlEvent.getAction());
        // Action 0 maps to vendor 0 (input_content) and action 1 to vendor 1 (input_focus); any
        // other action gives -1.
        switch (ctrlEvent.getAction())
        {
            case 0:
                avSyncType = 0;
                break;
            case 1:
                avSyncType = 1;
                break;
            default:
                Logger.error(TAG, "convertEventToType, unknown RemoteCtrlInputMethodEvent.");
                avSyncType = -1;
                break;
        }

        return avSyncType;
    }

    public final int convertKeyEventToType(KeyEvent inputEvent)
    {
        int avSyncType;
        Logger.debug(TAG, "convertEventToType KeyEvent:" + inputEvent.getAction());
        // ACTION_DOWN gives 3 (left_key_down) and ACTION_UP gives 4 (left_key_up); other actions,
        // such as ACTION_MULTIPLE, give -1.
        switch (inputEvent.getAction())
        {
            case KeyEvent.ACTION_DOWN:
                avSyncType = 3;
                break;

            case KeyEvent.ACTION_UP:
                avSyncType = 4;
                break;

            default:
                // Unknown keyevent
                avSyncType = -1;
                Logger.error(TAG, "convertEventToType, unknown keyevent.");
                break;
        }

        return avSyncType;
    }

    public final int convertMotionEventToType(MotionEvent inputEvent)
    {
        int avSyncType;
        Logger.debug(TAG, "convertEventToType MotionEvent:" + inputEvent.getAction());
        // Compares the whole getAction value, pointer-index bits included, so a multi-touch
        // ACTION_POINTER_DOWN does not match ACTION_DOWN and gives -1. All three hover actions
        // share 14, the stylus number.
        switch (inputEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                avSyncType = 0;
                break;

            case MotionEvent.ACTION_UP:
                avSyncType = 1;
                break;

            case MotionEvent.ACTION_MOVE:
                avSyncType = 2;
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_EXIT:
            case MotionEvent.ACTION_HOVER_MOVE:
                avSyncType = 14;
                break;
            default:
            // Unknown motionevent
            {
                avSyncType = -1;
                Logger.error(TAG, "convertEventToType, unknown motionevent.");
            }
            break;
        }

        return avSyncType;
    }

    public final int convertStringToType(String strType)
    {
        // Tries the generic names first, then the vendor names. Example: "mouse_move" gives 11
        // from the generic table, while "virtualkey_home" misses there and gives 3 from the vendor
        // table. The two numberings overlap, so the result alone does not show which table
        // matched.
        int result = convertGenericStringToType(strType);
        if (result != -1)
        {
            return result;
        }

        result = convertVendorStringToType(strType);
        if (result != -1)
        {
            return result;
        }

        Logger.error(TAG, "convertStringToType, unknown string.");
        return result;
    }

    public final int convertVendorStringToType(String strType)
    {
        // Vendor names are numbered 0 to 7 in the same order as vendorEventNames.
        switch (strType)
        {
            case "input_content":
                return 0;

            case "input_focus":
                return 1;

            case "virtualkey_back":
                return 2;

            case "virtualkey_home":
                return 3;

            case "virtualkey_recent_app":
                return 4;

            case "virtualkey_quick_setting":
                return 5;

            case "message_extend":
                return 6;

            case "message_reserved":
                return 7;

            default:
                return -1;
        }
    }

    public final int convertVirtualKeyEventToType(RemoteCtrlVirtualKeyEvent ctrlEvent)
    {
        int avSyncType;
        Logger.debug(TAG, "convertEventToType RemoteCtrlVirtualKeyEvent:" + ctrlEvent.getKeyCode());
        // Key codes 0 to 3 map to vendor 2 to 5 (virtualkey_back, virtualkey_home,
        // virtualkey_recent_app, virtualkey_quick_setting), that is, the code plus 2; other codes
        // give -1.
        switch (ctrlEvent.getKeyCode())
        {
            case 0:
                avSyncType = 2;
                break;
            case 1:
                avSyncType = 3;
                break;
            case 2:
                avSyncType = 4;
                break;
            case 3:
                avSyncType = 5;
                break;
            default:
                Logger.error(TAG, "convertEventToType, unknown RemoteCtrlVirtualKeyEvent.");
                avSyncType = -1;
                break;
        }

        return avSyncType;
    }

    public final int convertWheelEventToType(RemoteCtrlWheelEvent ctrlEvent)
    {
        int avSyncType;
        Logger.debug(TAG, "convertEventToType RemoteCtrlWheelEvent:" + ctrlEvent.getAction());
        // Action 1 maps to generic 12 (vertical_wheel) and action 2 to generic 13
        // (horizontal_wheel); other actions give -1.
        switch (ctrlEvent.getAction())
        {
            case 1:
                avSyncType = 12;
                break;
            case 2:
                avSyncType = 13;
                break;
            default:
                Logger.error(TAG, "convertEventToType, unknown RemoteCtrlWheelEvent.");
                avSyncType = -1;
                break;
        }

        return avSyncType;
    }

    public final void fillCategoryInputTypes(TorriNiaParams capability)
    {
        // Nothing is enabled unless UIBC support is set. Generic support enables category 0, and
        // vendor support enables categories 2, 3 and 4; category 1 is never set here.
        if (!capability.isUibcSupported())
        {
            Logger.error(TAG, "fillSupportCategoryType, no intersection exist");
            return;
        }

        if (capability.isGenericCapSupported())
        {
            addCategoryInputType(0);
        }

        if (capability.isVendorSupported())
        {
            addCategoryInputType(2);
            addCategoryInputType(3);
            addCategoryInputType(4);
        }
    }

    public final void fillSupportEventTypes(TorriNiaParams capability)
    {
        // Same UIBC gate as fillCategoryInputTypes; each supported side then enables the names in
        // its own list.
        if (!capability.isUibcSupported())
        {
            Logger.error(TAG, "fillSupportEventType, no intersection exist");
            return;
        }

        if (capability.isGenericCapSupported())
        {
            fillGenericInputTypes(capability); // Add generic capability instruction
        }

        // Add vendor capability instruction
        if (capability.isVendorSupported())
        {
            fillVendorInputTypes(capability);
        }
    }

    public final void fillGenericInputTypes(TorriNiaParams param)
    {
        // The list size is read once before the loop. Each name goes through convertStringToType,
        // and an unknown name gives -1, which addGenericInputType rejects by its range check.
        // Example: ["left_move", "stylus"] enables 2 and 14.
        int infoNum = param.getGenericCapList().size();
        int i = 0;
        int somethingelse = 0;
        for (i = 0; i < infoNum; i++)
        {
            somethingelse = convertStringToType(param.getGenericCapList().get(i));
            addGenericInputType(somethingelse);
        }
    }

    public final void fillVendorInputTypes(TorriNiaParams param)
    {
        // Example: ["virtualkey_back", "input_focus"] misses the generic table and enables vendor
        // 2 and 1.
        int infoNum = param.getVendorCapList().size();
        int i = 0;
        int somethingelse = 0;
        for (i = 0; i < infoNum; i++)
        {
            somethingelse = convertStringToType(param.getVendorCapList().get(i));
            addVendorInputType(somethingelse);
        }
    }

    /**
     * Index i holds the name that convertGenericStringToType maps to i; isGenericEventName
     * searches it linearly.
     */
    public String[] genericEventNames = new String[]{"left_point_down", "left_point_up", "left_move", "left_key_down",
        "left_key_up", "zoom", "vertical_scroll", "horizontal_scroll",
        "rotate", "mouse_down", "mouse_up", "mouse_move",
        "vertical_wheel", "horizontal_wheel", "stylus",};

    /**
     * Index i holds the name that convertVendorStringToType maps to i.
     */
    public String[] vendorEventNames = new String[]{"input_content", "input_focus", "virtualkey_back", "virtualkey_home",
        "virtualkey_recent_app", "virtualkey_quick_setting", "message_extend", "message_reserved",};

    public final boolean isGenericEventName(String strName)
    {
        // Exact, case-sensitive match; a null name gives false, because String.equals(null) is
        // false.
        for (int i = 0; i < genericEventNames.length; ++i)
        {
            if (genericEventNames[i].equals(strName))
            {
                return true;
            }
        }
        return false;
    }

    public final boolean isVendorEventName(String strName)
    {
        for (int i = 0; i < vendorEventNames.length; ++i)
        {
            if (vendorEventNames[i].equals(strName))
            {
                return true;
            }
        }
        return false;
    }

    public final void setEventsByDevice(int majorDev, int minorDev, String[] events)
    {
        Logger.info(TAG, "setEventsbyDevice, majorDev:" + majorDev + " minorDev:" + minorDev);
        DeviceEventKey deviceKey = new DeviceEventKey(majorDev, minorDev);
        // Stores the given array itself, replacing any earlier entry for the same pair.
        eventsByDevice.put(deviceKey, events);
    }

    public final String[] getEventsByDevice(int majorDev, int minorDev)
    {
        Logger.debug(TAG, "getEventsbyDevice, majorDev:" + majorDev + " minorDev:" + minorDev);
        // A fresh key finds the stored entry only because DeviceEventKey overrides equals and
        // hashCode; an unknown pair gives null.
        DeviceEventKey deviceKey = new DeviceEventKey(majorDev, minorDev);
        return eventsByDevice.get(deviceKey);
    }

    public void getRemoteControllerCapability(TorriNiaParams param)
    {
        Logger.debug(TAG, "getRemoteControllerCapability, devtype:" + param.getDeviceType());
        // HIDC support is always cleared. For a known device, names are appended to the param's
        // existing generic and vendor lists, and names in neither table are dropped. Each
        // non-empty list sets its own flag plus UIBC support, but no flag is reset when a list
        // stays empty. Example: device (4, 0) adds the five left_* names, so generic and UIBC
        // support become true and the vendor flag keeps its earlier value. An unknown device or an
        // empty array sets all three flags false.
        String[] events = getEventsByDevice(param.getDeviceType(), param.getDeviceSubtype());
        param.setHidcSupported(false);
        if (events != null && events.length > 0)
        {
            for (int i = 0; i < events.length; ++i)
            {
                if (isGenericEventName(events[i]))
                {
                    param.getGenericCapList().add(events[i]);
                }
                else if (isVendorEventName(events[i]))
                {
                    param.getVendorCapList().add(events[i]);
                }
            }
            if (param.getGenericCapList() != null && !param.getGenericCapList().isEmpty())
            {
                param.setGenericCapSupported(true);
                param.setUibcSupported(true);
            }
            if (param.getVendorCapList() != null && !param.getVendorCapList().isEmpty())
            {
                param.setVendorSupported(true);
                param.setUibcSupported(true);
            }
            return;
        }
        else
        {
            param.setUibcSupported(false);
            param.setGenericCapSupported(false);
            param.setVendorSupported(false);
            Logger.debug(TAG, "getRemoteControllerCapability, no events supported.");
        }
    }

    public final void initDefaults()
    {
        // Device 4 gets only the five left_* touch names. Devices (5, 0), (1001, 0), (1002, 0) and
        // (5, 51) share one array holding those plus the mouse, wheel and stylus names and every
        // vendor name, but not zoom, the scroll names or rotate.
        String[] phoneEvents = new String[]{"left_point_down", "left_point_up", "left_move", "left_key_down",
            "left_key_up",};
        setEventsByDevice(4, 0, phoneEvents);

        String[] pcEvents = new String[]{"left_point_down", "left_point_up", "left_move", "left_key_down",
            "left_key_up", "mouse_down", "mouse_up", "mouse_move",
            "vertical_wheel", "horizontal_wheel", "stylus", "input_content",
            "input_focus", "virtualkey_back", "virtualkey_home", "virtualkey_recent_app",
            "virtualkey_quick_setting", "message_extend", "message_reserved",};
        setEventsByDevice(5, 0, pcEvents);
        setEventsByDevice(1001, 0, pcEvents);
        setEventsByDevice(1002, 0, pcEvents);
        setEventsByDevice(5, 51, pcEvents);

        // Every valid number gets an explicit false, so the maps start full but nothing is enabled
        // until connect fills them.
        for (int i = 0; i <= 4; ++i)
        {
            categoryInputEnabled.put(i, false);
        }

        for (int i = 0; i <= 14; ++i)
        {
            genericInputEnabled.put(i, false);
        }

        for (int i = 0; i <= 7; ++i)
        {
            vendorInputEnabled.put(i, false);
        }
    }

    /**
     * Runs once per connect on socketThread. After connectSocket succeeds it takes the outer
     * object's lock, so it cannot interleave with disconnect: either disconnect ran first and this
     * closes the socket, or this starts both workers and sets connected before disconnect can tear
     * them down.
     */
    public class SocketConnector implements Runnable
    {
        @Override
        public void run()
        {
            //Create Socket
            if (!connectSocket())
            {
                // A failed attempt leaves connected false, so a later disconnect returns early
                // without joining any threads.
                return;
            }
            synchronized (RemoteController.this)
            {
                if (cancelled)
                {
                    if (socket != null)
                    {
                        try
                        {
                            socket.close();
                        }
                        catch (IOException e)
                        {
                            Logger.error(TAG, "IOException.");
                        }
                    }
                    return;
                }
                //Create event sending thread
                createInputEventHandler();
                //Start Socket Reading thread
                createPacketReader();
                connected = true;
            }
        }

        /**
         * Returns false when the channel could not be opened, after telling the listener through
         * onConnectedFail.
         */
        public final boolean connectSocket()
        {
            reporter.reportConnect(clientId, deviceIp, String.valueOf(port), String.valueOf(Process.myPid()));
            // One retry: with retryTimes at 1, the loop makes at most two connect attempts of up
            // to 4000 ms each. After the first failure it opens a fresh socket and pauses 200 ms;
            // after the second it pauses again and the loop ends.
            int retryTimes = 1;

            if (TorriNiaSession.isMagicLink)
            {
                Logger.error(TAG, "socket replaced by magiclink.");
                ProcessReportUtil.getEntry().setRCtrlStartTime(System.currentTimeMillis());
                int ret = sessionManager.openSession(MagicLinkManager.remoteSessionName,
                    MagicLinkManager.remoteSessionName, TorriNiaSession.magicDeviceId);
                // Only -2 counts as failure here, and this early return makes no listener
                // callback; any other value is treated as an opened session.
                if (ret == -2)
                {
                    Logger.error(TAG, "openSession REMOTE is not opened in this time then return.");
                    return false;
                }
            }
            else
            {
                Logger.error(TAG, "use original socket.");
                openSocket();

                // The loop ends as soon as a connect succeeds, because isConnected then becomes
                // true.
                while (socket != null && !socket.isConnected() && retryTimes >= 0)
                {
                    try
                    {
                        socket.connect(
                            new InetSocketAddress(deviceIp, port), 4000);
                    }
                    catch (IOException e)
                    {
                        Logger.debug(TAG, "socket connect error.");
                        retryTimes--;
                        if (retryTimes >= 0)
                        {
                            renewSocket();
                        }
                        try
                        {
                            Thread.sleep(200);
                        }
                        catch (InterruptedException ie)
                        {
                            Logger.error(TAG, "sleep error.");
                        }
                    }
                }
            }

            // In magic-link mode success is assumed once openSession did not return -2.
            boolean socketIsConnected = true;
            if (!TorriNiaSession.isMagicLink)
            {
                socketIsConnected = socket == null || socket.isConnected();
            }

            if (!socketIsConnected)
            {
                Logger.debug(TAG, "socket onConnectedFail.");
                if (listener == null)
                {
                    Logger.debug(TAG, "mRemoteListener is null.");
                    return false;
                }
                listener.onConnectedFail();
                return false;
            }

            if (listener != null)
            {
                listener.onConnectedSuccess();
            }
            return true;
        }

        /**
         * Each retry uses a fresh socket; the previous one is closed first, and a close error is
         * only logged.
         */
        private void renewSocket()
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                Logger.error(TAG, "IOException.");
            }
            openSocket();
        }

        private void openSocket()
        {
            socket = new Socket();
            // A null or empty localIp leaves the socket unbound, so the system picks the local
            // address. Otherwise it binds to localIp with port 0, an ephemeral port; a bind
            // failure is only logged and the connect goes ahead.
            if (!TextUtils.isEmpty(localIp))
            {
                try
                {
                    socket.bind(new InetSocketAddress(localIp, 0));
                }
                catch (IOException e)
                {
                    Logger.error(TAG, "IOException.");
                }
            }
        }

        public final void createInputEventHandler()
        {
            Logger.debug(TAG, "createInputEventReader");
            inputEventHandler = new InputEventHandler();
            // enabled and running are set before start, so the new thread's first loop check sees
            // them true.
            inputEventHandler.enabled = true;
            eventThread = new Thread(inputEventHandler);
            inputEventHandler.running = true;
            // begin dequeuing inputEvents
            eventThread.start();
        }

        public final void createPacketReader()
        {
            Logger.debug(TAG, "crateControllerPacketReader");
            packetReader = new ControllerPacketReader();
            // The reader starts after the writer, both under the outer lock held by run.
            packetReadThread = new Thread(packetReader);
            // begin monitor socket
            packetReadThread.start();
        }
    }

    /**
     * Runs on packetReadThread and reads incoming packets through the codec, pausing 3 ms between
     * reads. The loop ends on a -1 result or when disconnect clears running. An IOException
     * notifies the listener and ends the loop.
     */
    public class ControllerPacketReader implements Runnable
    {
        /**
         * Volatile so the write in disconnect reaches the reader thread without locking.
         */
        public volatile boolean running = true;

        @Override
        public void run()
        {
            if (!TorriNiaSession.isMagicLink)
            {
                initInputStream();
            }

            while (running)
            {
                try
                {
                    int ret = codec.readPacket(inputStream);
                    // A -1 result ends the loop without telling the listener, unlike an
                    // IOException.
                    if (ret == -1)
                    {
                        Logger.error(TAG, "read packet failed");
                        running = false;
                    }
                }
                catch (IOException e)
                {
                    Logger.error(TAG, "read packet error");
                    running = false;
                    if (listener != null)
                    {
                        listener.onDataError();
                    }
                }

                // The 3 ms pause follows every read, including the one that ends the loop.
                try
                {
                    Thread.sleep(3);
                }
                catch (InterruptedException e)
                {
                    Logger.error(TAG, "sleep error");
                }
            }
        }

        public final void initInputStream()
        {
            // A null socket or a failed getInputStream leaves inputStream unchanged; only the
            // failure case calls onDataError.
            Logger.debug(TAG, "getInputStream");
            try
            {
                if (socket == null)
                {
                    Logger.error(TAG, "getInputStream in, soc is null.");
                    return;
                }
                inputStream = new DataInputStream(socket.getInputStream());
            }
            catch (IOException e)
            {
                if (listener != null)
                {
                    listener.onDataError();
                }
                Logger.debug(TAG, "socket getInputStream error.");
            }
        }
    }

    /**
     * Runs on eventThread: it prepares the socket and output stream, then loops taking events from
     * its own queue and writing them through RemoteCtrlPack until disconnect clears running.
     */
    public class InputEventHandler extends EventQueue implements Runnable
    {
        /**
         * Volatile so the write in disconnect reaches the writer thread without locking.
         */
        public volatile boolean running = true;

        @Override
        public void run()
        {
            Logger.debug(TAG, "InputEventReader run");
            if (!TorriNiaSession.isMagicLink)
            {
                initOutputStream();
            }

            while (running)
            {
                // pollEvent waits up to 500 ms, so with nothing queued the loop wakes about twice
                // a second to check running.
                handleEvent(pollEvent(), outputStream);
            }
        }

        public final void initOutputStream()
        {
            // Socket options come first; a SocketException from any of them reports onDataError
            // and returns before outputStream is created.
            try
            {
                if (socket == null)
                {
                    Logger.error(TAG, "getOutputStream in, soc is null.");
                    return;
                }
                // Device types 5, 1001 and 1002 get traffic class 0xE0 and all others get 0x10.
                // setTcpNoDelay turns off Nagle batching so each small event is sent promptly.
                if (deviceType == 5
                    || deviceType == 1001
                    || deviceType == 1002)
                {
                    socket.setTrafficClass(0xE0);
                }
                else
                {
                    socket.setTrafficClass(0x10);
                }
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
            }
            catch (SocketException e)
            {
                if (listener != null)
                {
                    listener.onDataError();
                }
                Logger.debug(TAG, "socket setKeepAlive error.");
                return;
            }

            try
            {
                outputStream = new DataOutputStream(socket.getOutputStream());
            }
            catch (IOException e)
            {
                if (listener != null)
                {
                    listener.onDataError();
                }
                Logger.debug(TAG, "socket getOutputStream error.");
            }
        }

        /**
         * Null events from a poll timeout are skipped. A write IOException notifies the listener
         * through onDataError, and the loop goes on.
         */
        public final void handleEvent(RemoteCtrlEvent inputEvent, DataOutputStream outputStream)
        {
            // Null events from a poll timeout are skipped. A write IOException notifies the
            // listener through onDataError, and the loop goes on.
            if (inputEvent == null)
            {
                return;
            }

            try
            {
                if (inputEvent instanceof RemoteCtrlKeyEvent)
                {
                    Logger.debug(TAG, "handleEvents RemoteCtrlKeyEvent");
                    RemoteCtrlPack.getInstance().sendKeyEvent(deviceType,
                        ((RemoteCtrlKeyEvent) inputEvent).getKeyEvent(), outputStream);
                }
                else if (inputEvent instanceof RemoteCtrlMotionEvent)
                {
                    Logger.debug(TAG, "handleEvents RemoteCtrlMotionEvent");
                    // Whether generic type 14 (stylus) is enabled is read at send time and passed
                    // along with the motion event.
                    boolean inputActive = isGenericInputEnabled(14);
                    RemoteCtrlPack.getInstance().sendMotionEvent(
                        ((RemoteCtrlMotionEvent) inputEvent).getMotionEvent(), inputActive,
                        outputStream);
                }
                else if (inputEvent instanceof RemoteCtrlVirtualKeyEvent)
                {
                    Logger.debug(TAG, "handleEvents RemoteCtrlVirtualKeyEvent");
                    RemoteCtrlPack.getInstance().sendVirtualKeyEvent(
                        (RemoteCtrlVirtualKeyEvent) inputEvent, outputStream);
                }
                else if (inputEvent instanceof RemoteCtrlInputMethodEvent)
                {
                    Logger.debug(TAG, "handleEvents RemoteCtrlInputMethodEvent");
                    RemoteCtrlPack.getInstance().sendInputMethodEvent(
                        (RemoteCtrlInputMethodEvent) inputEvent, outputStream);
                }
                else if (inputEvent instanceof RemoteCtrlWheelEvent)
                {
                    Logger.debug(TAG, "handleEvents RemoteCtrlWheelEvent");
                    RemoteCtrlPack.getInstance().sendWheelEvent(
                        (RemoteCtrlWheelEvent) inputEvent, outputStream);
                }
                else
                {
                    Logger.error(TAG, "Unknown Input event");
                }
            }
            catch (IOException e)
            {
                Logger.error(TAG, "convertEvent2UibcFormat write error");
                if (listener != null)
                {
                    listener.onDataError();
                }
            }
        }
    }

    /**
     * Base of InputEventHandler holding its event queue; enqueue runs on the caller's thread and
     * pollEvent on eventThread.
     */
    public class EventQueue
    {
        /**
         * Cleared by disconnect; while it is false, pollEvent returns null at once without
         * touching the queue.
         */
        public boolean enabled = true;

        public final int timeoutMs = 500;

        /**
         * Built with no capacity, so it is unbounded and offer does not wait; the 500 ms timeout
         * matters in practice only for poll.
         */
        public BlockingQueue<RemoteCtrlEvent> queue = new LinkedBlockingQueue<>();

        public void enqueue(RemoteCtrlEvent event)
        {
            if (event != null)
            {
                try
                {
                    // Events leave in the order they arrive; null events were already filtered out
                    // above.
                    queue.offer(event, timeoutMs, TimeUnit.MILLISECONDS);

                    Logger.info(TAG, "addEvent, timeStamp: " + event.getEventTime());
                }
                catch (InterruptedException e)
                {
                    Logger.error(TAG, "Interrupted while insert to queuedInputEvents");
                }
                catch (IllegalArgumentException e)
                {
                    Logger.error(TAG, "Illegal Argument Exception ");
                }
            }
        }

        public RemoteCtrlEvent pollEvent()
        {
            RemoteCtrlEvent event;
            if (enabled)
            {
                try
                {
                    event = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);

                    if (event != null)
                    {
                        Logger.info(TAG, "getNextEvent, timeStamp: " + event.getEventTime());

                        return event;
                    }
                }
                catch (InterruptedException e)
                {
                    // Throwing InterruptedException clears the thread's interrupt flag, so the
                    // loop in run keeps polling.
                    Logger.error(TAG, "Interrupted when waiting to read from queue");
                    event = null;
                }
            }
            else
            {
                event = null;
            }

            return event;
        }
    }

    /**
     * Key for eventsByDevice: two keys are equal when both numbers match.
     */
    public class DeviceEventKey
    {
        public int majorDevice;
        public int minorDevice;

        public DeviceEventKey(int newMajorDevice, int newMinorDevice)
        {
            this.majorDevice = newMajorDevice;
            this.minorDevice = newMinorDevice;
        }

        @Override
        public boolean equals(Object another)
        {
            if (this == another)
            {
                return true;
            }

            if (!(another instanceof DeviceEventKey))
            {
                return false;
            }

            DeviceEventKey other = (DeviceEventKey) another;

            return (other.majorDevice == majorDevice) && (other.minorDevice == minorDevice);
        }

        @Override
        public int hashCode()
        {
            // Example: (5, 0) gives (17*31+5)*31+0 = 16492 and (5, 51) gives 16543, so those two
            // entries hash differently.
            int hash = 17;
            hash = 31 * hash + majorDevice;
            hash = 31 * hash + minorDevice;
            return hash;
        }
    }
}
