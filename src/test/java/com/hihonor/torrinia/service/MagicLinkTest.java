/*
 * Checks magic-link projection end to end. Each test starts the source on the data bus installed
 * in setUp, switches magic-link mode on through setOption, and connects through the PlayerSink
 * binder. It then checks the events collected by the client's listener, the RTSP methods the
 * source received, and the servers and sessions left on the bus. SinkClient holds the sink binder,
 * the source and the shared event list. tearDown releases the session and waits for its
 * disconnect, and only then shuts down the MagicLinkManager singleton, closes the client and
 * resets the bus.
 */
package com.hihonor.torrinia.service;

import static com.hihonor.torrinia.service.SinkClient.ID;
import static com.hihonor.torrinia.service.SinkClient.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.magiclink.MagicLinkManager;
import app.nearby.TestDataBus;
import app.remotectrl.PlayerSink;

import com.hihonor.hwddmp.servicebus.DataBusService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    /**
     * Bus device id that the source registers under and that every setOption call names as the
     * magic-link peer; the tests always pass this same value to both.
     */
    private static final String DEVICE = "phone-bus-id";

    /**
     * Bus service returned by TestDataBus.install; tests read its servers and sessions maps to see
     * what the sink registered and opened.
     */
    private DataBusService bus;
    private SinkClient client;
    private PlayerSink sink;
    private SourceDevice source;
    /**
     * Same list object as client.events, filled by the client's listener from other threads, so
     * checks on it go through await.
     */
    private List<Integer> events;

    @Before
    public void setUp() throws Exception {
        bus = TestDataBus.install();
        client = new SinkClient();
        sink = client.sink;
        source = client.source;
        events = client.events;
    }

    @After
    public void tearDown() throws Exception {
        // a client disconnects before the host goes, or its session's remote-control reader stays
        // on the bus
        if (sink.releaseSession(ID)) {
            // Waiting for 4004 here keeps the disconnect from racing the shutdown and reset below.
            await(() -> events.contains(4004), "disconnected");
        }
        // These run after the disconnect and in this order: the manager singleton stops first,
        // then the client, and the bus is undone last because both of the others use it.
        MagicLinkManager.getInstance().shutdown();
        client.close();
        TestDataBus.reset();
    }

    @Test
    public void connectOpensTheSessionsNegotiatesAndReportsConnectedThenPaused() throws Exception {
        // A null session name makes the source use the plain connect path, as opposed to the named
        // path in the next test.
        source.startOnBus(bus, DEVICE, null);
        assertTrue(connect(null));

        client.assertEvents(4003, 4006);
        // The sink registers one bus server per name, and each name carries the shared magic-link
        // prefix.
        for (String name : Arrays.asList("RTSP", "TCP", "VTP", "RTCP", "REMOTE")) {
            assertTrue(name, bus.servers.containsKey("com.hihonor.zenravik.magiclink." + name));
        }
        // The source receives exactly these three RTSP methods during negotiation, in this order.
        assertEquals(Arrays.asList("ANNOUNCE", "OPTIONS", "SETUP"), client.methods());
        await(() -> source.opened.containsAll(Arrays.asList("rtsp", "media", "rtcp", "remote")), "sessions open");
        // One bus session for each of the four channels opened above.
        assertEquals(4, bus.sessions.size());
    }

    @Test
    public void withASessionNameTheSourceOpensRtspToServersNamedByItsHash() throws Exception {
        source.startOnBus(bus, DEVICE, "window-7");
        // Magic-link mode must be on before resumeDevice, so the device goes through the bus
        // instead of a socket.
        assertTrue(sink.setOption(2, "{\"ConnectMagicState\":1,\"ConnectMagicDeviceid\":\"" + DEVICE + "\"}"));
        assertTrue(sink.resumeDevice(source.projectionDevice(ID, 5), "window-7"));
        // In this path the RTSP session is opened by a separate call from the source, after the
        // sink has resumed the device.
        source.openRtspOnBus(bus, DEVICE);

        await(() -> events.contains(4006), "connected and paused");
        client.assertEvents(4003, 4006);
        // Every server the source derived from the session name must already be registered by the
        // sink.
        assertTrue(bus.servers.keySet().containsAll(source.sessionServers.keySet()));
        // Only OPTIONS reaches the source on this path; there is no ANNOUNCE or SETUP, unlike the
        // null-name connect.
        assertEquals(Arrays.asList("OPTIONS"), client.methods());
        await(() -> source.opened.containsAll(Arrays.asList("rtsp", "media", "remote")), "sessions open");
    }

    @Test
    public void playPauseAndDisconnectRunOverTheSessions() throws Exception {
        // Snapshot of lease threads from before this test, so that the check at the end can tell
        // which threads its sessions started.
        Set<Thread> leaseThreadsBefore = leaseThreads();
        source.startOnBus(bus, DEVICE, null);
        assertTrue(connect(null));
        assertTrue(sink.setOutputSurface(client.surface()));

        assertTrue(sink.startSession(ID));
        // RENDERED is counted by the HostMediaCodec shadow, so three or more means frames really
        // passed through decode to output.
        await(() -> events.containsAll(Arrays.asList(4005, 4008)) && HostMediaCodec.RENDERED.get() >= 3,
                "playing, frames rendered");
        assertTrue(sink.stopSession(ID));
        // The last 4006 coming after the first 4005 means the session went back to paused after
        // playing, and not just the 4006 from the connect.
        await(() -> events.lastIndexOf(4006) > events.indexOf(4005), "paused");
        await(() -> client.methods().contains("PAUSE"), "PAUSE relayed to the source");
        assertTrue(sink.releaseSession(ID));
        await(() -> events.contains(4004), "disconnected");
        await(() -> source.closed.containsAll(Arrays.asList("rtsp", "media", "rtcp", "remote")), "sessions closed");
        // Full event order over the test: connect, pause, play, first frame, pause again,
        // disconnect.
        client.assertEvents(4003, 4006, 4005, 4008, 4006, 4004);
        assertTrue(client.methods().contains("PLAY"));
        assertTrue(bus.sessions.isEmpty());
        assertTrue(bus.servers.isEmpty());
        // Every lease thread alive now was already alive before, so each thread started by this
        // test's sessions has ended.
        await(() -> leaseThreadsBefore.containsAll(leaseThreads()), "the sessions' lease threads ended");
    }

    @Test
    public void remoteControlAndRtcpRunOverTheirSessions() throws Exception {
        source.startOnBus(bus, DEVICE, null);
        assertTrue(connect(null));

        // The key is sent again until sendKeyEvent returns true, because the remote channel may
        // still be opening just after the connect.
        await(() -> sink.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)), "key taken");
        await(() -> !source.remoteControlPackets.isEmpty(), "remote-control packet");
        // Compares bytes 10 to 15 of the first packet the source read, which end with the key
        // code.
        assertArrayEquals(new byte[] {3, 0, 9, 0, 0, KeyEvent.KEYCODE_DPAD_UP},
                Arrays.copyOfRange(source.remoteControlPackets.get(0), 10, 16));
        // Waits for at least five answered pings and a stored offset, so RTCP has run over its own
        // bus session.
        await(() -> client.media().videoReceiver.depacketizer.rtcpOffsetStored && source.rtcpPings.get() >= 5,
                "RTCP pings answered and the offset stored");
    }

    @Test
    public void sessionThatFailsToOpenReachesTheClientAndDisconnects() throws Exception {
        // The extra "rtsp" argument names the session whose open fails on the source side.
        source.startOnBus(bus, DEVICE, null, "rtsp");
        // Waits for the disconnect rather than the paused event; the return value is not checked
        // because the open is expected to fail.
        connect(4004);

        // the link status (3701) comes first, once per try of the open, then the disconnect
        List<Integer> seen = new ArrayList<>(events);
        // The copy is taken before slicing, because the live list may still grow. Everything
        // before the first 4004 must be at least one 3701 and nothing else.
        List<Integer> beforeDisconnect = seen.subList(0, seen.indexOf(4004));
        assertFalse(beforeDisconnect.isEmpty());
        assertTrue(beforeDisconnect.stream().allMatch(event -> event == 3701));
        await(() -> bus.sessions.isEmpty() && bus.servers.isEmpty(), "sessions and servers gone");
    }

    @Test
    public void linkThatClosesReachesTheClientAndDisconnects() throws Exception {
        source.startOnBus(bus, DEVICE, null);
        assertTrue(connect(null));

        await(() -> source.opened.contains("media"), "media session open");
        // Closes the source's channel to the server whose name ends in TCP. get() throws if no
        // such channel exists, which fails the test.
        source.busChannels.keySet().stream().filter(s -> s.peerServer.endsWith("TCP")).findFirst().get().close();
        await(() -> events.contains(4004), "disconnected");
        // Event 3 arrives between the paused event and the disconnect once the link closes.
        client.assertEvents(4003, 4006, 3, 4004);
        await(() -> bus.sessions.isEmpty() && bus.servers.isEmpty(), "sessions and servers gone");
    }

    /**
     * Finds live threads named sessionLeaseHandler by walking every thread in the JVM.
     */
    private static Set<Thread> leaseThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("sessionLeaseHandler")).collect(Collectors.toSet());
    }

    /** Switches magic-link mode on for the source's device, connects, waits for paused or the event given. */
    private boolean connect(Integer until) throws Exception {
        // Magic-link mode is switched on through setOption before the device is offered, so the
        // connect goes over the bus.
        assertTrue(sink.setOption(2, "{\"ConnectMagicState\":1,\"ConnectMagicDeviceid\":\"" + DEVICE + "\"}"));
        // The result is read before waiting, but returned only after the wait, so a caller sees
        // both acceptance and the awaited event.
        boolean accepted = sink.isDeviceSupported(source.projectionDevice(ID, 5));
        // With no argument it waits for 4006 (paused); otherwise it waits for the given event,
        // such as 4004 when an open is meant to fail.
        await(() -> events.contains(until == null ? 4006 : until), "connected and paused");
        return accepted;
    }
}
