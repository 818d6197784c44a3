package com.hihonor.torrinia.service;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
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
 * to the codec's OnFrameRenderedListener. RENDERED counts the frames shown. Like a platform
 * decoder, it reports a new output format when an H.264 SPS in the input carries another size.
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

    @Implementation
    @Override
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs,
            int flags) {
        ByteBuffer input = ((ByteBuffer[]) ReflectionHelpers.getField(this, "inputBuffers"))[index];
        int[] picture = spsSize(input, offset, offset + size);
        MediaFormat pending = ReflectionHelpers.getField(this, "pendingOutputFormat");
        MediaFormat current = pending != null ? pending : ReflectionHelpers.getField(this, "outputFormat");
        if (picture != null && current != null && (picture[0] != current.getInteger(MediaFormat.KEY_WIDTH)
                || picture[1] != current.getInteger(MediaFormat.KEY_HEIGHT))) {
            MediaFormat changed = new MediaFormat(current);
            changed.setInteger(MediaFormat.KEY_WIDTH, picture[0]);
            changed.setInteger(MediaFormat.KEY_HEIGHT, picture[1]);
            ReflectionHelpers.setField(this, "pendingOutputFormat", changed);
        }
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    /** Width and height from the first SPS (baseline or main profile, POC type 0 or 2), else null. */
    private static int[] spsSize(ByteBuffer data, int start, int end) {
        for (int i = start; i + 4 < end; i++) {
            if (data.get(i) == 0 && data.get(i + 1) == 0 && data.get(i + 2) == 1
                    && (data.get(i + 3) & 0x1f) == 7) {
                byte[] rbsp = new byte[Math.min(64, end - i - 4)];
                int length = 0;
                int zeros = 0;
                for (int j = i + 4; j < i + 4 + rbsp.length; j++) {
                    byte b = data.get(j);
                    if (zeros == 2 && b == 3) {
                        zeros = 0;
                        continue;
                    }
                    rbsp[length++] = b;
                    zeros = b == 0 ? zeros + 1 : 0;
                }
                int[] bit = {24};
                ue(rbsp, bit);
                ue(rbsp, bit);
                if (ue(rbsp, bit) == 0) {
                    ue(rbsp, bit);
                }
                ue(rbsp, bit);
                bit[0]++;
                int width = (ue(rbsp, bit) + 1) * 16;
                int mapUnits = ue(rbsp, bit) + 1;
                return new int[] {width, mapUnits * 16 * (2 - (rbsp[bit[0] >> 3] >> (7 - (bit[0] & 7)) & 1))};
            }
        }
        return null;
    }

    /** Exp-Golomb ue(v) at bit position bit[0], which moves past it. */
    private static int ue(byte[] rbsp, int[] bit) {
        int zeros = 0;
        while ((rbsp[bit[0] >> 3] >> (7 - (bit[0]++ & 7)) & 1) == 0) {
            zeros++;
        }
        int value = 0;
        for (int i = 0; i < zeros; i++) {
            value = value << 1 | rbsp[bit[0] >> 3] >> (7 - (bit[0]++ & 7)) & 1;
        }
        return (1 << zeros) - 1 + value;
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
