package com.hihonor.torrinia.service;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's decoder: Robolectric's MediaCodec, plus what the platform does once a decoder releases
 * an output buffer to its surface, which Robolectric leaves out: it reports the frame as rendered
 * to the codec's OnFrameRenderedListener. RENDERED counts the frames shown.
 */
@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    public static final AtomicInteger RENDERED = new AtomicInteger();

    @RealObject
    private MediaCodec codec;

    private final Map<Integer, Long> presentationTimes = new ConcurrentHashMap<>();

    /** An AVC decoder whose buffers hold a whole key frame; it copies input to output as ShadowMediaCodec does. */
    public static void install() {
        addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        RENDERED.set(0);
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        if (index >= 0) {
            presentationTimes.put(index, info.presentationTimeUs);
        }
        return index;
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render) {
            rendered(index, System.nanoTime());
        }
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        rendered(index, renderTimestampNs);
    }

    private void rendered(int index, long systemNano) {
        RENDERED.incrementAndGet();
        Map<String, Object> frame = new HashMap<>();
        frame.put("0-media-time-us", presentationTimes.get(index));
        frame.put("0-system-nano", systemNano);
        // the platform's frame-rendered event (EVENT_FRAME_RENDERED), handled by MediaCodec itself
        ReflectionHelpers.callInstanceMethod(codec, "postEventFromNative", from(int.class, 3),
                from(int.class, 0), from(int.class, 0), from(Object.class, frame));
    }
}
