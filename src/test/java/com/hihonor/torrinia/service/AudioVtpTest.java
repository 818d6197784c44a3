package com.hihonor.torrinia.service;

import static com.hihonor.torrinia.service.SinkClient.ID;
import static com.hihonor.torrinia.service.SinkClient.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.recvqueue.AvRecvQueue;

import cast.MediaManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import receiver.VtpReceiver;

import standin.SourceDevice;

/**
 * Device type 7 with audio, and the VTP transport, over the native stand-ins. The category puts
 * these tests in the JVM whose library path holds the VTP socket library (see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaCodec.class)
@Category(AudioVtpTest.class)
public class AudioVtpTest {
    private SinkClient client;
    private SourceDevice source;

    @Before
    public void setUp() throws Exception {
        client = new SinkClient();
        source = client.source;
    }

    @After
    public void tearDown() {
        client.close();
    }

    @Test
    public void typeSevenPlaysItsAudioAndTheAudioClockPacesTheVideo() throws Exception {
        source.audio = true;
        // The source enables audio and announces device type 7 in its extra parameters.
        source.extraParameters.add("his_device_type: source_device_type 7;source_subtype 1;");
        client.play(7);
        MediaManager media = client.media();

        // Positions are in microseconds, so 100_000 means the audio has played for more than 100
        // ms.
        await(() -> media.audioDecoder != null && media.audioDecoder.getPositionUs() > 100_000
                && media.videoRender.renderedFrames >= 3, "audio played and video rendered against it");
        assertTrue(media.recvQueue instanceof AvRecvQueue && media.audioRecvQueue instanceof AvRecvQueue);
        assertTrue(media.audioReceiver instanceof VtpReceiver);
        assertSame(media.audioDecoder, media.videoRender.audioSync);
        // the audio stops: its clock stands still, and the video waits for it
        long early = media.videoRender.earlyFrames;
        source.audio = false;
        await(() -> media.videoRender.earlyFrames > early, "video frames held for the audio clock");

        // After stopSession, event 4006 must arrive after the first 4005; from then on the audio
        // position reads -1.
        assertTrue(client.sink.stopSession(ID));
        await(() -> client.events.lastIndexOf(4006) > client.events.indexOf(4005), "paused");
        assertEquals(-1, media.audioDecoder.getPositionUs());
        assertTrue(client.sink.releaseSession(ID));
        await(() -> client.events.contains(4004), "disconnected");
        // Releasing the session must close the video and audio VTP channels on the source's side.
        await(() -> source.closed.containsAll(Arrays.asList("vtp-video", "vtp-audio")), "VTP channels closed");
    }

    @Test
    public void withTheSocketLibraryTheMediaComesOverVtp() throws Exception {
        client.play(5);

        // The sink must advertise VTP support in its parameters to the source.
        assertEquals("supported", source.sinkParameters.get("his_vtp"));
        await(() -> HostMediaCodec.RENDERED.get() >= 3, "frames rendered");
        assertTrue(client.media().videoReceiver instanceof VtpReceiver);
        assertTrue(source.opened.contains("vtp-video"));
        // Type 5 without audio opens the VTP video channel only, with no plain "media" channel and
        // no audio channel.
        assertFalse(source.opened.contains("media") || source.opened.contains("vtp-audio"));
    }
}
