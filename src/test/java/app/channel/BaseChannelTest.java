package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.nearby.DetailWatcher;
import app.nearby.TestDataBus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * BaseChannel framing over two channels the test bus joins: what channel 1 (server A) sends is
 * delivered to channel 2 (server B), both holding the same channel key. Run for each channel kind
 * that frames through BaseChannel, as each reassembles the stream in its own code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BaseChannelTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        return Arrays.asList(new Object[] {"StubChannel"}, new Object[] {"NstackxStubChannel"});
    }

    private final boolean nstackx;

    public BaseChannelTest(String kind) {
        nstackx = kind.startsWith("Nstackx");
    }

    private final TestDataBus.Recorder a = new TestDataBus.Recorder();
    private final TestDataBus.Recorder b = new TestDataBus.Recorder();
    private TestDataBus bus;

    @Before
    public void setUp() {
        bus = TestDataBus.install();
        assertEquals(0, DetailWatcher.createSessionServer("app", "A", a));
        assertEquals(0, DetailWatcher.createSessionServer("app", "B", b));
    }

    @After
    public void tearDown() {
        TestDataBus.reset();
    }

    private void open(boolean priority) {
        if (nstackx) {
            assertEquals(0, TestDataBus.openNstackxChannel("A", 1, KEY, "B", priority));
            assertEquals(0, TestDataBus.openNstackxChannel("B", 2, KEY, "A", priority));
        } else {
            assertEquals(0, TestDataBus.openStubChannel("A", 1, KEY, "B", priority));
            assertEquals(0, TestDataBus.openStubChannel("B", 2, KEY, "A", priority));
        }
    }

    private List<byte[]> send(byte[] payload) {
        bus.sent.remove(1L);
        assertTrue(a.session.sendBytes(payload) >= 0);
        return bus.sent.get(1L);
    }

    @Test
    public void frameFromOneChannelIsReadByAnotherWithTheSameKey() {
        open(false);
        byte[] payload = "hello".getBytes(StandardCharsets.UTF_8);
        byte[] frame = send(payload).get(0);

        ByteBuffer head = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0xBABEFACE, head.getInt());
        assertEquals(1, head.getInt()); // seq
        assertEquals(0, head.getInt()); // plain bytes
        assertEquals(12 + payload.length + 16, head.getInt()); // nonce, sealed bytes, tag
        assertEquals(16 + 12 + payload.length + 16, frame.length);
        assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOfRange(frame, 16, 20)); // nonce starts with seq
        assertTrue(!new String(frame, StandardCharsets.ISO_8859_1).contains("hello"));

        assertEquals(0, TestDataBus.push("B", 2, frame));
        assertEquals(1, b.received.size());
        assertArrayEquals(payload, b.received.get(0));
        assertTrue(a.received.isEmpty());
    }

    @Test
    public void tamperedFrameIsRefusedAndLeavesTheSeqUnused() {
        open(false);
        byte[] frame = send(new byte[] {1, 2, 3}).get(0);
        byte[] tampered = frame.clone();
        tampered[30] ^= 1;

        assertEquals(-1, TestDataBus.push("B", 2, tampered));
        assertTrue(b.received.isEmpty());
        assertEquals(0, TestDataBus.push("B", 2, frame));
        assertEquals(1, b.received.size());
    }

    @Test
    public void replayedFrameIsRefused() {
        open(false);
        byte[] first = send(new byte[] {1}).get(0);
        assertEquals(0, TestDataBus.push("B", 2, first));

        TestDataBus.push("B", 2, first);
        // the same frame under a fresh header seq: the nonce still carries seq 1
        byte[] renumbered = first.clone();
        ByteBuffer.wrap(renumbered).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 7);
        TestDataBus.push("B", 2, renumbered);
        assertEquals(1, b.received.size());

        byte[] second = send(new byte[] {2}).get(0);
        assertEquals(0, TestDataBus.push("B", 2, second));
        assertEquals(2, b.received.size());
        assertArrayEquals(new byte[] {2}, b.received.get(1));
    }

    @Test
    public void frameLargerThanOneSliceIsReassembledFromTheStream() {
        open(false);
        byte[] payload = new byte[40000];
        new Random(1).nextBytes(payload);
        List<byte[]> parts = send(payload);
        assertEquals(3, parts.size());

        assertEquals(0, TestDataBus.push("B", 2, parts.get(0)));
        assertEquals(0, TestDataBus.push("B", 2, parts.get(1)));
        assertTrue(b.received.isEmpty());
        assertEquals(0, TestDataBus.push("B", 2, parts.get(2)));
        assertEquals(1, b.received.size());
        assertArrayEquals(payload, b.received.get(0));
    }

    @Test
    public void framesSplitAnywhereInTheStreamAreEachReadOnce() {
        open(false);
        byte[] one = send(new byte[] {1, 1}).get(0);
        byte[] two = send(new byte[] {2, 2, 2}).get(0);
        byte[] stream = new byte[one.length + two.length];
        System.arraycopy(one, 0, stream, 0, one.length);
        System.arraycopy(two, 0, stream, one.length, two.length);

        // a cut inside the first header, then one inside the second frame's payload
        int[] cuts = {0, 10, one.length + 20, stream.length};
        for (int i = 0; i + 1 < cuts.length; i++) {
            assertEquals(0, TestDataBus.push("B", 2, Arrays.copyOfRange(stream, cuts[i], cuts[i + 1])));
        }
        assertEquals(2, b.received.size());
        assertArrayEquals(new byte[] {1, 1}, b.received.get(0));
        assertArrayEquals(new byte[] {2, 2, 2}, b.received.get(1));
    }

    @Test
    public void frameLargerThanOneSliceIsReassembledFromPrioritySlices() {
        open(true);
        byte[] payload = new byte[40000];
        new Random(2).nextBytes(payload);
        List<byte[]> slices = send(payload);
        assertEquals(3, slices.size());

        for (byte[] slice : slices) {
            assertEquals(0, TestDataBus.push("B", 2, slice));
        }
        assertEquals(1, b.received.size());
        assertArrayEquals(payload, b.received.get(0));
    }
}
