/*
 * Tests CipherSuite's static calls. The name "AES128CTR" gives the default type, and sealing then
 * opening with one key returns the plain text. An unknown name gives type 0, for which encrypt
 * returns null and decrypt an empty array.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherSuiteTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OTHER_KEY = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void aes128CtrRoundTripNeedsTheSameKey() {
        byte[] plain = "RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        int type = CipherSuite.getTypeId("AES128CTR");
        assertEquals(CipherSuite.getDefaultType(), type);

        byte[] sealed = CipherSuite.encrypt(type, plain, KEY);
        // Only the tail of the sealed output, as long as the plain text, is compared, since the
        // sealed bytes may be longer; that tail must differ from the plain text.
        assertFalse(Arrays.equals(plain, Arrays.copyOfRange(sealed, sealed.length - plain.length, sealed.length)));
        assertArrayEquals(plain, CipherSuite.decrypt(type, sealed, KEY));
        // A wrong key gives different bytes rather than an error.
        assertFalse(Arrays.equals(plain, CipherSuite.decrypt(type, sealed, OTHER_KEY)));
    }

    @Test
    public void unknownSuiteIsNotUsed() {
        assertEquals(0, CipherSuite.getTypeId("aes256gcm"));
        assertEquals(null, CipherSuite.encrypt(0, new byte[] {1}, KEY));
        assertEquals(0, CipherSuite.decrypt(0, new byte[] {1}, KEY).length);
    }
}
