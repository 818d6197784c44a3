/*
 * Marshals calls between a client and the sink service over binder. A client turns the service's
 * binder into a PlayerSink with asInterface and calls the Proxy, whose helpers write the token and
 * arguments, run a blocking transact and read the result behind the exception header. The
 * service's PlayerSinkStub receives the same codes in onTransact, reads the fields back in order
 * and writes the result. Listener and callback binders the client passes are turned back into
 * interfaces with each interface's Stub.asInterface. Typed objects travel as a presence flag
 * followed by their fields, and both sides must keep codes and field order in step.
 */
package app.remotectrl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.hihonor.hisightsdk.ProjectionDevice;
import com.hihonor.hisightsdk.RemoteCtrlEvent;
import com.hihonor.hisightsdk.TorriNiaCapability;

/**
 * Binder interface of the sink service, returned by its onBind. Transaction codes run from
 * FIRST_CALL_TRANSACTION in the order the methods are declared here. The names are the
 * interface's own; the service's implementation says what each one does.
 */
public interface PlayerSink extends IInterface {
    /**
     * Boolean results travel as an int, 1 or 0, after the reply's exception header; every call
     * blocks until the service's method has returned.
     */
    boolean setOutputSurface(Surface surface) throws RemoteException;

    boolean isCapabilitySupported(TorriNiaCapability capability) throws RemoteException;

    boolean isDeviceSupported(ProjectionDevice projectionDevice) throws RemoteException;

    boolean registerEventListener(EventListener listener) throws RemoteException;

    boolean unregisterEventListener(EventListener listener) throws RemoteException;

    boolean registerAvSyncCallback(AvSyncCallback callback) throws RemoteException;

    boolean unregisterAvSyncCallback(AvSyncCallback callback) throws RemoteException;

    /**
     * The register and add methods for processors return nothing, but the service still writes a
     * reply header, so a client call waits for the method to finish.
     */
    void registerPlayerCallback(RemoteCtrlEventProcessor processor) throws RemoteException;

    void addPlayerCallback(RemoteCtrlEventProcessor processor, String extraInfo) throws RemoteException;

    void registerDisplayInfoProcessor(DisplayInfoChangeProcessor processor) throws RemoteException;

    void addDisplayInfoProcessor(DisplayInfoChangeProcessor processor, String extraInfo) throws RemoteException;

    /**
     * The id string may come back null, since writeString and readString carry null through.
     */
    String getSessionId() throws RemoteException;

    boolean startSession(String deviceId) throws RemoteException;

    boolean releaseSession(String deviceId) throws RemoteException;

    boolean stopSession(String deviceId) throws RemoteException;

    boolean resumeDevice(ProjectionDevice projectionDevice, String extra) throws RemoteException;

    boolean disconnectDevice(ProjectionDevice projectionDevice, String extra) throws RemoteException;

    boolean pauseDevice(ProjectionDevice projectionDevice, String extra) throws RemoteException;

    boolean connectDevice(ProjectionDevice projectionDevice, String extra) throws RemoteException;

    boolean sendRemoteCtrlEvent(RemoteCtrlEvent event) throws RemoteException;

    boolean setOption(int option, String extra) throws RemoteException;

    boolean notifyEvent(int event, String param, String extra) throws RemoteException;

    boolean dispatchMotionEvent(MotionEvent event) throws RemoteException;

    /**
     * The fd arguments are plain ints written with writeInt, so only the number crosses; no
     * descriptor is duplicated into the receiving process.
     */
    boolean submitFrames(int timeSharedFd, long[] extraInfo, String operationName) throws RemoteException;

    /**
     * Returns null when the service returns null, since writeLongArray and createLongArray carry
     * null as a length of -1.
     */
    long[] getTimestamps(int tunnelIdFd) throws RemoteException;

    boolean applyFrameParams(int timeSharedFd, long[] extraInfo) throws RemoteException;

    boolean setViewport(int x, int y, int width, int height) throws RemoteException;

    boolean dispatchMotionEventWithTag(MotionEvent motionEvent, String extra) throws RemoteException;

    boolean dispatchKeyEventWithTag(KeyEvent event, String tag) throws RemoteException;

    boolean setOutputSurfaceWithTag(Surface surface, String tag) throws RemoteException;

    boolean sendKeyEvent(KeyEvent keyEvent) throws RemoteException;

    boolean setViewportWithTag(int x, int y, int width, int height, String tag) throws RemoteException;

    boolean sendRemoteCtrlEventWithTag(RemoteCtrlEvent remoteCtrlEvent, String tag) throws RemoteException;

    boolean isCapabilitySupportedWithTag(TorriNiaCapability capability, String tag) throws RemoteException;

    long[] getTimestampsWithTag(int tablePtrFd, String tag) throws RemoteException;

    /**
     * Stub implementation for PlayerSink. onTransact is left overridable so that the service can
     * check the caller before the call is dispatched.
     */
    abstract class PlayerSinkStub extends Binder implements PlayerSink {
        /**
         * The token the Proxy writes and onTransact enforces; the local lookup in asInterface uses
         * it too.
         */
        public static final String DESCRIPTOR = "com.hihonor.hisightsdk.IPlayerSink";

        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION; onTransact's range test uses
         * TRANSACTION_getTimestampsWithTag as its upper bound, so a new method needs the next
         * number and that bound moved to it, or its calls go to Binder's default.
         */
        static final int TRANSACTION_setOutputSurface = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isCapabilitySupported = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isDeviceSupported = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_registerEventListener = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_unregisterEventListener = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_registerAvSyncCallback = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_unregisterAvSyncCallback = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_registerPlayerCallback = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_addPlayerCallback = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_registerDisplayInfoProcessor = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_addDisplayInfoProcessor = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getSessionId = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_startSession = FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_releaseSession = FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_stopSession = FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_resumeDevice = FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_disconnectDevice = FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_pauseDevice = FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_connectDevice = FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_sendRemoteCtrlEvent = FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_setOption = FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_notifyEvent = FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_dispatchMotionEvent = FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_submitFrames = FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_getTimestamps = FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_applyFrameParams = FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setViewport = FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_dispatchMotionEventWithTag = FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_dispatchKeyEventWithTag = FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_setOutputSurfaceWithTag = FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_sendKeyEvent = FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_setViewportWithTag = FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_sendRemoteCtrlEventWithTag = FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_isCapabilitySupportedWithTag = FIRST_CALL_TRANSACTION + 33;
        /**
         * This is FIRST_CALL_TRANSACTION + 34; with FIRST_CALL_TRANSACTION at 1 that gives code
         * 35, the highest this Stub dispatches.
         */
        static final int TRANSACTION_getTimestampsWithTag = FIRST_CALL_TRANSACTION + 34;

        public PlayerSinkStub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object when client and service share a process, so no marshalling happens.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the object itself when the binder is local to
         * this process, otherwise a Proxy that marshals each call.
         */
        public static PlayerSink asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local object under this descriptor that is not a PlayerSink fails the instanceof
            // test and is wrapped in a Proxy instead.
            if (iInterfaceQueryLocalInterface != null && (iInterfaceQueryLocalInterface instanceof PlayerSink)) {
                return (PlayerSink) iInterfaceQueryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the arguments in the order the Proxy writes them. A Parcelable argument is preceded
         * by a presence flag, 0 for null. Each reply starts with the no-exception header, followed
         * by the result if there is one.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION lies above the last call code, so it must be answered before
            // the range test below would send it to Binder's default; no token is read for it.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Out-of-range codes skip the token check and go to Binder's default handling, which
            // serves the framework's own codes and returns false otherwise.
            if (code < FIRST_CALL_TRANSACTION || code > TRANSACTION_getTimestampsWithTag) {
                return super.onTransact(code, data, reply, flags);
            }
            // The token is checked once here for every call code, before any argument is read; a
            // caller that wrote a different descriptor gets a SecurityException and no method
            // runs.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setOutputSurface:
                    // readSurface reads the presence flag and, when it is non-zero, the Surface's
                    // fields; the result goes back through writeBoolean as 1 or 0.
                    writeBoolean(reply, setOutputSurface(readSurface(data)));
                    return true;
                case TRANSACTION_isCapabilitySupported:
                    // readCapability reads the presence flag and, if it is set, the capability's
                    // fields through its CREATOR.
                    writeBoolean(reply, isCapabilitySupported(readCapability(data)));
                    return true;
                case TRANSACTION_isDeviceSupported:
                    writeBoolean(reply, isDeviceSupported(readDevice(data)));
                    return true;
                case TRANSACTION_registerEventListener:
                    // The listener comes as a binder: asInterface gives null for a null binder,
                    // the object itself when the caller shares this process, otherwise a Proxy the
                    // service can call back through.
                    writeBoolean(reply, registerEventListener(EventListener.Stub.asInterface(data.readStrongBinder())));
                    return true;
                case TRANSACTION_unregisterEventListener:
                    writeBoolean(reply, unregisterEventListener(EventListener.Stub.asInterface(data.readStrongBinder())));
                    return true;
                case TRANSACTION_registerAvSyncCallback:
                    // The A/V sync callback is rebuilt with AvSyncCallback.Stub.asInterface, so a
                    // remote caller gets a Proxy whose onAvSync marshals back to the client.
                    writeBoolean(reply, registerAvSyncCallback(AvSyncCallback.Stub.asInterface(data.readStrongBinder())));
                    return true;
                case TRANSACTION_unregisterAvSyncCallback:
                    writeBoolean(reply,
                            unregisterAvSyncCallback(AvSyncCallback.Stub.asInterface(data.readStrongBinder())));
                    return true;
                case TRANSACTION_registerPlayerCallback:
                    // These processor methods return void, so only the no-exception header is
                    // written, which is all callVoid reads.
                    registerPlayerCallback(RemoteCtrlEventProcessor.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addPlayerCallback: {
                    // The binder is read before the string, the order addPlayerCallback in the
                    // Proxy writes them; braces scope processor to this case so the name can be
                    // reused in the display info case.
                    RemoteCtrlEventProcessor processor = RemoteCtrlEventProcessor.Stub.asInterface(data.readStrongBinder());
                    addPlayerCallback(processor, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerDisplayInfoProcessor:
                    // Display info processors come back through
                    // DisplayInfoChangeProcessor.Stub.asInterface, whose Proxy sends display data
                    // to the client under codes 1 and 2.
                    registerDisplayInfoProcessor(DisplayInfoChangeProcessor.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addDisplayInfoProcessor: {
                    DisplayInfoChangeProcessor processor =
                            DisplayInfoChangeProcessor.Stub.asInterface(data.readStrongBinder());
                    addDisplayInfoProcessor(processor, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSessionId: {
                    // The method runs before anything is written; then the header goes in ahead of
                    // the string, the order Proxy.getSessionId reads them.
                    String result = getSessionId();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_startSession:
                    // Each session call carries one device id string and answers through
                    // writeBoolean.
                    writeBoolean(reply, startSession(data.readString()));
                    return true;
                case TRANSACTION_releaseSession:
                    writeBoolean(reply, releaseSession(data.readString()));
                    return true;
                case TRANSACTION_stopSession:
                    writeBoolean(reply, stopSession(data.readString()));
                    return true;
                case TRANSACTION_resumeDevice: {
                    // The device goes first as flag plus fields, then the extra string; the same
                    // layout holds for disconnect, pause and connect below.
                    ProjectionDevice device = readDevice(data);
                    writeBoolean(reply, resumeDevice(device, data.readString()));
                    return true;
                }
                case TRANSACTION_disconnectDevice: {
                    ProjectionDevice device = readDevice(data);
                    writeBoolean(reply, disconnectDevice(device, data.readString()));
                    return true;
                }
                case TRANSACTION_pauseDevice: {
                    ProjectionDevice device = readDevice(data);
                    writeBoolean(reply, pauseDevice(device, data.readString()));
                    return true;
                }
                case TRANSACTION_connectDevice: {
                    ProjectionDevice device = readDevice(data);
                    writeBoolean(reply, connectDevice(device, data.readString()));
                    return true;
                }
                case TRANSACTION_sendRemoteCtrlEvent:
                    // readRemoteCtrlEvent gives null when the client passed no event, and the
                    // service method receives that null.
                    writeBoolean(reply, sendRemoteCtrlEvent(readRemoteCtrlEvent(data)));
                    return true;
                case TRANSACTION_setOption: {
                    int option = data.readInt();
                    // option is read into a local first so it is taken before the string, as
                    // setOption in the Proxy writes int then string.
                    writeBoolean(reply, setOption(option, data.readString()));
                    return true;
                }
                case TRANSACTION_notifyEvent: {
                    int event = data.readInt();
                    String param = data.readString();
                    // param and extra are both strings, so only their position tells them apart:
                    // param right after the int, extra last.
                    writeBoolean(reply, notifyEvent(event, param, data.readString()));
                    return true;
                }
                case TRANSACTION_dispatchMotionEvent:
                    // readMotionEvent reads the flag and then the MotionEvent through its CREATOR.
                    writeBoolean(reply, dispatchMotionEvent(readMotionEvent(data)));
                    return true;
                case TRANSACTION_submitFrames: {
                    // Layout is int, long array, string: createLongArray reads the length and then
                    // that many longs, giving null for a length of -1.
                    int timeSharedFd = data.readInt();
                    long[] extraInfo = data.createLongArray();
                    writeBoolean(reply, submitFrames(timeSharedFd, extraInfo, data.readString()));
                    return true;
                }
                case TRANSACTION_getTimestamps: {
                    // Header first, then the array; a null result is written as length -1 and
                    // comes back as null in callLongArray.
                    long[] result = getTimestamps(data.readInt());
                    reply.writeNoException();
                    reply.writeLongArray(result);
                    return true;
                }
                case TRANSACTION_applyFrameParams: {
                    int timeSharedFd = data.readInt();
                    // applyFrameParams takes the same int and long array as submitFrames but no
                    // trailing string.
                    writeBoolean(reply, applyFrameParams(timeSharedFd, data.createLongArray()));
                    return true;
                }
                case TRANSACTION_setViewport: {
                    int x = data.readInt();
                    int y = data.readInt();
                    int width = data.readInt();
                    // height is read inline as the last argument; left-to-right evaluation keeps
                    // it after width, matching the four writeInt calls in the Proxy.
                    writeBoolean(reply, setViewport(x, y, width, data.readInt()));
                    return true;
                }
                case TRANSACTION_dispatchMotionEventWithTag: {
                    MotionEvent motionEvent = readMotionEvent(data);
                    // The motion event is read before the tag, because writeTyped in the Proxy
                    // wrote it first.
                    writeBoolean(reply, dispatchMotionEventWithTag(motionEvent, data.readString()));
                    return true;
                }
                case TRANSACTION_dispatchKeyEventWithTag: {
                    // readKeyEvent reads the flag and the KeyEvent before the tag string.
                    KeyEvent keyEvent = readKeyEvent(data);
                    writeBoolean(reply, dispatchKeyEventWithTag(keyEvent, data.readString()));
                    return true;
                }
                case TRANSACTION_setOutputSurfaceWithTag: {
                    Surface surface = readSurface(data);
                    writeBoolean(reply, setOutputSurfaceWithTag(surface, data.readString()));
                    return true;
                }
                case TRANSACTION_sendKeyEvent:
                    writeBoolean(reply, sendKeyEvent(readKeyEvent(data)));
                    return true;
                // Same four ints as setViewport, then the tag.
                case TRANSACTION_setViewportWithTag: {
                    int x = data.readInt();
                    int y = data.readInt();
                    int width = data.readInt();
                    int height = data.readInt();
                    writeBoolean(reply, setViewportWithTag(x, y, width, height, data.readString()));
                    return true;
                }
                case TRANSACTION_sendRemoteCtrlEventWithTag: {
                    RemoteCtrlEvent event = readRemoteCtrlEvent(data);
                    writeBoolean(reply, sendRemoteCtrlEventWithTag(event, data.readString()));
                    return true;
                }
                case TRANSACTION_isCapabilitySupportedWithTag: {
                    TorriNiaCapability capability = readCapability(data);
                    writeBoolean(reply, isCapabilitySupportedWithTag(capability, data.readString()));
                    return true;
                }
                case TRANSACTION_getTimestampsWithTag: {
                    int tablePtrFd = data.readInt();
                    // The tag follows the int in the request; the reply is header then long array,
                    // as for getTimestamps.
                    long[] result = getTimestampsWithTag(tablePtrFd, data.readString());
                    reply.writeNoException();
                    reply.writeLongArray(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Writes the no-exception header and then the result as an int, 1 for true.
         */
        public static void writeBoolean(Parcel reply, boolean result) {
            // Header before value: Proxy.call runs readException before callBoolean reads the int,
            // so these two writes cannot swap.
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
        }

        public static Surface readSurface(Parcel data) {
            // A flag of 0 means the sender passed null and no fields follow; any other value means
            // the Surface's own fields come next, read by its CREATOR.
            return data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
        }

        public static TorriNiaCapability readCapability(Parcel data) {
            return data.readInt() != 0 ? TorriNiaCapability.CREATOR.createFromParcel(data) : null;
        }

        public static ProjectionDevice readDevice(Parcel data) {
            // ProjectionDevice, TorriNiaCapability and RemoteCtrlEvent are read through their own
            // CREATORs, so their field layout must match their writeToParcel on the sending side.
            return data.readInt() != 0 ? ProjectionDevice.CREATOR.createFromParcel(data) : null;
        }

        public static RemoteCtrlEvent readRemoteCtrlEvent(Parcel data) {
            return data.readInt() != 0 ? RemoteCtrlEvent.CREATOR.createFromParcel(data) : null;
        }

        public static MotionEvent readMotionEvent(Parcel data) {
            return data.readInt() != 0 ? MotionEvent.CREATOR.createFromParcel(data) : null;
        }

        public static KeyEvent readKeyEvent(Parcel data) {
            // Reading a flag the sender did not write, or skipping one it did, shifts every later
            // field, including the trailing tag strings.
            return data.readInt() != 0 ? KeyEvent.CREATOR.createFromParcel(data) : null;
        }

        /**
         * Proxy implementation for PlayerSink. Every call writes the interface token and its
         * arguments, waits for the reply and rethrows an exception the remote side wrote.
         */
        public static class Proxy implements PlayerSink {
            public IBinder mRemote;

            public Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                // A Proxy's binder is the remote one, so asBinder here returns the service's
                // binder, not a local object.
                return mRemote;
            }

            /**
             * Returns a parcel that already holds the interface token.
             */
            public static Parcel obtainData() {
                Parcel data = Parcel.obtain();
                // The token is the first thing in every request; enforceInterface in onTransact
                // checks it before reading arguments.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Writes the presence flag, then the object itself when it is not null.
             */
            public static void writeTyped(Parcel data, Parcelable value) {
                // 1 and 0 are the presence flags the Stub's read helpers test; a non-null value is
                // followed by its fields.
                if (value != null) {
                    data.writeInt(1);
                    // Flags 0 writes the object as a call argument, without
                    // PARCELABLE_WRITE_RETURN_VALUE.
                    value.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            public static IBinder binderOf(IInterface callback) {
                // A null callback goes out as a null binder, which the Stub's asInterface turns
                // back into null.
                return callback != null ? callback.asBinder() : null;
            }

            /**
             * Sends the call and recycles data. The reply is returned past its exception header;
             * the caller reads the result and recycles it.
             */
            public Parcel call(int code, Parcel data) throws RemoteException {
                // The reply comes from the pool; who recycles it depends on whether call returns
                // normally.
                Parcel reply = Parcel.obtain();
                // done is set only once the reply is handed to the caller; on any exception from
                // transact or readException, the finally recycles the reply as well as data.
                boolean done = false;
                try {
                    // Flags 0 makes the call blocking: it returns after the service's onTransact
                    // has filled in the reply.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    done = true;
                    return reply;
                } finally {
                    // data is recycled on every path, so a caller must not use its parcel after
                    // passing it in.
                    data.recycle();
                    if (!done) {
                        reply.recycle();
                    }
                }
            }

            /**
             * Reads the one int a boolean call returns, then recycles the reply whether or not the
             * read throws.
             */
            public boolean callBoolean(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    // Any non-zero int reads as true, the inverse of writeBoolean's 1 or 0.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            public void callVoid(int code, Parcel data) throws RemoteException {
                // Void calls have nothing after the header, so the reply is recycled as soon as
                // call returns it.
                call(code, data).recycle();
            }

            /**
             * Shared by getTimestamps and getTimestampsWithTag, whose replies carry a long array
             * after the header.
             */
            public long[] callLongArray(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    // createLongArray returns null when the service wrote a null array.
                    return reply.createLongArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean setOutputSurface(Surface surface) throws RemoteException {
                Parcel data = obtainData();
                writeTyped(data, surface);
                // callBoolean recycles both parcels: data inside call, and the reply after reading
                // the int.
                return callBoolean(TRANSACTION_setOutputSurface, data);
            }

            @Override
            public boolean isCapabilitySupported(TorriNiaCapability capability) throws RemoteException {
                Parcel data = obtainData();
                writeTyped(data, capability);
                return callBoolean(TRANSACTION_isCapabilitySupported, data);
            }

            @Override
            public boolean isDeviceSupported(ProjectionDevice projectionDevice) throws RemoteException {
                Parcel data = obtainData();
                writeTyped(data, projectionDevice);
                return callBoolean(TRANSACTION_isDeviceSupported, data);
            }

            @Override
            public boolean registerEventListener(EventListener listener) throws RemoteException {
                Parcel data = obtainData();
                // The listener is sent as a binder object, not copied, so the service's calls on
                // it come back to this process.
                data.writeStrongBinder(binderOf(listener));
                return callBoolean(TRANSACTION_registerEventListener, data);
            }

            @Override
            public boolean unregisterEventListener(EventListener listener) throws RemoteException {
                Parcel data = obtainData();
                data.writeStrongBinder(binderOf(listener));
                return callBoolean(TRANSACTION_unregisterEventListener, data);
            }

            @Override
            public boolean registerAvSyncCallback(AvSyncCallback callback) throws RemoteException {
                Parcel data = obtainData();
                data.writeStrongBinder(binderOf(callback));
                return callBoolean(TRANSACTION_registerAvSyncCallback, data);
            }

            @Override
            public boolean unregisterAvSyncCallback(AvSyncCallback callback) throws RemoteException {
                Parcel data = obtainData();
                data.writeStrongBinder(binderOf(callback));
                return callBoolean(TRANSACTION_unregisterAvSyncCallback, data);
            }

            @Override
            public void registerPlayerCallback(RemoteCtrlEventProcessor processor) throws RemoteException {
                Parcel data = obtainData();
                data.writeStrongBinder(binderOf(processor));
                // callVoid still waits for the reply, so the call blocks until the service's
                // method returns or throws.
                callVoid(TRANSACTION_registerPlayerCallback, data);
            }

            @Override
            public void addPlayerCallback(RemoteCtrlEventProcessor processor, String extraInfo) throws RemoteException {
                Parcel data = obtainData();
                data.writeStrongBinder(binderOf(processor));
                data.writeString(extraInfo);
                callVoid(TRANSACTION_addPlayerCallback, data);
            }

            @Override
            public void registerDisplayInfoProcessor(DisplayInfoChangeProcessor processor) throws RemoteException {
                Parcel data = obtainData();
                data.writeStrongBinder(binderOf(processor));
                callVoid(TRANSACTION_registerDisplayInfoProcessor, data);
            }

            @Override
            public void addDisplayInfoProcessor(DisplayInfoChangeProcessor processor, String extraInfo)
                    throws RemoteException {
                Parcel data = obtainData();
                data.writeStrongBinder(binderOf(processor));
                data.writeString(extraInfo);
                callVoid(TRANSACTION_addDisplayInfoProcessor, data);
            }

            @Override
            public String getSessionId() throws RemoteException {
                // There are no arguments beyond the token, so obtainData is passed inline; the
                // reply's string may be null.
                Parcel reply = call(TRANSACTION_getSessionId, obtainData());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean startSession(String deviceId) throws RemoteException {
                Parcel data = obtainData();
                // A null deviceId is written as a null string and reaches the service as null.
                data.writeString(deviceId);
                return callBoolean(TRANSACTION_startSession, data);
            }

            @Override
            public boolean releaseSession(String deviceId) throws RemoteException {
                Parcel data = obtainData();
                data.writeString(deviceId);
                return callBoolean(TRANSACTION_releaseSession, data);
            }

            @Override
            public boolean stopSession(String deviceId) throws RemoteException {
                Parcel data = obtainData();
                data.writeString(deviceId);
                return callBoolean(TRANSACTION_stopSession, data);
            }

            @Override
            public boolean resumeDevice(ProjectionDevice projectionDevice, String extra) throws RemoteException {
                Parcel data = obtainData();
                // Flag and device fields first, extra second: the order in which readDevice and
                // then readString consume them in onTransact.
                writeTyped(data, projectionDevice);
                data.writeString(extra);
                return callBoolean(TRANSACTION_resumeDevice, data);
            }

            @Override
            public boolean disconnectDevice(ProjectionDevice projectionDevice, String extra) throws RemoteException {
                Parcel data = obtainData();
                writeTyped(data, projectionDevice);
                data.writeString(extra);
                return callBoolean(TRANSACTION_disconnectDevice, data);
            }

            @Override
            public boolean pauseDevice(ProjectionDevice projectionDevice, String extra) throws RemoteException {
                Parcel data = obtainData();
                writeTyped(data, projectionDevice);
                data.writeString(extra);
                return callBoolean(TRANSACTION_pauseDevice, data);
            }

            @Override
            public boolean connectDevice(ProjectionDevice projectionDevice, String extra) throws RemoteException {
                Parcel data = obtainData();
                writeTyped(data, projectionDevice);
                data.writeString(extra);
                return callBoolean(TRANSACTION_connectDevice, data);
            }

            @Override
            public boolean sendRemoteCtrlEvent(RemoteCtrlEvent event) throws RemoteException {
                Parcel data = obtainData();
                writeTyped(data, event);
                return callBoolean(TRANSACTION_sendRemoteCtrlEvent, data);
            }

            @Override
            public boolean setOption(int option, String extra) throws RemoteException {
                Parcel data = obtainData();
                // int before string, read back in that order by the TRANSACTION_setOption case.
                data.writeInt(option);
                data.writeString(extra);
                return callBoolean(TRANSACTION_setOption, data);
            }

            @Override
            public boolean notifyEvent(int event, String param, String extra) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(event);
                // param before extra; swapping these lines would swap the two strings with no
                // error on either side.
                data.writeString(param);
                data.writeString(extra);
                return callBoolean(TRANSACTION_notifyEvent, data);
            }

            @Override
            public boolean dispatchMotionEvent(MotionEvent event) throws RemoteException {
                Parcel data = obtainData();
                // A null event is sent as flag 0 with no fields.
                writeTyped(data, event);
                return callBoolean(TRANSACTION_dispatchMotionEvent, data);
            }

            @Override
            public boolean submitFrames(int timeSharedFd, long[] extraInfo, String operationName)
                    throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(timeSharedFd);
                // A null extraInfo is written as length -1 and arrives at the service as null.
                data.writeLongArray(extraInfo);
                data.writeString(operationName);
                return callBoolean(TRANSACTION_submitFrames, data);
            }

            @Override
            public long[] getTimestamps(int tunnelIdFd) throws RemoteException {
                Parcel data = obtainData();
                // Only the int crosses; the result array comes back through callLongArray.
                data.writeInt(tunnelIdFd);
                return callLongArray(TRANSACTION_getTimestamps, data);
            }

            @Override
            public boolean applyFrameParams(int timeSharedFd, long[] extraInfo) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(timeSharedFd);
                data.writeLongArray(extraInfo);
                return callBoolean(TRANSACTION_applyFrameParams, data);
            }

            @Override
            public boolean setViewport(int x, int y, int width, int height) throws RemoteException {
                Parcel data = obtainData();
                // x, y, width, height in that order; for a viewport at (0, 0) of 1920 by 1080, the
                // parcel holds 0, 0, 1920, 1080 after the token.
                data.writeInt(x);
                data.writeInt(y);
                data.writeInt(width);
                data.writeInt(height);
                return callBoolean(TRANSACTION_setViewport, data);
            }

            @Override
            public boolean dispatchMotionEventWithTag(MotionEvent motionEvent, String extra) throws RemoteException {
                Parcel data = obtainData();
                writeTyped(data, motionEvent);
                data.writeString(extra);
                return callBoolean(TRANSACTION_dispatchMotionEventWithTag, data);
            }

            @Override
            public boolean dispatchKeyEventWithTag(KeyEvent event, String tag) throws RemoteException {
                Parcel data = obtainData();
                writeTyped(data, event);
                data.writeString(tag);
                return callBoolean(TRANSACTION_dispatchKeyEventWithTag, data);
            }

            @Override
            public boolean setOutputSurfaceWithTag(Surface surface, String tag) throws RemoteException {
                Parcel data = obtainData();
                writeTyped(data, surface);
                // The tag comes after the surface's flag and fields, where readSurface leaves the
                // parcel position.
                data.writeString(tag);
                return callBoolean(TRANSACTION_setOutputSurfaceWithTag, data);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent keyEvent) throws RemoteException {
                Parcel data = obtainData();
                // Flag then KeyEvent fields, the order readKeyEvent in the Stub expects.
                writeTyped(data, keyEvent);
                return callBoolean(TRANSACTION_sendKeyEvent, data);
            }

            @Override
            public boolean setViewportWithTag(int x, int y, int width, int height, String tag) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(x);
                data.writeInt(y);
                data.writeInt(width);
                data.writeInt(height);
                // The tag follows the four ints, and the TRANSACTION_setViewportWithTag case reads
                // it last.
                data.writeString(tag);
                return callBoolean(TRANSACTION_setViewportWithTag, data);
            }

            @Override
            public boolean sendRemoteCtrlEventWithTag(RemoteCtrlEvent remoteCtrlEvent, String tag)
                    throws RemoteException {
                Parcel data = obtainData();
                // Event flag and fields first, then the tag, matching the
                // TRANSACTION_sendRemoteCtrlEventWithTag case.
                writeTyped(data, remoteCtrlEvent);
                data.writeString(tag);
                return callBoolean(TRANSACTION_sendRemoteCtrlEventWithTag, data);
            }

            @Override
            public boolean isCapabilitySupportedWithTag(TorriNiaCapability capability, String tag)
                    throws RemoteException {
                Parcel data = obtainData();
                // Capability first, tag second, read back in that order by the
                // TRANSACTION_isCapabilitySupportedWithTag case.
                writeTyped(data, capability);
                data.writeString(tag);
                return callBoolean(TRANSACTION_isCapabilitySupportedWithTag, data);
            }

            @Override
            public long[] getTimestampsWithTag(int tablePtrFd, String tag) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(tablePtrFd);
                // Int then tag; the Stub reads them in this order before calling
                // getTimestampsWithTag.
                data.writeString(tag);
                return callLongArray(TRANSACTION_getTimestampsWithTag, data);
            }
        }
    }
}
