/*
 * Drives remote control through the PlayerSink binder while the source is playing, and checks the
 * text lines the source logs for each input it reads. setUp plays, waits for the first frame and
 * the remote channel, and sets a 640x360 viewport. Viewport changes take effect on the session's
 * state machine, so tests idle its looper after each one before sending touches. Inputs travel
 * from the sink to the source (keys, touches, wheels, text, focus, virtual keys). Category 2 input
 * travels from the source to a registered RemoteCtrlEventProcessor. The PlayerClient singleton and
 * TorriNiaSurfaceView go through the same path.
 */
package com.hihonor.torrinia.service;

import static com.hihonor.torrinia.service.SinkClient.NAME;
import static com.hihonor.torrinia.service.SinkClient.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.remotectrl.PlayerClient;
import app.remotectrl.PlayerSink;
import app.remotectrl.RemoteCtrlEventProcessor;

import callback.RemoteCtrlPack;

import com.hihonor.hisightsdk.RemoteCtrlEvent;
import com.hihonor.hisightsdk.RemoteCtrlKeyEvent;
import com.hihonor.hisightsdk.RemoteCtrlMotionEvent;
import com.hihonor.hisightsdk.RemoteCtrlWheelEvent;
import com.hihonor.hisightsdk.TorriNiaSurfaceView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.SourceDevice;

/**
 * Remote control through the service's binder, while playing the stand-in source (video 1280x720)
 * on a 640x360 viewport, so touch points reach the source doubled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaCodec.class)
public class RemoteControlTest {
    private SinkClient client;
    private PlayerSink sink;
    /**
     * Its input list gathers one line for each event it reads, for the whole test, so later checks
     * include earlier lines.
     */
    private SourceDevice source;

    @Before
    public void setUp() throws Exception {
        client = new SinkClient();
        sink = client.sink;
        source = client.source;
        client.play(5);
        // Input sent before the remote channel opens could not reach the source, so setUp also
        // waits for "remote".
        await(() -> client.events.contains(4008) && source.opened.contains("remote"), "first frame shown");
        // Against the 1280x720 video, this viewport doubles every point: a touch at 100,50 reaches
        // the source as 200,100.
        assertTrue(sink.setViewport(0, 0, 640, 360));
        idleSession();
    }

    @After
    public void tearDown() {
        client.close();
    }

    @Test
    public void keyDownAndUpReachTheSourceAndANullKeyIsRefused() throws Exception {
        assertTrue(sink.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(sink.dispatchKeyEventWithTag(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP), "tag"));
        assertFalse(sink.sendKeyEvent(null));
        assertFalse(sink.dispatchKeyEventWithTag(null, "tag"));

        // 19 is KEYCODE_DPAD_UP. The null events add nothing, so exactly two lines arrive.
        expectInput("key down 19", "key up 19");
    }

    @Test
    public void touchesAreMappedThroughTheViewportAndAScrollIsSentAsAWheel() throws Exception {
        assertTrue(sink.dispatchMotionEvent(touch(MotionEvent.ACTION_DOWN, 100, 50)));
        assertTrue(sink.dispatchMotionEventWithTag(touch(MotionEvent.ACTION_UP, 100, 50), "tag"));
        assertTrue(sink.dispatchMotionEvent(scroll(MotionEvent.AXIS_VSCROLL, -2f)));
        assertFalse(sink.dispatchMotionEvent(null));
        assertFalse(sink.dispatchMotionEventWithTag(null, "tag"));

        // The scroll was made at 320,180 and reaches the source doubled, at 640,360; the wheel
        // keeps its value of -2.
        expectInput("touch down 0:200,100", "touch up 0:200,100", "wheel vertical -2 at 640,360");
    }

    @Test
    public void eachRemoteControlEventClassReachesTheSourceAsItReadsIt() throws Exception {
        assertTrue(sink.sendRemoteCtrlEvent(new RemoteCtrlKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
        assertTrue(sink.sendRemoteCtrlEventWithTag(new RemoteCtrlMotionEvent(touch(MotionEvent.ACTION_MOVE, 10, 20)), "tag"));
        assertTrue(sink.sendRemoteCtrlEvent(new RemoteCtrlWheelEvent(scroll(MotionEvent.AXIS_HSCROLL, 3f))));
        assertTrue(sink.sendRemoteCtrlEvent(inputMethod(0, "abc")));
        assertTrue(sink.sendRemoteCtrlEvent(inputMethod(1, null)));
        Parcel parcel = Parcel.obtain();
        // The fields are written in the order the event's CREATOR reads them; read() then rebuilds
        // the event the way a binder call would.
        parcel.writeInt(3);
        parcel.writeInt(1); // home
        parcel.writeDouble(160);
        parcel.writeDouble(90);
        parcel.writeLong(SystemClock.uptimeMillis());
        assertTrue(sink.sendRemoteCtrlEvent(read(parcel)));
        assertFalse(sink.sendRemoteCtrlEvent(null));
        assertFalse(sink.sendRemoteCtrlEventWithTag(null, "tag"));

        // With points doubled, the move at 10,20 arrives as 20,40 and the home key at 160,90 as
        // 320,180. KEYCODE_BACK is 4.
        expectInput("key down 4", "touch move 0:20,40", "wheel horizontal 3 at 640,360", "text abc",
                "focus 1 10,20,30,40", "virtual home at 320,180");
    }

    @Test
    public void viewportArgumentsReachTheMappingInOrderAndANonPositiveSizeIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.hihonor.permission.TORRINIA_ACCESS");
        // Through the Proxy the calls go through transact, so the arguments are written and read
        // back over the binder before the session sees them.
        PlayerSink remote = new PlayerSink.PlayerSinkStub.Proxy(sink.asBinder());
        RemoteCtrlPack codec = RemoteCtrlPack.getInstance();

        assertTrue(remote.setViewportWithTag(10, 20, 320, 180, "tag"));
        idleSession();
        // The four viewport values reach RemoteCtrlPack in the order they were given.
        assertEquals(Arrays.asList(10, 20, 320, 180), Arrays.asList(codec.winX, codec.winY, codec.winWidth, codec.winHeight));
        assertTrue(sink.dispatchMotionEvent(touch(MotionEvent.ACTION_DOWN, 160, 90)));
        // With a 320x180 viewport the scale is 4, from 1280/320 and 720/180, so 160,90 arrives as
        // 640,360.
        expectInput("touch down 0:640,360");
        // A width of 0 here, and a height of -1 on the next call, are both refused, so the
        // 10,20,320,180 mapping stays in place.
        remote.setViewport(0, 0, 0, 180);
        remote.setViewportWithTag(0, 0, 320, -1, "tag");
        idleSession();
        assertTrue(sink.dispatchMotionEvent(touch(MotionEvent.ACTION_UP, 160, 90)));

        // The touch up maps the same way as the touch down, which shows that neither refused call
        // changed the mapping.
        expectInput("touch down 0:640,360", "touch up 0:640,360");
    }

    @Test
    public void categoryTwoInputFromTheSourceReachesTheClientProcessor() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        RemoteCtrlEventProcessor processor = new RemoteCtrlEventProcessor.Stub() {
            @Override
            public int dispatchEvent(int category, int length, byte[] packet) {
                return dispatchEventWithTag(category, length, packet, null);
            }

            @Override
            public int dispatchEventWithTag(int category, int length, byte[] packet, String tag) {
                // The first 10 bytes of each packet are dropped, so only the input body is
                // compared.
                received.add(category + " " + length + " " + tag + " " + Arrays.toString(Arrays.copyOfRange(packet, 10, length)));
                return 0;
            }
        };
        byte[] focus = {1, 0, 9, 1, 0, 10, 0, 20, 0, 30, 0, 40};

        sink.registerPlayerCallback(processor);
        // Category 0 input is not dispatched to the processor; only the category 2 send after it
        // is.
        source.sendInput(0, new byte[] {3, 0, 9, 0, 0, 19, 0, 0, 0, 0, 0, 0});
        source.sendInput(2, focus);
        await(() -> received.size() == 1, "untagged input");
        // After this, dispatches carry "tag", and each input still reaches the processor only
        // once.
        sink.addPlayerCallback(processor, "tag");
        source.sendInput(2, focus);
        await(() -> received.size() == 2, "tagged input");
        // From here on the source splits each packet after its first 7 bytes. The sink must join
        // the two reads back into one 22-byte dispatch.
        source.splitInputAt = 7;
        source.sendInput(2, focus);
        source.sendInput(2, focus);
        await(() -> received.size() == 4, "input split over two reads");

        String body = " " + Arrays.toString(focus);
        // The length is 22, which is the 12-byte focus input plus 10 bytes ahead of it, and the
        // body after those 10 bytes equals focus each time.
        assertEquals(Arrays.asList("2 22 null" + body, "2 22 tag" + body, "2 22 tag" + body, "2 22 tag" + body), received);
    }

    @Test
    public void surfaceViewForwardsKeysAndTouchesThroughTheClient() throws Exception {
        TorriNiaSurfaceView view = new TorriNiaSurfaceView(RuntimeEnvironment.getApplication(), null);

        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // The view returns true for the touch; the key dispatch results are not checked. 23 is
        // KEYCODE_DPAD_CENTER, and the touch at 30,40 arrives doubled, at 60,80.
        assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 30, 40)));

        expectInput("key down 23", "key up 23", "touch down 0:60,80");
    }

    @Test
    public void clientReportsBoundUnboundAndDeathThenReregistersItsListener() throws Exception {
        PlayerClient player = PlayerClient.getInstance();
        List<Integer> clientEvents = new CopyOnWriteArrayList<>();
        // Sets a callback on the PlayerClient singleton; the finally block clears it, so later
        // tests do not inherit it.
        player.callback = SinkClient.listener(clientEvents);
        try {
            player.mConnection.onServiceConnected(NAME, client.host.get().onBind(new Intent()));
            player.mConnection.onServiceDisconnected(NAME);
            // Once the service is disconnected, the client cannot send keys.
            assertFalse(player.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
            player.mDeathRecipient.binderDied();
            player.mConnection.onServiceConnected(NAME, client.host.get().onBind(new Intent()));
            // A pause started by the source reaches the listener only if the client registered it
            // again on the new binder.
            source.trigger("PAUSE");

            await(() -> clientEvents.contains(4006), "paused, told to the re-registered listener");
            assertEquals(Arrays.asList(4001, 4002, 3200, 4001, 4006), clientEvents);
        } finally {
            player.callback = null;
            // Cleared together with the callback, so the singleton does not look registered for
            // later tests.
            player.mRegistered = false;
        }
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A mouse scroll at (320, 180) on one axis. */
    private static MotionEvent scroll(int axis, float value) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 320;
        coords.y = 180;
        coords.setAxisValue(axis, value);
        long now = SystemClock.uptimeMillis();
        // One mouse pointer, with only the given scroll axis set on top of its x and y.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Input-method content (action 0, the text) or focus (action 1, flag 1, edges 10, 20, 30, 40). */
    private static RemoteCtrlEvent inputMethod(int action, String text) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(4);
        parcel.writeInt(action);
        // A null byte array is written for focus, which carries no text.
        parcel.writeByteArray(text == null ? null : text.getBytes(StandardCharsets.UTF_8));
        parcel.writeByte((byte) 1);
        for (double edge : new double[] {10, 20, 30, 40}) {
            parcel.writeDouble(edge);
        }
        parcel.writeLong(SystemClock.uptimeMillis());
        return read(parcel);
    }

    /** The event as a binder call hands it over: read back from its parcel. */
    private static RemoteCtrlEvent read(Parcel parcel) {
        // Rewinds to the start, then reads the event back through CREATOR; the parcel is recycled
        // once the event is built.
        parcel.setDataPosition(0);
        RemoteCtrlEvent event = RemoteCtrlEvent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return event;
    }

    /** Runs what the session's state machine has queued (a viewport change is applied there). */
    private void idleSession() {
        shadowOf(client.host.get().sinkController.sessions.values().iterator().next().obtainMessage(0).getTarget()
                .getLooper()).idle();
    }

    private void expectInput(String... expected) throws Exception {
        // Waits until at least as many lines have arrived as are expected; the equality check that
        // follows then fails on any extra or missing line.
        SinkClient.within(() -> source.input.size() >= expected.length);
        assertEquals(Arrays.asList(expected), source.input);
    }
}
