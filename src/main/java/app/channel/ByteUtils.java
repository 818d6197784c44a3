package app.channel;

import app.log.StringMasker;
import app.log.SystemUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ByteUtils {

    /**
     * byte array copy
     * @param src src
     * @param srcPos src pos
     * @param dst dst
     * @param dstPos dst pos
     * @param length length to copy
     */
    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /**
     * bytes to int
     * @param byteArray byte array
     * @return int
     */
    public static int bytesToInt(byte[] byteArray) {
        int val = 0;
        for (int i = 0; i < 4; i++) {
            val = (val << 8) | (byteArray[i] & 0xFF);
        }

        return val;
    }

    /**
     * int to byte array
     * @param a int
     * @return byte array
     */
    public static byte[] intToBytes(int a) {
        // Shifts of 24, 16, 8 and 0 give big-endian order, the inverse of bytesToInt.
        byte[] ret = new byte[4];
        for (int i = 0; i < 4; i++) {
            ret[i] = (byte) ((a >> (32 - (i + 1) * 8)) & 0xFF);
        }

        return ret;
    }

    /**
     * int to bytes in a array
     * @param a int value
     * @param bytes byte array
     */
    public static void intToBytesInto(int a, byte[] bytes) {
        // bytes must hold at least four entries. Only indexes 0 to 3 are written.
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) ((a >> (32 - (i + 1) * 8)) & 0xFF);
        }
    }

    /**
     * 4 bytes number swap
     * @param a int
     * @return swapped value
     */
    public static int swapEndian(int a) {
        // The value is written big-endian and read back little-endian, so 0x12345678 becomes
        // 0x78563412. The Buffer cast binds rewind to Buffer's method, which every runtime has.
        byte[] buf = new byte[4];
        ByteBuffer bb = ByteBuffer.wrap(buf);
        bb.putInt(a);
        ((Buffer) bb).rewind();
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    /**
     * write the low bytes of a value big-endian
     * @param value value
     * @param count how many low bytes to write
     * @param bytes destination
     * @param offset destination offset
     * @return count of bytes written
     */
    public static int writeBytes(long value, int count, byte[] bytes, int offset) {
        for (int i = 0; i < count; i++) {
            bytes[offset + i] = (byte) ((value >> ((count - 1 - i) * 8)) & 0xFF);
        }
        return count;
    }

    /**
     * hash of a value with a salt, as lowercase hex of SHA-256, the same on both ends of a link
     * @param value value
     * @param salt salt
     * @return first 16 hex digits of the digest
     */
    public static String hash(String value, String salt) {
        byte[] digest = SystemUtils.digest((salt + value).getBytes(StandardCharsets.UTF_8), "SHA-256");
        return SystemUtils.toHexString(digest).substring(0, 16);
    }

    /**
     * mask an address for the log
     * @param address address
     * @return masked address
     */
    public static String maskAddress(String address) {
        return StringMasker.mask(address);
    }
}
