/*
 * Checks the service's binder layer directly through a Robolectric ServiceController, with no
 * source device. The checks cover session and listener cleanup on unbind and destroy, listener
 * registration, capability checks and their round trip through a Parcel, the magic-link option,
 * the access permission on real transactions, and refusal of devices with no address. setUp
 * creates the service and turns its onBind result into a PlayerSink. tearDown destroys the service
 * unless a test has already done so and set the controller to null.
 */
package com.hihonor.torrinia.service;

import static com.hihonor.torrinia.service.SinkClient.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import app.remotectrl.EventListener;
import app.remotectrl.PlayerSink;

import com.hihonor.hisightsdk.ProjectionDevice;
import com.hihonor.hisightsdk.TorriNiaCapability;
import com.hihonor.torrinia.torrinia.TorriNiaSession;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlayerSinkServiceTest {
    /**
     * Permission the binder checks on transactions; only calls through a Proxy go through transact
     * and so reach that check.
     */
    private static final String ACCESS = "com.hihonor.permission.TORRINIA_ACCESS";

    /**
     * Event code the listener tests wait for after a connect that cannot reach a source.
     */
    private static final int DISCONNECTED = 4004;

    private ServiceController<PlayerSinkService> controller;

    private PlayerSinkService service;

    private PlayerSink sink;

    @Before
    public void setUp() {
        // The service is created but never started; a test binds to it by calling onBind directly.
        controller = Robolectric.buildService(PlayerSinkService.class).create();
        service = controller.get();
        sink = PlayerSink.PlayerSinkStub.asInterface(service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Skipped when a test destroyed the service itself and cleared the controller, so
            // destroy is not run twice.
            controller.destroy();
        }
    }

    @Test
    public void bindUnbindAndDestroyReleaseEverySession() throws Exception {
        assertTrue(sink instanceof PlayerSinkService.SinkBinder);
        assertTrue(sink.registerEventListener(SinkClient.listener(new ArrayList<>())));
        // notifyEvent from a fresh binder creates the caller's session, which gives unbind and
        // destroy something to release.
        assertTrue(sink.notifyEvent(1, null, null));
        assertEquals(1, service.sinkController.sessions.size());

        // onUnbind returns false and stops the service itself; the session is only dropped later,
        // by destroy.
        assertFalse(service.onUnbind(new Intent()));
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        controller = null;
        assertTrue(service.sinkController.sessions.isEmpty());
        // Destroy must also unregister every listener from the callback list, not just drop the
        // sessions.
        assertEquals(0, service.sinkController.callbacks.callbacks.getRegisteredCallbackCount());
    }

    @Test
    public void listenerGetsStateEventsUntilUnregistered() throws Exception {
        List<Integer> firstEvents = new CopyOnWriteArrayList<>();
        List<Integer> secondEvents = new CopyOnWriteArrayList<>();
        EventListener first = SinkClient.listener(firstEvents);
        EventListener second = SinkClient.listener(secondEvents);
        // A null listener is refused.
        assertFalse(sink.registerEventListener(null));
        assertTrue(sink.registerEventListener(first));
        // No source listens on the port: the connect fails and the session reports disconnected.
        assertTrue(sink.isDeviceSupported(unreachableDevice()));
        await(() -> firstEvents.contains(DISCONNECTED), "disconnected");
        // Snapshot of the first listener's events, taken before it is unregistered.
        List<Integer> seen = new ArrayList<>(firstEvents);

        assertTrue(sink.unregisterEventListener(first));
        assertTrue(sink.registerEventListener(second));
        assertTrue(sink.isDeviceSupported(unreachableDevice()));
        await(() -> secondEvents.contains(DISCONNECTED), "disconnected");
        // Handler messages run in order, so once this posted countDown runs, any delivery queued
        // before it has already run. Only after that can the next check prove that first got
        // nothing more.
        CountDownLatch drained = new CountDownLatch(1);
        service.sinkController.callbacks.handler.post(drained::countDown);
        assertTrue(drained.await(20, TimeUnit.SECONDS));
        assertEquals(seen, firstEvents);
    }

    @Test
    public void capabilityIsCheckedAndSurvivesAParcel() throws Exception {
        // The capability is built from an empty parcel and its fields are set by hand, so only the
        // round trip below fills the copy.
        TorriNiaCapability capability = new TorriNiaCapability(Parcel.obtain());
        capability.videoWidth = 1920;
        capability.videoHeight = 1080;
        capability.fps = 60;
        capability.gop = 300;
        capability.dpi = 320;
        capability.bitrate = 8000000;
        capability.minBitrate = 1000000;
        capability.maxBitrate = 10000000;
        capability.intParams.put("i", 1);
        capability.longParams.put("l", 2L);
        capability.floatParams.put("f", 3f);
        capability.stringParams.put("s", "four");
        capability.configJson = "{\"subScreenVideoWidth\":720}";
        Parcel parcel = Parcel.obtain();
        capability.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the first field written.
        parcel.setDataPosition(0);
        TorriNiaCapability copy = TorriNiaCapability.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // toString covers the fixed fields; the typed maps and configJson are checked one by one
        // below.
        assertEquals(capability.toString(), copy.toString());
        assertEquals(Integer.valueOf(1), copy.getIntParams().get("i"));
        assertEquals(Long.valueOf(2L), copy.getLongParams().get("l"));
        assertEquals(Float.valueOf(3f), copy.getFloatParams().get("f"));
        assertEquals("four", copy.getStringParams().get("s"));
        // 720 is read out of configJson on the copy, so the JSON string also survives the parcel.
        assertEquals(720, copy.getSubScreenVideoWidth());
        assertTrue(sink.isCapabilitySupported(copy));
        copy.fps = 61;
        // The same capability with fps raised from 60 to 61 is refused.
        assertFalse(sink.isCapabilitySupported(copy));
    }

    @Test
    public void setOptionSwitchesMagicLinkOn() throws Exception {
        // isMagicLink and magicDeviceId are static on TorriNiaSession, so the test checks that
        // destroy turns them back off.
        assertFalse(TorriNiaSession.isMagicLink);
        assertTrue(sink.setOption(2, "{\"ConnectMagicState\":1,\"ConnectMagicDeviceid\":\"peer-1\"}"));
        assertTrue(TorriNiaSession.isMagicLink);
        assertEquals("peer-1", TorriNiaSession.magicDeviceId);
        // setOption creates the caller's session and copies the state and device id onto it as
        // well as onto the statics.
        TorriNiaSession session = service.sinkController.sessions.values().iterator().next();
        assertEquals(1, session.magicLinkState);
        assertEquals("peer-1", session.magicLinkDeviceId);
        controller.destroy();
        controller = null;
        assertFalse(TorriNiaSession.isMagicLink);
    }

    @Test
    public void transactNeedsTheAccessPermission() throws Exception {
        // Calls through a Proxy, so getSessionId goes through transact and its permission check
        // rather than straight into the stub.
        PlayerSink remote = new PlayerSink.PlayerSinkStub.Proxy(sink.asBinder());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS);
        // With the permission denied, the call returns null.
        assertNull(remote.getSessionId());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS);
        assertEquals("02", remote.getSessionId());
    }

    @Test
    public void connectWithAnInvalidDeviceIsRefused() throws Exception {
        // The device has no IP address and no port.
        ProjectionDevice noAddress = new ProjectionDevice("tv", "dev-2", 1, 0, 0);
        assertFalse(sink.isDeviceSupported(noAddress));
        // A refused device leaves no session behind.
        assertTrue(service.sinkController.sessions.isEmpty());
        TorriNiaSession session = service.sinkController.getOrCreateSession(1);
        // Even on a session that already exists, connectDevice refuses the device and does not add
        // it to the registry.
        assertFalse(session.connectDevice(noAddress, null));
        assertNull(service.deviceRegistry.getDevice("dev-2"));
    }

    private static ProjectionDevice unreachableDevice() throws Exception {
        int port;
        // Binds port 0 to get a free port, then closes the socket, so that nothing listens there
        // and the connect fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProjectionDevice device = new ProjectionDevice("tv", "dev-1", 1, 0, 0);
        device.setLocalIpAddress("127.0.0.1");
        device.setRemoteIpAddress("127.0.0.1");
        device.setPort(port);
        return device;
    }
}
