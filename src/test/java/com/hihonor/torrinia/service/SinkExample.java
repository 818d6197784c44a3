package com.hihonor.torrinia.service;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import app.remotectrl.EventListener;
import app.remotectrl.PlayerClient;
import app.remotectrl.PlayerSink;

import com.hihonor.hisightsdk.TorriNiaSurfaceView;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.SourceDevice;

/**
 * The start: a client app projects the stand-in source's screen through the sink service.
 * Run with: mvn -q test -Dtest=SinkExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaCodec.class)
public class SinkExample {
    private final Queue<Integer> events = new ConcurrentLinkedQueue<>();

    @Test
    public void projectTheSourceScreen() throws Exception {
        // The Android host's part (SinkClient): its decoder, the service created and bound for the
        // client, and the stand-in source device.
        try (SinkClient host = new SinkClient()) {
            SourceDevice source = host.source;
            source.start();
            // The client app's part.
            PlayerSink sink = PlayerClient.getInstance().mService;
            sink.registerEventListener(new EventListener.Stub() {
                @Override
                public void onEvent(int eventId, String type) {
                    System.out.println("event " + eventId + " " + type);
                    events.add(eventId);
                }

                @Override
                public void onEventDetail(int eventId, String type, String extInfo) {
                    onEvent(eventId, type);
                }
            });
            System.out.println("connect: " + sink.isDeviceSupported(source.projectionDevice("phone", 5)));
            expect(4006);
            Surface surface = new Surface(new SurfaceTexture(0));
            System.out.println("set surface: " + sink.setOutputSurface(surface));
            // The view is 640x360 at (0, 0); the source's screen is 1280x720.
            System.out.println("viewport: " + sink.setViewport(0, 0, 640, 360));
            System.out.println("play: " + sink.startSession("phone"));
            expect(4008);
            SinkClient.within(() -> HostMediaCodec.RENDERED.get() >= 30);
            System.out.println("frames rendered: " + HostMediaCodec.RENDERED.get());
            // Input: the client's view forwards a key and a touch to the source.
            TorriNiaSurfaceView view = new TorriNiaSurfaceView(RuntimeEnvironment.getApplication(), null);
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 320, 180, 0));
            SinkClient.within(() -> source.input.size() >= 2);
            System.out.println("the source received: " + source.input);
            System.out.println("pause: " + sink.stopSession("phone"));
            expect(4006);
            System.out.println("disconnect: " + sink.releaseSession("phone"));
            expect(4004);
            surface.release();
        }
    }

    /** Takes the events that came (each printed as it came) up to this one. */
    private void expect(int eventId) throws Exception {
        SinkClient.await(() -> Integer.valueOf(eventId).equals(events.poll()), "event " + eventId);
    }
}
