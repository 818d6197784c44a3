package com.hihonor.torrinia.service;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.remotectrl.EventListener;
import app.remotectrl.PlayerClient;
import app.remotectrl.PlayerSink;

import cast.MediaManager;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import standin.SourceDevice;

/** A client app's part in a test: the bound service, its events, and the stand-in source it shows. */
final class SinkClient implements Closeable {
    static final String ID = "phone";

    final List<Integer> events = new CopyOnWriteArrayList<>();
    final ServiceController<PlayerSinkService> host;
    final PlayerSink sink;
    final SourceDevice source;
    private Surface surface;

    SinkClient() throws Exception {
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

    /** Connects a device of this type, sets a surface and plays, waiting for playing (4005). */
    void play(int deviceType) throws Exception {
        source.start();
        assertTrue(sink.isDeviceSupported(source.projectionDevice(ID, deviceType)));
        await(() -> events.contains(4006), "connected and paused");
        surface = new Surface(new SurfaceTexture(0));
        assertTrue(sink.setOutputSurface(surface));
        assertTrue(sink.startSession(ID));
        await(() -> events.contains(4005), "playing");
    }

    MediaManager media() {
        return host.get().sinkController.sessions.values().iterator().next().mediaManager;
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
        }
    }

    @Override
    public void close() {
        source.close();
        host.destroy();
        if (surface != null) {
            surface.release();
        }
    }
}
