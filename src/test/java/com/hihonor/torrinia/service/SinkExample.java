package com.hihonor.torrinia.service;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import app.remotectrl.EventListener;
import app.remotectrl.PlayerClient;
import app.remotectrl.PlayerSink;

import com.hihonor.hisightsdk.TorriNiaSurfaceView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.SourceDevice;

/**
 * The start: a client app projects the stand-in source's screen through the sink service.
 * Run with: mvn -q test -Dtest=SinkExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaCodec.class)
public class SinkExample {
    private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();

    @Test
    public void projectTheSourceScreen() throws Exception {
        // The Android host's part: its decoder, and the service created and bound for the client.
        HostMediaCodec.install();
        ServiceController<PlayerSinkService> host = Robolectric.buildService(PlayerSinkService.class).create();
        PlayerClient client = PlayerClient.getInstance();
        client.mConnection.onServiceConnected(new ComponentName("com.hihonor.torrinia",
                PlayerSinkService.class.getName()), host.get().onBind(new Intent()));

        try (SourceDevice source = new SourceDevice()) {
            source.start();
            // The client app's part.
            PlayerSink sink = client.mService;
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
            for (int i = 0; i < 100 && HostMediaCodec.RENDERED.get() < 30; i++) {
                Thread.sleep(20);
            }
            System.out.println("frames rendered: " + HostMediaCodec.RENDERED.get());
            // Input: the client's view forwards a key and a touch to the source.
            TorriNiaSurfaceView view = new TorriNiaSurfaceView(RuntimeEnvironment.getApplication(), null);
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 320, 180, 0));
            for (int i = 0; i < 100 && source.input.size() < 2; i++) {
                Thread.sleep(20);
            }
            System.out.println("the source received: " + source.input);
            System.out.println("pause: " + sink.stopSession("phone"));
            expect(4006);
            System.out.println("disconnect: " + sink.releaseSession("phone"));
            expect(4004);
            surface.release();
        }
        host.destroy();
    }

    /** Waits for an event; those before it are printed already. */
    private void expect(int eventId) throws InterruptedException {
        Integer e;
        do {
            e = events.poll(10, TimeUnit.SECONDS);
            if (e == null) {
                throw new AssertionError("event " + eventId + " did not arrive");
            }
        } while (e != eventId);
    }
}
