package app.rtcp;

import static org.junit.Assert.assertEquals;

import app.player.PlaybackClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The sink's RTCP rules, with the sink connected as a client to a loopback source. */
@RunWith(RobolectricTestRunner.class)
public class RtcpControllerTest {
    private final BlockingQueue<Long> offsets = new LinkedBlockingQueue<>();
    private final BlockingQueue<Long> latencies = new LinkedBlockingQueue<>();
    private LoopbackPeer source;
    private RtcpController rtcp;

    @Before
    public void connect() throws IOException {
        // A sink up for some 35 days: its uptime in ms has the top bit of the low word set. The
        // paused clock stands still, so every ping is sent and answered at that same time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3_000_000_000L));
        source = new LoopbackPeer();
        rtcp = new RtcpController(new PlaybackClock() {
            @Override public void onOffset(long offset) { offsets.add(offset); }
            @Override public void onLatencyUpdate(long latency) { latencies.add(latency); }
            @Override public void onDropRate(double dropRate) { }
        });
        rtcp.start(source.device(), source.port(), 0, false);
        source.accept();
    }

    @After
    public void close() throws IOException {
        rtcp.stop();
        source.close();
    }

    private static byte[] packet(int type, String magic, long p1, long p2, long p3, long p4) {
        return ByteBuffer.allocate(44).put((byte) 0x80).put((byte) type).putShort((short) 44).putInt(0)
                .put(magic.getBytes(StandardCharsets.US_ASCII)).putLong(p1).putLong(p2).putLong(p3).putLong(p4)
                .array();
    }

    @Test
    public void fivePingRoundsGiveTheirMeanOffsetLessTheFarthest() throws Exception {
        // The source has been up some 25 days longer, so its clock runs that far ahead.
        long ahead = 2_200_000_000L;
        for (long offset : new long[] {ahead, ahead + 4, ahead - 4, ahead, ahead + 4000}) {
            ByteBuffer ping = ByteBuffer.wrap(source.read());
            assertEquals(205, ping.get(1) & 0xFF);
            long t1 = ping.getLong(12);
            // The source echoes T1 with its receive and send times.
            source.send(packet(205, "ping", t1, t1 + offset, t1 + offset, 0));
        }
        assertEquals(Long.valueOf(ahead), offsets.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void lateReportLongerThanItsPacketIsRefused() throws Exception {
        byte[] overlong = packet(204, "late", 400, 500, 0, 0);
        overlong[3] = (byte) 0x80; // declares 128 bytes in a 44-byte packet
        source.send(overlong);
        source.send(packet(204, "late", 150, 300, 0, 0));
        assertEquals(Long.valueOf(150), latencies.poll(20, TimeUnit.SECONDS));
    }
}
