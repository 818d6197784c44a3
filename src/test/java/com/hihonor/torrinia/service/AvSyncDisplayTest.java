package com.hihonor.torrinia.service;

import static com.hihonor.torrinia.service.SinkClient.ID;
import static com.hihonor.torrinia.service.SinkClient.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.remotectrl.AvSyncCallback;
import app.remotectrl.DisplayInfoChangeProcessor;
import app.remotectrl.PlayerSink;
import app.tools.JsonTools;

import callback.RemoteCtrlPack;

import cast.CastCallback;

import com.hihonor.hisightsdk.TorriNiaCapability;
import com.hihonor.torrinia.torrinia.TorriNiaSession;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.SourceDevice;

/**
 * A/V sync, display info, capability negotiation, the picture-in-picture commands and a size change
 * mid-play, each driven through the service's binder against the stand-in source on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaCodec.class)
public class AvSyncDisplayTest {
    private SinkClient client;
    private PlayerSink sink;
    private SourceDevice source;

    @Before
    public void setUp() throws Exception {
        client = new SinkClient();
        sink = client.sink;
        source = client.source;
    }

    @After
    public void tearDown() {
        // Static state: without this reset, the "tag" from
        // addFormGetsTheDisplayInfoWithTheSessionTag would stay on sessions in later tests.
        TorriNiaSession.extInfo = "";
        client.close();
    }

    @Test
    public void audioClockTheClientWritesPacesTheFramesWhoseTimesAreReadBack() throws Exception {
        // Before any session, setOption 1 is accepted, applyFrameParams with a first argument of 0
        // is refused, and there are no frame times yet.
        assertTrue(sink.setOption(1, null));
        assertFalse(sink.applyFrameParams(0, new long[] {1, 1, 0}));
        assertNull(sink.getTimestamps(1));

        client.play(5);
        await(() -> client.events.contains(4008), "first frame rendered");
        // An untagged session gives no timestamps for the tag "tag".
        assertNull(sink.getTimestampsWithTag(0, "tag"));
        List<Long> frameTimes = new CopyOnWriteArrayList<>();
        // Each time: the audio clock at the local now, 240 ms behind the next frame's time, so the
        // render pacing holds that frame back 90 ms (240 less the 150 it tolerates); the render
        // offset alone stays under 34 ms.
        await(() -> {
            long[] video = sink.getTimestamps(1);
            if (video == null) {
                return false;
            }
            frameTimes.add(video[0]);
            long nowUs = SystemClock.uptimeMillis() * 1000;
            // Example: for a frame time of 1_000_000 us, the audio clock given is 1_033_333 -
            // 240_000 = 793_333 us at nowUs. The 60 ms threshold sits below the 90 ms hold and
            // above the 34 ms the render offset alone reaches.
            assertTrue(sink.submitFrames(0, new long[] {video[0] + 33_333 - 240_000, nowUs, 0}, "op"));
            return video[1] - video[2] >= 60_000;
        }, "a frame held back by the audio clock");
        // The frame times must have advanced during the loop, so frames kept playing while held.
        assertTrue(frameTimes.get(frameTimes.size() - 1) > frameTimes.get(0));
    }

    @Test
    public void avSyncCallbackGetsAnUpdateWhileFramesPlayAndNoneAfterUnregistering() throws Exception {
        List<long[]> first = new CopyOnWriteArrayList<>();
        List<long[]> second = new CopyOnWriteArrayList<>();
        // Registered first and unregistered later, so its list must stop at one update.
        AvSyncCallback dropped = avSync(first);
        client.connect(5);
        // Null is refused by both register and unregister.
        assertFalse(sink.registerAvSyncCallback(null));
        assertTrue(sink.registerAvSyncCallback(dropped));
        assertTrue(sink.registerAvSyncCallback(avSync(second)));
        assertTrue(sink.setOutputSurface(client.surface()));
        assertTrue(sink.startSession(ID));
        await(() -> first.size() == 1 && second.size() == 1, "an update while frames play");
        // Each video update carries five values.
        assertEquals(5, first.get(0).length);

        assertFalse(sink.unregisterAvSyncCallback(null));
        assertTrue(sink.unregisterAvSyncCallback(dropped));
        // Setting a surface again brings a second update to the callback still registered, while
        // the dropped one stays at one.
        assertTrue(sink.setOutputSurface(client.surface()));
        await(() -> second.size() == 2, "an update after the decoder restarts on a new surface");
        assertEquals(1, first.size());
    }

    @Test
    public void displayInfoFromTheSourceAndFrameTimesReachTheRegisteredProcessor() throws Exception {
        // The source type is announced, and display info is queued with rotation 90, the
        // navigation bar shown and display mode 2.
        source.extraParameters.add("his_device_type: source_device_type 5;");
        source.sendDisplayInfo(90, true, 2);
        Map<String, JSONObject> data = new ConcurrentHashMap<>();
        client.connect(5);
        // The processor is registered after connect and before startSession.
        sink.registerDisplayInfoProcessor(display(data));
        assertTrue(sink.setOutputSurface(client.surface()));
        assertTrue(sink.startSession(ID));

        // Key "0" holds the display info and key "1" the frame time.
        await(() -> data.containsKey("0") && data.containsKey("1"), "display info and a frame time");
        JSONObject info = data.get("0");
        // The exact string fixes the key order the sink writes and the 1280x720 video size.
        assertEquals("{\"displayMode\":2,\"videoWidth\":1280,\"videoHeight\":720,\"rotation\":90,"
                + "\"isNavigationBarShowing\":true}", info.toString());
        assertTrue(data.get("1").getLong("frameTime") >= 0 && data.get("1").has("currentTime"));
    }

    @Test
    public void addFormGetsTheDisplayInfoWithTheSessionTag() throws Exception {
        source.sendDisplayInfo(180, false, 1);
        Map<String, JSONObject> data = new ConcurrentHashMap<>();
        client.connect(5);
        // The tagged form reports under keys such as "0 tag".
        sink.addDisplayInfoProcessor(display(data), "tag");
        // The session's tag, as a connect with an extra (resumeDevice) sets it; that connect opens
        // fixed channel ports, which the stand-in does not serve.
        TorriNiaSession.extInfo = "tag";
        assertTrue(sink.setOutputSurface(client.surface()));
        assertTrue(sink.startSession(ID));

        await(() -> data.containsKey("0 tag"), "tagged display info");
        assertEquals(180, data.get("0 tag").getInt("rotation"));
        assertEquals(1, data.get("0 tag").getInt("displayMode"));
    }

    @Test
    public void capabilitySetBeforeConnectingIsAdvertisedAndARefusedOneChangesNothing() throws Exception {
        // A capability read from an empty Parcel, with its fields filled in afterwards.
        TorriNiaCapability capability = new TorriNiaCapability(Parcel.obtain());
        capability.videoWidth = 2560;
        capability.videoHeight = 1600;
        capability.fps = 60;
        capability.gop = 60;
        capability.dpi = 320;
        capability.bitrate = 8000000;
        capability.videoCodecType = 2;
        assertTrue(sink.isCapabilitySupported(capability));
        TorriNiaCapability refused = new TorriNiaCapability(Parcel.obtain());
        refused.fps = 25;
        // A capability with only fps 25 set is refused through the tagged call, and null is
        // refused too.
        assertFalse(sink.isCapabilitySupportedWithTag(refused, "tag"));
        assertFalse(sink.isCapabilitySupported(null));

        client.connect(5);
        // Fields never set in the capability go out as 0.
        assertEquals("codecs 2;fps 60;gop 60;bitrate 8000000;vbr-min 0;vbr-max 0;dpi 320;scr-w 0;scr-h 0;"
                + "width 2560;height 1600", source.sinkParameters.get("his_video_formats"));
    }

    @Test
    public void pictureInPictureCommandsSendTheResolutionRequestsAndRefuseOddSizes() throws Exception {
        client.connect(5);
        List<String> requests = new CopyOnWriteArrayList<>();
        JsonTools tools = client.media().resolutionRequests;
        CastCallback listener = tools.mediaListener;
        // the requests handed to the session's media listener, whose handler stays as written
        ClassLoader loader = CastCallback.class.getClassLoader();
        // The proxy records each onMessage as "what payload" and forwards every call to the
        // original listener, so the session still handles the requests.
        ReflectionHelpers.setField(tools, "mediaListener", Proxy.newProxyInstance(loader,
                new Class<?>[] {CastCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onMessage")) {
                        requests.add(args[0] + " " + args[1]);
                    }
                    return method.invoke(listener, args);
                }));

        // Trace: null is refused; 1281x720, width -2 and a missing width send nothing; 960x540
        // sends 10005 with window mode 0; setOption 1 sends 10009 with window mode 2.
        assertFalse(sink.notifyEvent(0, null, null));
        assertTrue(sink.notifyEvent(0, "{\"width\":1281,\"height\":720}", null));
        assertTrue(sink.setOption(0, "{\"width\":-2,\"height\":720}"));
        assertTrue(sink.setOption(0, "{\"height\":720}"));
        assertTrue(sink.notifyEvent(0, "{\"width\":960,\"height\":540}", "tag"));
        assertTrue(sink.setOption(1, null));
        await(() -> requests.size() >= 2, "two requests");
        // Exactly these two requests must arrive, in this order.
        assertEquals(Arrays.asList(
                "10005 {\"EVENT\":\"CHANGE_RESOLUTION_WHILE_PLAYING\",\"RESOLUTION_WIDTH\":960,"
                        + "\"RESOLUTION_HEIGHT\":540,\"WINDOW_MODE\":0}",
                "10009 {\"EVENT\":\"USE_SOURCE_RESOLUTION\",\"WINDOW_MODE\":2}"), requests);
    }

    @Test
    public void sizeChangeMidPlayRescalesTheTouchesTheSourceGets() throws Exception {
        // input events always go out encrypted: the session needs a key
        source.sessionKey = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        client.play(5);
        await(() -> client.events.contains(4008), "first frame rendered");
        RemoteCtrlPack pack = RemoteCtrlPack.getInstance();
        // The touch lands at the centre of the sink's window as RemoteCtrlPack reports its size.
        MotionEvent centre = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pack.winWidth / 2f,
                pack.winHeight / 2f, 0);

        // The same window point must map to the centre of the video, 640,360 at 1280x720 and
        // 320,240 after the source resizes to 640x480.
        await(() -> touchReaches(centre, 640, 360), "a touch at the centre of 1280x720");
        source.resize(640, 480);
        await(() -> touchReaches(centre, 320, 240), "a touch at the centre of 640x480");
    }

    /** Sends the touch; true once the last packet the source got puts it at (x, y). */
    private boolean touchReaches(MotionEvent event, int x, int y) throws Exception {
        // Every call sends one more touch; while no packet has arrived, the result is false and
        // await tries again.
        assertTrue(sink.dispatchMotionEvent(event));
        if (source.remoteControlPackets.isEmpty()) {
            return false;
        }
        // Only the newest packet is checked, so older touches sent before a resize do not count.
        byte[] packet = source.remoteControlPackets.get(source.remoteControlPackets.size() - 1);
        // header (10 bytes), action, length u16, pointer count, pointer id, then x u16 and y u16
        return ((packet[15] & 0xff) << 8 | packet[16] & 0xff) == x
                && ((packet[17] & 0xff) << 8 | packet[18] & 0xff) == y;
    }

    /** Keeps the data of each update of event type 1 (video). */
    private static AvSyncCallback avSync(List<long[]> updates) {
        return new AvSyncCallback.Stub() {
            @Override
            public void onAvSync(int eventType, long[] data) {
                // Updates of any other event type are dropped.
                if (eventType == 1) {
                    updates.add(data);
                }
            }
        };
    }

    /** Keeps each display data item as JSON by "type" or "type tag". */
    private static DisplayInfoChangeProcessor display(Map<String, JSONObject> data) {
        return new DisplayInfoChangeProcessor.Stub() {
            @Override
            public void processDisplayData(int type, int len, byte[] bytes) {
                // The untagged form goes through the tagged one with a null tag, which gives the
                // plain "type" key.
                processDisplayDataWithTag(type, len, bytes, null);
            }

            @Override
            public void processDisplayDataWithTag(int type, int len, byte[] bytes, String tag) {
                try {
                    // Only the first len bytes are decoded, as UTF-8 JSON.
                    data.put(type + (tag == null ? "" : " " + tag),
                            new JSONObject(new String(bytes, 0, len, StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    // Text that does not parse fails the test through an AssertionError raised
                    // inside the callback.
                    throw new AssertionError(e);
                }
            }
        };
    }
}
