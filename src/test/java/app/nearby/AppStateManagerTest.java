/*
 * Drives servers A and B with raw listener calls from TestDataBus. Each server gets a sheer
 * channel from a different peer, 11 for A and 22 for B, and push then delivers bytes by channel
 * id. The tests check that bytes go by channel id and not by the server the call was made on, and
 * that an unknown or released channel returns -1 and delivers nothing.
 */
package app.nearby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStateManagerTest {
    private final TestDataBus.Recorder a = new TestDataBus.Recorder();
    private final TestDataBus.Recorder b = new TestDataBus.Recorder();

    @Before
    public void setUp() {
        TestDataBus.install();
        assertEquals(0, DetailWatcher.createSessionServer("app", "A", a));
        assertEquals(0, DetailWatcher.createSessionServer("app", "B", b));
        assertEquals(0, TestDataBus.openSheerChannel("A", 11, "peer1"));
        assertEquals(0, TestDataBus.openSheerChannel("B", 22, "peer2"));
    }

    @After
    public void tearDown() {
        TestDataBus.reset();
    }

    @Test
    public void receivedDataGoesToTheSessionThatOwnsTheChannel() {
        // This is pushed through A's listener, but channel 22 belongs to B, so B gets {2}.
        assertEquals(0, TestDataBus.push("A", 22, new byte[] {2}));
        assertEquals(0, TestDataBus.push("B", 11, new byte[] {1}));

        assertEquals(1, a.received.size());
        assertArrayEquals(new byte[] {1}, a.received.get(0));
        assertEquals(1, b.received.size());
        assertArrayEquals(new byte[] {2}, b.received.get(0));
    }

    @Test
    public void dataForAnUnknownOrClosedChannelIsDropped() {
        assertEquals(-1, TestDataBus.push("A", 33, new byte[] {3}));

        // Once the release returns 0, channel 11 is no longer known, so the push below returns -1.
        assertEquals(0, TestDataBus.release("A", 11));
        assertEquals(-1, TestDataBus.push("A", 11, new byte[] {1}));

        assertTrue(a.received.isEmpty());
        assertTrue(b.received.isEmpty());
    }
}
