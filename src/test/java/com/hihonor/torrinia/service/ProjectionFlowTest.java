/*
 * Runs each projection job through the PlayerSink binder against the SourceDevice listening on
 * SourceDevice.HOST. The jobs are connect, a SETUP answer racing the state machine, refused
 * devices, output surfaces, play, pause, teardown from either side, RTCP offset measurement and an
 * AES-CTR session. SinkClient provides the binder, the source, the host service and the event list
 * filled by the client's listener. Its connect and play helpers cover the common starts, and the
 * private play here adds the resume path and returns the device used to pause. Tests that need the
 * source started call source.start themselves before offering its device.
 */
package com.hihonor.torrinia.service;

import static com.hihonor.torrinia.service.SinkClient.ID;
import static com.hihonor.torrinia.service.SinkClient.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;

import app.remotectrl.PlayerSink;
import app.remotectrl.RemoteCtrlEventProcessor;

import zenravik.report.ProcessReportUtil;

import com.hihonor.hisightsdk.ProjectionDevice;
import com.hihonor.torrinia.torrinia.TorriNiaSession;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SourceDevice;

/**
 * The projection jobs, each driven through the service's binder as a client app drives it, against
 * the stand-in source on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaCodec.class)
public class ProjectionFlowTest {
    /**
     * Owns the binder, the source and the host service for one test; it is closed in tearDown.
     */
    private SinkClient client;
    private PlayerSink sink;
    private SourceDevice source;
    private List<Integer> events;

    @Before
    public void setUp() throws Exception {
        client = new SinkClient();
        sink = client.sink;
        source = client.source;
        events = client.events;
    }

    @After
    public void tearDown() {
        client.close();
    }

    @Test
    public void connectNegotiatesOpensChannelsAndReportsConnectedThenPaused() throws Exception {
        client.connect(5);

        client.assertEvents(4003, 4006);
        assertEquals(Arrays.asList("ANNOUNCE", "OPTIONS", "SETUP"), client.methods());
        // Each entry is a method followed by the status the source answered it with.
        assertTrue(source.answers.containsAll(Arrays.asList("OPTIONS 200", "GET_PARAMETER 200", "SET_PARAMETER 200")));
        // the source notes a channel once its accepting thread runs, which may follow the event
        await(() -> source.opened.containsAll(Arrays.asList("rtsp", "media", "remote")), "channels opened");
    }

    @Test
    public void setupAnsweredBeforeTheSessionLeftDisconnectedStillConnects() throws Exception {
        source.start();
        // The session is created here, ahead of the binder call, so that its media lock can be
        // held before the connect starts; idling its looper runs the messages it has already
        // queued.
        TorriNiaSession session = client.host.get().sinkController.getOrCreateSession(Binder.getCallingPid());
        shadowOf(session.obtainMessage(0).getTarget().getLooper()).idle();
        // Cleared so that the await below sees the end time from this negotiation, not one left
        // over from earlier.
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
        // 256 is outside the 0 to 255 octet range, so the address does not parse as IPv4.
        badAddress.remoteIpAddress = "256.0.0.1";
        ProjectionDevice noPort = new ProjectionDevice("standin", ID, 5, 0, 0);
        noPort.setLocalIpAddress(SourceDevice.HOST);
        noPort.setRemoteIpAddress(SourceDevice.HOST);

        assertFalse(sink.isDeviceSupported(badAddress));
        // This device has addresses but no port, and resumeDevice refuses it.
        assertFalse(sink.resumeDevice(noPort, null));
        assertTrue(client.host.get().sinkController.sessions.isEmpty());
        // Neither refused device sent anything to the source.
        assertTrue(source.requests.isEmpty());
    }

    @Test
    public void outputSurfaceStartsTheDecoderOnIt() throws Exception {
        client.connect(5);
        Surface released = client.surface();
        // A released surface must be refused, as must a null one.
        released.release();
        Surface surface = client.surface();

        assertFalse(sink.setOutputSurface(null));
        assertFalse(sink.setOutputSurfaceWithTag(released, "tag"));
        assertTrue(sink.setOutputSurfaceWithTag(surface, "tag"));
        // Checks both that the media holds this exact surface and that its decoder has started.
        await(() -> client.media().surface == surface && client.media().videoDecoder.mDecoding,
                "decoder started on the surface");
    }

    @Test
    public void outputSurfaceIsTakenWhileConnecting() throws Exception {
        // With SETUP refused, the session stays in ConnectingState, which gives this test a fixed
        // state to set the surface in.
        source.refuseSetup = true;
        source.start();
        assertTrue(sink.isDeviceSupported(source.projectionDevice(ID, 5)));
        await(() -> client.methods().contains("SETUP") && client.host.get().sinkController.sessions.values()
                .iterator().next().getCurrentStateName().equals("ConnectingState"), "connecting, SETUP refused");

        // Setting a surface is accepted even before the session has connected.
        assertTrue(sink.setOutputSurface(client.surface()));
    }

    @Test
    public void playDecodesTheSourceFramesOntoTheSurface() throws Exception {
        client.play(5);

        await(() -> events.contains(4008), "first frame rendered");
        client.assertEvents(4003, 4006, 4005, 4008);
        assertTrue(client.methods().contains("PLAY"));
        // Rendered output from the HostMediaCodec shadow and the decoder's own frame count must
        // both move.
        await(() -> HostMediaCodec.RENDERED.get() >= 3 && client.media().videoDecoder.totalFrameCount.get() > 0,
                "frames rendered and counted by the decoder");
    }

    @Test
    public void pauseSendsPauseAndReportsPaused() throws Exception {
        ProjectionDevice device = play(false);

        // Called on a session that is playing, connectDevice switches it back to paused.
        assertTrue(sink.connectDevice(device, null));
        // A 4006 after the first 4005 is the pause that follows play, not the paused event from
        // the connect.
        await(() -> events.lastIndexOf(4006) > events.indexOf(4005), "paused");
        client.assertEvents(4003, 4006, 4005, 4008, 4006);
        await(() -> client.methods().contains("PAUSE"), "PAUSE received by the source");
    }

    @Test
    public void disconnectTearsDownClosesChannelsAndDropsTheSession() throws Exception {
        play(false);

        assertTrue(sink.releaseSession(ID));
        await(() -> source.closed.containsAll(Arrays.asList("rtsp", "media", "rtcp", "remote")), "channels closed");
        await(() -> events.contains(4004), "disconnected");
        assertTrue(client.methods().contains("TEARDOWN"));
        assertTrue(client.host.get().sinkController.sessions.isEmpty());
        // Releasing the session also removes the device from the host's registry.
        assertNull(client.host.get().deviceRegistry.getDevice(ID));
        // With the session gone, starting it by id fails.
        assertFalse(sink.startSession(ID));
    }

    @Test
    public void pauseAndTeardownTriggersFromTheSourceDoTheSame() throws Exception {
        play(false);

        // The PAUSE here comes from the source, not from the client; the sink must react as it
        // does to its own pause.
        source.trigger("PAUSE");
        await(() -> events.contains(4006) && events.lastIndexOf(4006) > events.indexOf(4005), "paused by source");
        source.trigger("TEARDOWN");
        await(() -> events.contains(4004), "disconnected by source");
        // The sink answers the source's TEARDOWN with its own, which the source then receives.
        await(() -> client.methods().contains("TEARDOWN"), "TEARDOWN received by the source");
        await(() -> client.host.get().sinkController.sessions.isEmpty(), "session gone");
    }

    @Test
    public void rtcpPingsMeasureTheOffsetThatReachesTheMedia() throws Exception {
        // Wall-clock minus uptime, measured before and after the connect, gives the range the
        // stored offset must fall in. For example, if this difference is 1,000,000 before and
        // 1,000,002 after, any offset from 999,000 to 1,001,002 passes, which allows a second
        // either side.
        long before = System.currentTimeMillis() - SystemClock.uptimeMillis();
        client.connect(5);

        await(() -> client.media().videoReceiver.depacketizer.rtcpOffsetStored
                && client.media().videoReceiver.depacketizer.rtcpOffset != 0, "offset stored");
        long after = System.currentTimeMillis() - SystemClock.uptimeMillis();
        assertTrue(source.rtcpPings.get() >= 5);
        long offset = client.media().videoReceiver.depacketizer.rtcpOffset;
        assertTrue(offset + " not in " + before + ".." + after, offset >= before - 1000 && offset <= after + 1000);
    }

    @Test
    public void aesCtrEncryptedSessionStillWorks() throws Exception {
        // Giving the source a 16-byte key makes the session encrypted; play(true) then connects
        // through resumeDevice.
        source.sessionKey = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        play(true);

        // The first request the source answers is ANNOUNCE, with status 200.
        assertEquals("ANNOUNCE 200", source.answers.get(0));
        await(() -> HostMediaCodec.RENDERED.get() >= 3, "encrypted frames rendered");
        assertTrue(sink.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        await(() -> !source.remoteControlPackets.isEmpty(), "remote-control packet");
        byte[] packet = source.remoteControlPackets.get(0);
        // Same check as in the plain-text case, made on the packet after decryption by the source.
        assertArrayEquals(new byte[] {3, 0, 9, 0, 0, KeyEvent.KEYCODE_DPAD_UP}, Arrays.copyOfRange(packet, 10, 16));
        await(() -> source.rtcpPings.get() >= 5, "encrypted RTCP pings answered");

        List<Integer> dispatched = new CopyOnWriteArrayList<>();
        sink.registerPlayerCallback(new RemoteCtrlEventProcessor.Stub() {
            @Override
            public int dispatchEvent(int category, int length, byte[] input) {
                return dispatchEventWithTag(category, length, input, null);
            }

            @Override
            public int dispatchEventWithTag(int category, int length, byte[] input, String tag) {
                dispatched.add(length);
                return 0;
            }
        });
        // The source sends 300 bytes of input; the dispatched length is 310, because the processor
        // receives 10 more bytes than were sent.
        source.sendInput(2, new byte[300]);
        await(() -> dispatched.contains(310), "long input, sealed, read");
    }

    /** Connects through isDeviceSupported or resumeDevice, sets a surface and plays through pauseDevice. */
    private ProjectionDevice play(boolean resume) throws Exception {
        // Called by every test that uses it, so the source is started here and not in setUp.
        source.start();
        ProjectionDevice connected = source.projectionDevice(ID, 5);
        assertTrue(resume ? sink.resumeDevice(connected, null) : sink.isDeviceSupported(connected));
        await(() -> events.contains(4006), "connected and paused");
        // The surface must be set before pauseDevice, so that the first frame can be rendered and
        // 4008 reported.
        assertTrue(sink.setOutputSurface(client.surface()));
        // A second device object with the same id, so the one the test gets back was never used to
        // connect.
        ProjectionDevice device = source.projectionDevice(ID, 5);
        assertTrue(sink.pauseDevice(device, null));
        await(() -> events.contains(4005) && events.contains(4008), "playing");
        return device;
    }
}
