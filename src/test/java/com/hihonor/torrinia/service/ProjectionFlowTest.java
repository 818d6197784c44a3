package com.hihonor.torrinia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Binder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;

import app.recvqueue.RtpDepacketizer;
import app.remotectrl.EventListener;
import app.remotectrl.PlayerClient;
import app.remotectrl.PlayerSink;

import cast.MediaManager;

import zenravik.report.ProcessReportUtil;

import com.hihonor.hisightsdk.ProjectionDevice;
import com.hihonor.torrinia.torrinia.TorriNiaSession;

import java.nio.charset.StandardCharsets;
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
 * The projection jobs, each driven through the service's binder as a client app drives it, against
 * the stand-in source on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaCodec.class)
public class ProjectionFlowTest {
    private static final String ID = "phone";

    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final List<Surface> surfaces = new CopyOnWriteArrayList<>();
    private ServiceController<PlayerSinkService> host;
    private PlayerSink sink;
    private SourceDevice source;

    @Before
    public void setUp() throws Exception {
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
    public void tearDown() {
        source.close();
        host.destroy();
        surfaces.forEach(Surface::release);
    }

    @Test
    public void connectNegotiatesOpensChannelsAndReportsConnectedThenPaused() throws Exception {
        assertTrue(connect(false));

        assertEquals(Arrays.asList(4003, 4006), events);
        assertEquals(Arrays.asList("ANNOUNCE", "OPTIONS", "SETUP"), methods());
        assertTrue(source.answers.containsAll(Arrays.asList("OPTIONS 200", "GET_PARAMETER 200", "SET_PARAMETER 200")));
        // the source notes a channel once its accepting thread runs, which may follow the event
        await(() -> source.opened.containsAll(Arrays.asList("rtsp", "media", "remote")), "channels opened");
    }

    @Test
    public void setupAnsweredBeforeTheSessionLeftDisconnectedStillConnects() throws Exception {
        source.start();
        TorriNiaSession session = host.get().sinkController.getOrCreateSession(Binder.getCallingPid());
        shadowOf(session.obtainMessage(0).getTarget().getLooper()).idle();
        ProcessReportUtil.getEntry().rtspNegoEndTime = 0;
        // The media lock holds the session's thread inside the connect, before ConnectingState,
        // until the sink has taken the source's SETUP answer (and noted the negotiation's end).
        synchronized (session.mediaManager.lock) {
            assertTrue(sink.isDeviceSupported(source.projectionDevice(ID, 5)));
            await(() -> ProcessReportUtil.getEntry().rtspNegoEndTime != 0, "negotiation taken");
        }
        await(() -> events.contains(4006), "connected and paused");
    }

    @Test
    public void deviceWithInvalidAddressOrPortIsRefused() throws Exception {
        source.start();
        ProjectionDevice badAddress = source.projectionDevice(ID, 5);
        badAddress.remoteIpAddress = "256.0.0.1";
        ProjectionDevice noPort = new ProjectionDevice("standin", ID, 5, 0, 0);
        noPort.setLocalIpAddress(SourceDevice.HOST);
        noPort.setRemoteIpAddress(SourceDevice.HOST);

        assertFalse(sink.isDeviceSupported(badAddress));
        assertFalse(sink.resumeDevice(noPort, null));
        assertTrue(host.get().sinkController.sessions.isEmpty());
        assertTrue(source.requests.isEmpty());
    }

    @Test
    public void outputSurfaceStartsTheDecoderOnIt() throws Exception {
        assertTrue(connect(false));
        Surface released = surface();
        released.release();
        Surface surface = surface();

        assertFalse(sink.setOutputSurface(null));
        assertFalse(sink.setOutputSurfaceWithTag(released, "tag"));
        assertTrue(sink.setOutputSurfaceWithTag(surface, "tag"));
        await(() -> media().surface == surface && media().videoDecoder.mDecoding, "decoder started on the surface");
    }

    @Test
    public void playDecodesTheSourceFramesOntoTheSurface() throws Exception {
        assertTrue(connect(false));
        assertTrue(sink.setOutputSurface(surface()));

        assertTrue(sink.startSession(ID));
        await(() -> events.contains(4008), "first frame rendered");
        assertEquals(Arrays.asList(4003, 4006, 4005, 4008), events);
        assertTrue(methods().contains("PLAY"));
        await(() -> HostMediaCodec.RENDERED.get() >= 3 && media().videoDecoder.totalFrameCount.get() > 0,
                "frames rendered and counted by the decoder");
    }

    @Test
    public void pauseSendsPauseAndReportsPaused() throws Exception {
        ProjectionDevice device = play(false);

        assertTrue(sink.connectDevice(device, null));
        await(() -> events.lastIndexOf(4006) > events.indexOf(4005), "paused");
        assertEquals(Arrays.asList(4003, 4006, 4005, 4008, 4006), events);
        assertTrue(methods().contains("PAUSE"));
    }

    @Test
    public void disconnectTearsDownClosesChannelsAndDropsTheSession() throws Exception {
        play(false);

        assertTrue(sink.releaseSession(ID));
        await(() -> source.closed.containsAll(Arrays.asList("rtsp", "media", "rtcp", "remote")), "channels closed");
        await(() -> events.contains(4004), "disconnected");
        assertTrue(methods().contains("TEARDOWN"));
        assertTrue(host.get().sinkController.sessions.isEmpty());
        assertFalse(sink.startSession(ID));
    }

    @Test
    public void pauseAndTeardownTriggersFromTheSourceDoTheSame() throws Exception {
        play(false);

        source.trigger("PAUSE");
        await(() -> events.contains(4006) && events.lastIndexOf(4006) > events.indexOf(4005), "paused by source");
        source.trigger("TEARDOWN");
        await(() -> events.contains(4004), "disconnected by source");
        assertTrue(methods().contains("TEARDOWN"));
        await(() -> host.get().sinkController.sessions.isEmpty(), "session gone");
    }

    @Test
    public void rtcpPingsMeasureTheOffsetThatReachesTheMedia() throws Exception {
        long before = System.currentTimeMillis() - SystemClock.uptimeMillis();
        assertTrue(connect(false));

        await(() -> depacketizer().rtcpOffsetStored, "offset stored");
        long after = System.currentTimeMillis() - SystemClock.uptimeMillis();
        assertTrue(source.rtcpPings.get() >= 5);
        long offset = depacketizer().rtcpOffset;
        assertTrue(offset + " not in " + before + ".." + after, offset >= before - 1000 && offset <= after + 1000);
    }

    @Test
    public void aesCtrEncryptedSessionStillWorks() throws Exception {
        source.sessionKey = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        play(true);

        assertEquals("ANNOUNCE 200", source.answers.get(0));
        await(() -> HostMediaCodec.RENDERED.get() >= 3, "encrypted frames rendered");
        assertTrue(sink.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        await(() -> !source.remoteControlPackets.isEmpty(), "remote-control packet");
        byte[] packet = source.remoteControlPackets.get(0);
        assertArrayEquals(new byte[] {3, 0, 9, 0, 0, KeyEvent.KEYCODE_DPAD_UP}, Arrays.copyOfRange(packet, 10, 16));
        assertTrue(source.rtcpPings.get() >= 5);
    }

    /** Connects through isDeviceSupported, or resumeDevice, and waits for paused. */
    private boolean connect(boolean resume) throws Exception {
        source.start();
        ProjectionDevice device = source.projectionDevice(ID, 5);
        boolean accepted = resume ? sink.resumeDevice(device, null) : sink.isDeviceSupported(device);
        await(() -> events.contains(4006), "connected and paused");
        return accepted;
    }

    /** Connects, sets a surface and plays through pauseDevice, waiting for the first frame. */
    private ProjectionDevice play(boolean resume) throws Exception {
        assertTrue(connect(resume));
        assertTrue(sink.setOutputSurface(surface()));
        ProjectionDevice device = source.projectionDevice(ID, 5);
        assertTrue(sink.pauseDevice(device, null));
        await(() -> events.contains(4005) && events.contains(4008), "playing");
        return device;
    }

    private Surface surface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        surfaces.add(surface);
        return surface;
    }

    private List<String> methods() {
        return source.requests.stream().map(line -> line.split(" ")[0]).collect(Collectors.toList());
    }

    private MediaManager media() {
        return host.get().sinkController.sessions.values().iterator().next().mediaManager;
    }

    private RtpDepacketizer depacketizer() {
        return media().videoReceiver.depacketizer;
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
        }
    }
}
