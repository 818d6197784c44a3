package com.hihonor.torrinia.service;

import static org.junit.Assert.assertEquals;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import standin.SourceDevice;

/** A client app's part in a test: the bound service, its events, and the stand-in source it shows. */
final class SinkClient implements Closeable {
    static final String ID = "phone";
    static final ComponentName NAME = new ComponentName("com.hihonor.torrinia", PlayerSinkService.class.getName());

    final List<Integer> events = new CopyOnWriteArrayList<>();
    final ServiceController<PlayerSinkService> host;
    final PlayerSink sink;
    final SourceDevice source;
    private final List<Surface> surfaces = new CopyOnWriteArrayList<>();

    /** Creates the service and binds it as bindService would, with a listener recording each event id. */
    SinkClient() throws Exception {
        HostMediaCodec.install();
        host = Robolectric.buildService(PlayerSinkService.class).create();
        PlayerClient.getInstance().mConnection.onServiceConnected(NAME, host.get().onBind(new Intent()));
        sink = PlayerClient.getInstance().mService;
        sink.registerEventListener(listener(events));
        source = new SourceDevice();
    }

    static EventListener listener(List<Integer> into) {
        return new EventListener.Stub() {
            @Override
            public void onEvent(int eventId, String type) {
                into.add(eventId);
            }

            @Override
            public void onEventDetail(int eventId, String type, String extInfo) {
                into.add(eventId);
            }
        };
    }

    /** Starts the source, connects a device of this type and waits for paused (4006). */
    void connect(int deviceType) throws Exception {
        source.start();
        assertTrue(sink.isDeviceSupported(source.projectionDevice(ID, deviceType)));
        await(() -> events.contains(4006), "connected and paused");
    }

    /** Connects, sets a surface and plays, waiting for playing (4005). */
    void play(int deviceType) throws Exception {
        connect(deviceType);
        assertTrue(sink.setOutputSurface(surface()));
        assertTrue(sink.startSession(ID));
        await(() -> events.contains(4005), "playing");
    }

    /** A new surface, released at close. */
    Surface surface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        surfaces.add(surface);
        return surface;
    }

    MediaManager media() {
        return host.get().sinkController.sessions.values().iterator().next().mediaManager;
    }

    /** The methods of the RTSP requests the source received. */
    List<String> methods() {
        return source.requests.stream().map(line -> line.split(" ")[0]).collect(Collectors.toList());
    }

    /**
     * Asserts the events are those expected, where playing (4005, from the session's state machine)
     * and the first frame (4008, from the decoder) come from two threads, so may come in either order.
     */
    void assertEvents(Integer... expected) {
        List<Integer> seen = new ArrayList<>(events);
        int first = seen.indexOf(4008);
        if (first >= 0 && first + 1 < seen.size() && seen.get(first + 1) == 4005) {
            seen.set(first, 4005);
            seen.set(first + 1, 4008);
        }
        assertEquals(Arrays.asList(expected), seen);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls the condition until it holds (true) or 20 s have passed (false). */
    static boolean within(Condition condition) throws Exception {
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.holds(); Thread.sleep(20)) {
            if (System.nanoTime() > end) {
                return false;
            }
        }
        return true;
    }

    static void await(Condition condition, String what) throws Exception {
        if (!within(condition)) {
            throw new AssertionError("timed out waiting for: " + what);
        }
    }

    @Override
    public void close() {
        source.close();
        host.destroy();
        surfaces.forEach(Surface::release);
    }
}
