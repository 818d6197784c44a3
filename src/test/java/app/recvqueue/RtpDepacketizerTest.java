/*
 * Builds RTP packets around PES packets whose stream bytes are sealed with the default cipher
 * suite and KEY. The packets go through RtpDepacketizer, and the joined frames are read back from
 * the TorriNiaRecvQueue it fills. The recorder turns the CSRC, SSRC, error and loss callbacks into
 * strings, and the tests check those. Each test gets a fresh queue and depacketizer.
 */
package app.recvqueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.crypto.CipherSuite;

import cast.CastCallback;

import com.hihonor.torrinia.torrinia.media.recvqueue.PesPacket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RTP in, queued frames out, joined as TcpReceiver joins them for an AES-CTR session. */
@RunWith(RobolectricTestRunner.class)
public class RtpDepacketizerTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    /**
     * Every packet built by rtp carries this SSRC.
     */
    private static final int SSRC = 0x5EED;

    /**
     * The recorder adds one string for each recorded callback, in call order.
     */
    private final List<String> reported = new ArrayList<>();
    private TorriNiaRecvQueue queue;
    private RtpDepacketizer depacketizer;

    @Before
    public void setUp() {
        queue = new TorriNiaRecvQueue(false, 30, 0);
        // The depacketizer opens PES payloads with the default suite and the same KEY the pes
        // helper seals with.
        depacketizer = new RtpDepacketizer(queue, new Recorder(), CipherSuite.getDefaultType(), KEY, null, false);
    }

    /** An Annex-B access unit: start code, NAL header, then filler. */
    private static byte[] accessUnit(int nalHeader, int size) {
        byte[] es = new byte[size];
        // Bytes 0 to 2 stay zero, so the unit opens 00 00 00 01, and byte 4 holds the header: 0x65
        // for the key frames below, 0x41 for the other frame.
        es[3] = 1;
        es[4] = (byte) nalHeader;
        // Filler depends on the index, so bytes joined from the wrong packet show up as a data
        // mismatch.
        for (int i = 5; i < size; i++) {
            es[i] = (byte) i;
        }
        return es;
    }

    /** 00 00 01 E0, length, 0x84 0x80 0x05, the 90 kHz PTS in MPEG marker coding, then the ES sealed with KEY. */
    private static byte[] pes(long pts, byte[] es) {
        byte[] sealed = CipherSuite.encrypt(CipherSuite.getDefaultType(), es, KEY);
        // A 14-byte header comes first, and its length field counts the 8 header bytes after it
        // plus the sealed bytes. The 33-bit PTS is split into bits 32-30, 29-15 and 14-0, and each
        // group is followed by a marker bit set to 1.
        return ByteBuffer.allocate(14 + sealed.length).putInt(0x000001E0).putShort((short) (8 + sealed.length))
                .put((byte) 0x84).put((byte) 0x80).put((byte) 5)
                .put((byte) (0x21 | (pts >> 29) & 0x0E)).put((byte) (pts >> 22))
                .put((byte) ((pts >> 14) & 0xFE | 1)).put((byte) (pts >> 7)).put((byte) ((pts << 1) & 0xFE | 1))
                .put(sealed).array();
    }

    private static byte[] rtp(boolean marker, int seq, int[] csrcs, byte[] payload, int from, int to) {
        // The 12-byte fixed header is followed by 4 bytes per CSRC. The first byte is version 2
        // with the CSRC count in its low bits, the second holds the marker bit and type 96, and
        // the timestamp is seq × 3000.
        ByteBuffer packet = ByteBuffer.allocate(12 + 4 * csrcs.length + to - from)
                .put((byte) (0x80 | csrcs.length)).put((byte) ((marker ? 0x80 : 0) | 96)).putShort((short) seq)
                .putInt(seq * 3000).putInt(SSRC);
        for (int csrc : csrcs) {
            packet.putInt(csrc);
        }
        // Only payload[from, to) is copied, so one PES can be split over several packets.
        return packet.put(payload, from, to - from).array();
    }

    private static byte[] rtp(int seq, byte[] payload) {
        // One packet with the marker set, no CSRCs and the whole payload.
        return rtp(true, seq, new int[0], payload, 0, payload.length);
    }

    @Test
    public void pesWrappedFramesAreQueuedWithTheirPtsAndKeyFlag() throws Exception {
        // 3,000,000,000 is above Integer.MAX_VALUE but fits the 33-bit PTS, so holding the PTS in
        // a signed int would fail the check.
        long idrPts = 3_000_000_000L; // 90 kHz ticks, the top bit of 32 set
        byte[] idr = accessUnit(0x65, 300);
        byte[] idrPes = pes(idrPts, idr);
        int[] csrcs = {7};
        // The first 200 bytes go in a packet without the marker and the rest in the next packet
        // with it, so the frame is complete only after the second.
        depacketizer.depacketize(rtp(false, 10, csrcs, idrPes, 0, 200), 0);
        depacketizer.depacketize(rtp(true, 11, csrcs, idrPes, 200, idrPes.length), 0);
        byte[] pFrame = accessUnit(0x41, 40);
        depacketizer.depacketize(rtp(12, pes(idrPts + 3000, pFrame)), 0);

        PesPacket key = queue.takeFrame();
        assertArrayEquals(idr, key.getData());
        // 90 kHz ticks become microseconds as ticks × 100 / 9, so 3,000,000,000 gives
        // 33,333,333,333 µs.
        assertEquals(idrPts * 100 / 9, key.getTimestampUs());
        assertTrue(key.isKeyFrame());
        PesPacket next = queue.takeFrame();
        assertArrayEquals(pFrame, next.getData());
        assertEquals((idrPts + 3000) * 100 / 9, next.getTimestampUs());
        assertFalse(next.isKeyFrame());
        // The CSRC list of the split packets is reported as [7].
        assertTrue(reported.contains("csrc [7]"));
    }

    @Test
    public void packetShorterThanItsCsrcListIsRefused() throws Exception {
        // Claims 15 CSRCs (60 bytes) but carries 20 bytes after its header.
        byte[] malformed = rtp(false, 1, new int[0], new byte[20], 0, 20);
        // Setting the count bits to 15 makes the header claim 12 + 60 bytes, while the packet is
        // only 32 bytes long.
        malformed[0] |= 0x0F;
        depacketizer.depacketize(malformed, 0);
        // The refusal is the first thing reported, and it goes through onError.
        assertTrue(reported.get(0).startsWith("info"));

        // Nothing of it may be joined to the next packet's frame.
        byte[] idr = accessUnit(0x65, 100);
        depacketizer.depacketize(rtp(2, pes(90_000, idr)), 0);
        assertArrayEquals(idr, queue.takeFrame().getData());
        // Only the second packet's frame is queued; takeFrame returns null once the queue is
        // empty.
        assertNull(queue.takeFrame());
    }

    @Test
    public void typeSevenRtpTimestampsAreScaledPastTheIntRange() throws Exception {
        // Type 7 changes how RTP timestamps become capture times.
        depacketizer.setDeviceType(7);
        byte[] idr = accessUnit(0x65, 100);
        depacketizer.depacketize(rtp(100_000, pes(90_000, idr)), 0); // RTP timestamp 300,000,000

        // Sequence 100,000 gives RTP time 300,000,000, and × 11.111111 in double, then cut to
        // long, gives 3,333,333,300, which is beyond the int range.
        assertEquals((long) (300_000_000L * 11.111111), queue.takeFrame().getCaptureTimeUs());
    }

    /**
     * Only four callbacks leave a record; the rest do nothing.
     */
    private final class Recorder implements CastCallback {
        @Override public void onDisconnected() { }
        @Override public void onConnectedSuccess() { }
        @Override public void onConnectedFail() { }
        @Override public void onDataError() { }
        @Override public void onPesExpandData(byte[] packet) { }
        @Override public void onTimestamp(long timestamp) { }
        @Override public void onResolutionChanged(int width, int height) { }
        @Override public void onMessage(int cmd, String content) { }
        @Override public void onDisplayInfoChange(int mode, int width, int height, int rotation, boolean navBar) { }
        @Override public void onNetworkQuality(int quality) { }
        @Override public void onRecvCsrc(int[] csrcs) { reported.add("csrc " + Arrays.toString(csrcs)); }
        @Override public void onSsrcError(int ssrc, int expected) { reported.add("ssrc " + ssrc); }
        @Override public void onError(String info) { reported.add("info " + info); }
        @Override public void onRecvLoss(int type, int lastSeq, int seq) { reported.add("loss " + seq); }
    }
}
