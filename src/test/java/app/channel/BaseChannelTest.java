/*
 * Each test opens the two bus sessions, has A's session send with sendBytes, and takes the frames
 * the bus captured for A's channel. It then feeds those frames to B's channel with toB.send,
 * whole, tampered, replayed, renumbered, in parts or re-cut at chosen offsets, and checks what B's
 * recorder got. The bus and both servers are rebuilt before each test and cleared by
 * TestDataBus.reset after it, so no session or sequence number carries over. The parameter only
 * decides the kind flag that connect receives.
 */
package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.nearby.DetailWatcher;
import app.nearby.TestDataBus;

import com.hihonor.hwddmp.servicebus.DataBusService;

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
 * BaseChannel framing over two channels of the data bus: a linked device opens a session to server
 * A and one to server B, so both hold the bus's key for that device, and what A's channel sends is
 * delivered to B's channel. Run for each channel kind that frames through BaseChannel, as each
 * reassembles the stream in its own code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BaseChannelTest {
    /**
     * Each run is named by its kind string; the constructor only looks at its prefix.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        return Arrays.asList(new Object[] {"StubChannel"}, new Object[] {"NstackxStubChannel"});
    }

    private final boolean nstackx;

    public BaseChannelTest(String kind) {
        // True only for kinds starting with "Nstackx", such as "NstackxStubChannel", and passed to
        // connect as its kind flag.
        nstackx = kind.startsWith("Nstackx");
    }

    /**
     * Each recorder keeps the session handed to it on accept and every payload its session
     * delivers.
     */
    private final TestDataBus.Recorder a = new TestDataBus.Recorder();
    private final TestDataBus.Recorder b = new TestDataBus.Recorder();
    private DataBusService bus;
    private DataBusService.Session toA;
    private DataBusService.Session toB;

    @Before
    public void setUp() {
        // install registers a fresh bus and clears NearbyInterface.instance, so the servers
        // created next bind to this bus and not a previous test's.
        bus = TestDataBus.install();
        assertEquals(0, DetailWatcher.createSessionServer("app", "A", a));
        assertEquals(0, DetailWatcher.createSessionServer("app", "B", b));
        // The peer is attached before any connect, because both sessions are opened from it.
        bus.attach("peer", new DataBusService.Device() {});
    }

    @After
    public void tearDown() {
        TestDataBus.reset();
    }

    private void open(boolean priority) {
        // Both sessions come from the same peer, which gives both ends the same key; send later
        // looks up the captured frames by toA.channelId.
        toA = bus.connect("peer", "PA", "A", nstackx, priority);
        toB = bus.connect("peer", "PB", "B", nstackx, priority);
    }

    private List<byte[]> send(byte[] payload) {
        // Clearing the earlier capture makes the returned list hold only this call's frames, so
        // get(0) is the frame for this payload.
        bus.sent.remove(toA.channelId);
        // A negative result means the send failed; zero or more counts as accepted.
        assertTrue(a.session.sendBytes(payload) >= 0);
        return bus.sent.get(toA.channelId);
    }

    @Test
    public void frameFromOneChannelIsReadByAnotherWithTheSameKey() {
        open(false);
        byte[] payload = "hello".getBytes(StandardCharsets.UTF_8);
        byte[] frame = send(payload).get(0);

        // The header is four little-endian ints, 16 bytes in all: magic, seq, plain length and
        // sealed length.
        ByteBuffer head = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0xBABEFACE, head.getInt());
        assertEquals(1, head.getInt()); // seq
        assertEquals(0, head.getInt()); // plain bytes
        // For the 5-byte "hello" the sealed part is 12 + 5 + 16 = 33 bytes, and the whole frame is
        // 16 + 33 = 49.
        assertEquals(12 + payload.length + 16, head.getInt()); // nonce, sealed bytes, tag
        assertEquals(16 + 12 + payload.length + 16, frame.length);
        // Bytes 16 to 19 open the nonce with seq 1 in big-endian order, which ties the nonce to
        // the sequence number.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOfRange(frame, 16, 20)); // nonce starts with seq
        // ISO-8859-1 maps each byte to one char, so a clear-text copy of the payload would be
        // found at any offset.
        assertTrue(!new String(frame, StandardCharsets.ISO_8859_1).contains("hello"));

        // B opens a frame sealed by A's channel; A's recorder stays empty because only B's channel
        // was fed.
        assertEquals(0, toB.send(frame));
        assertEquals(1, b.received.size());
        assertArrayEquals(payload, b.received.get(0));
        assertTrue(a.received.isEmpty());
    }

    @Test
    public void sendOnASessionTheBusNoLongerHoldsFails() {
        open(false);
        // Once the session is dropped from the bus's table, A's send finds no channel to send on.
        bus.sessions.remove(toA.channelId);
        assertTrue(a.session.sendBytes(new byte[] {1, 2, 3}) < 0);
    }

    @Test
    public void tamperedFrameIsRefusedAndLeavesTheSeqUnused() {
        open(false);
        byte[] frame = send(new byte[] {1, 2, 3}).get(0);
        byte[] tampered = frame.clone();
        // With a 3-byte payload the sealed bytes start at 28 (16 header plus 12 nonce), so byte 30
        // is the last ciphertext byte and the tag check has to fail.
        tampered[30] ^= 1;

        assertEquals(-1, toB.send(tampered));
        assertTrue(b.received.isEmpty());
        // The refusal must not use up seq 1, or this untouched frame would then be refused as a
        // replay.
        assertEquals(0, toB.send(frame));
        assertEquals(1, b.received.size());
    }

    @Test
    public void replayedFrameIsRefused() {
        open(false);
        byte[] first = send(new byte[] {1}).get(0);
        assertEquals(0, toB.send(first));

        // The result is ignored; only the received count checked below matters for this second
        // delivery.
        toB.send(first);
        // the same frame under a fresh header seq: the nonce still carries seq 1
        byte[] renumbered = first.clone();
        // This overwrites the header seq at offset 4 with 7 while the sealed nonce still holds 1,
        // so the receiver has to go by the authenticated seq.
        ByteBuffer.wrap(renumbered).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 7);
        toB.send(renumbered);
        assertEquals(1, b.received.size());

        byte[] second = send(new byte[] {2}).get(0);
        // Seq 2 is still accepted after the refused replays, so they neither moved nor blocked the
        // counter.
        assertEquals(0, toB.send(second));
        assertEquals(2, b.received.size());
        assertArrayEquals(new byte[] {2}, b.received.get(1));
    }

    @Test
    public void frameLargerThanOneSliceIsReassembledFromTheStream() {
        open(false);
        // The seeded Random makes the 40000-byte payload the same on every run.
        byte[] payload = new byte[40000];
        new Random(1).nextBytes(payload);
        List<byte[]> parts = send(payload);
        assertEquals(3, parts.size());

        assertEquals(0, toB.send(parts.get(0)));
        assertEquals(0, toB.send(parts.get(1)));
        // The first two parts hold only part of the frame, so nothing is delivered until the third
        // completes it.
        assertTrue(b.received.isEmpty());
        assertEquals(0, toB.send(parts.get(2)));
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
        // Each piece is sent on its own, so the receiver has to keep partial bytes between calls
        // and deliver each frame only when it is complete.
        for (int i = 0; i + 1 < cuts.length; i++) {
            assertEquals(0, toB.send(Arrays.copyOfRange(stream, cuts[i], cuts[i + 1])));
        }
        // Both frames arrive once each, in the order they were sent.
        assertEquals(2, b.received.size());
        assertArrayEquals(new byte[] {1, 1}, b.received.get(0));
        assertArrayEquals(new byte[] {2, 2, 2}, b.received.get(1));
    }

    @Test
    public void frameLargerThanOneSliceIsReassembledFromPrioritySlices() {
        // With priority set, the sessions use the slice path, so each captured item is a slice
        // rather than a part of a stream.
        open(true);
        byte[] payload = new byte[40000];
        new Random(2).nextBytes(payload);
        List<byte[]> slices = send(payload);
        assertEquals(3, slices.size());

        for (byte[] slice : slices) {
            // Every slice is accepted alone, and the frame is delivered only after the last one.
            assertEquals(0, toB.send(slice));
        }
        assertEquals(1, b.received.size());
        assertArrayEquals(payload, b.received.get(0));
    }
}
