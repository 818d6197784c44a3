package com.hihonor.torrinia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.Surface;

import app.magiclink.MagicLinkManager;
import app.nearby.TestDataBus;
import app.remotectrl.EventListener;
import app.remotectrl.PlayerClient;
import app.remotectrl.PlayerSink;

import cast.MediaManager;

import com.hihonor.hwddmp.servicebus.DataBusService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.SourceDevice;

/**
 * Magic-link mode: the projection jobs over sessions of the system's data bus (the stand-in
 * service, registered with the service manager as the system does), driven through the service's
 * binder, against the stand-in source linked to the bus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaCodec.class)
public class MagicLinkTest {
    private static final String ID = "phone";
    private static final String DEVICE = "phone-bus-id";

    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private DataBusService bus;
    private ServiceController<PlayerSinkService> host;
    private PlayerSink sink;
    private SourceDevice source;

    @Before
    public void setUp() throws Exception {
        bus = TestDataBus.install();
        HostMediaCodec.install();
        host = Robolectric.buildService(PlayerSinkService.class).create();
        PlayerClient.getInstance().mConnection.onServiceConnected(
                new ComponentName("com.hihonor.torrinia", PlayerSinkService.class.getName()),
                host.get().onBind(new Intent()));
        sink = PlayerClient.getInstance().mService;
        sink.registerEventListener(new EventListener.Stub() {
            @Override
            public void onEvent(int eventId, String type) {
                events.add(eventId);
            }

            @Override
            public void onEventDetail(int eventId, String type, String extInfo) {
                events.add(eventId);
            }
        });
        source = new SourceDevice();
    }

    @After
    public void tearDown() throws Exception {
        // a client disconnects before the host goes, or its session's remote-control reader stays
        // on the bus
        if (sink.releaseSession(ID)) {
            await(() -> events.contains(4004), "disconnected");
        }
        MagicLinkManager.getInstance().onSessionEvent();
        source.close();
        host.destroy();
        TestDataBus.reset();
    }

    @Test
    public void connectOpensTheSessionsNegotiatesAndReportsConnectedThenPaused() throws Exception {
        source.startOnBus(bus, DEVICE, null);
        assertTrue(connect(null));

        assertEquals(Arrays.asList(4003, 4006), events);
        for (String name : Arrays.asList("RTSP", "TCP", "VTP", "RTCP", "REMOTE")) {
            assertTrue(name, bus.servers.containsKey("com.hihonor.zenravik.magiclink." + name));
        }
        assertEquals(Arrays.asList("ANNOUNCE", "OPTIONS", "SETUP"), methods());
        await(() -> source.opened.containsAll(Arrays.asList("rtsp", "media", "rtcp", "remote")), "sessions open");
        assertEquals(4, bus.sessions.size());
    }

    @Test
    public void withASessionNameTheSourceOpensRtspToServersNamedByItsHash() throws Exception {
        source.startOnBus(bus, DEVICE, "window-7");
        assertTrue(sink.setOption(2, "{\"ConnectMagicState\":1,\"ConnectMagicDeviceid\":\"" + DEVICE + "\"}"));
        assertTrue(sink.resumeDevice(source.projectionDevice(ID, 5), "window-7"));
        source.openRtspOnBus(bus, DEVICE);

        await(() -> events.contains(4006), "connected and paused");
        assertEquals(Arrays.asList(4003, 4006), events);
        assertTrue(bus.servers.keySet().containsAll(source.sessionServers.keySet()));
        assertEquals(Arrays.asList("OPTIONS"), methods());
        await(() -> source.opened.containsAll(Arrays.asList("rtsp", "media", "remote")), "sessions open");
    }

    @Test
    public void playPauseAndDisconnectRunOverTheSessions() throws Exception {
        source.startOnBus(bus, DEVICE, null);
        assertTrue(connect(null));
        Surface surface = new Surface(new SurfaceTexture(0));
        assertTrue(sink.setOutputSurface(surface));

        assertTrue(sink.startSession(ID));
        await(() -> events.contains(4008) && HostMediaCodec.RENDERED.get() >= 3, "frames rendered");
        assertTrue(sink.stopSession(ID));
        await(() -> events.lastIndexOf(4006) > events.indexOf(4005), "paused");
        assertTrue(sink.releaseSession(ID));
        await(() -> events.contains(4004), "disconnected");
        await(() -> source.closed.containsAll(Arrays.asList("rtsp", "media", "rtcp", "remote")), "sessions closed");
        assertEquals(6, events.size()); // playing (4005) and the first frame (4008) come from two threads
        assertEquals(Arrays.asList(4003, 4006), events.subList(0, 2));
        assertTrue(events.subList(2, 4).containsAll(Arrays.asList(4005, 4008)));
        assertEquals(Arrays.asList(4006, 4004), events.subList(4, 6));
        assertTrue(methods().containsAll(Arrays.asList("PLAY", "PAUSE")));
        assertTrue(bus.sessions.isEmpty());
        assertTrue(bus.servers.isEmpty());
        surface.release();
    }

    @Test
    public void remoteControlAndRtcpRunOverTheirSessions() throws Exception {
        source.startOnBus(bus, DEVICE, null);
        assertTrue(connect(null));

        assertTrue(sink.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        await(() -> !source.remoteControlPackets.isEmpty(), "remote-control packet");
        assertArrayEquals(new byte[] {3, 0, 9, 0, 0, KeyEvent.KEYCODE_DPAD_UP},
                Arrays.copyOfRange(source.remoteControlPackets.get(0), 10, 16));
        MediaManager media = host.get().sinkController.sessions.values().iterator().next().mediaManager;
        await(() -> media.videoReceiver.depacketizer.rtcpOffsetStored && source.rtcpPings.get() >= 5,
                "RTCP pings answered and the offset stored");
    }

    @Test
    public void sessionThatFailsToOpenReachesTheClientAndDisconnects() throws Exception {
        source.startOnBus(bus, DEVICE, null, "rtsp");
        connect(4004);

        assertEquals(Arrays.asList(3701, 4004), events.subList(0, 2)); // the open's retries may tell it again
        await(() -> bus.sessions.isEmpty() && bus.servers.isEmpty(), "sessions and servers gone");
    }

    @Test
    public void linkThatClosesReachesTheClientAndDisconnects() throws Exception {
        source.startOnBus(bus, DEVICE, null);
        assertTrue(connect(null));

        await(() -> source.opened.contains("media"), "media session open");
        source.busChannels.keySet().stream().filter(s -> s.peerServer.endsWith("TCP")).findFirst().get().close();
        await(() -> events.contains(4004), "disconnected");
        assertEquals(Arrays.asList(4003, 4006, 3, 4004), events);
        await(() -> bus.sessions.isEmpty() && bus.servers.isEmpty(), "sessions and servers gone");
    }

    private List<String> methods() {
        return source.requests.stream().map(line -> line.split(" ")[0]).collect(Collectors.toList());
    }

    /** Switches magic-link mode on for the source's device, connects, waits for paused or the event given. */
    private boolean connect(Integer until) throws Exception {
        assertTrue(sink.setOption(2, "{\"ConnectMagicState\":1,\"ConnectMagicDeviceid\":\"" + DEVICE + "\"}"));
        boolean accepted = sink.isDeviceSupported(source.projectionDevice(ID, 5));
        await(() -> events.contains(until == null ? 4006 : until), "connected and paused");
        return accepted;
    }

    private void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for: " + what + ", events " + events);
            }
        }
    }
}
