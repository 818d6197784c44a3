/*
 * Growable byte store for packet data. The constructor sizes a little-endian ByteBuffer through
 * allocateBuffer, getData exposes the backing array, and setLength records how many bytes are
 * valid. consume drops bytes from the front and shifts the rest down, or moves them into a larger
 * array when a packet needs more than capacity. capacity is set to the backing array's length, or
 * 0 when allocation was refused.
 */
package app.channel;

import app.log.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataBuffer {
    private static final String TAG = "DataBuffer";

    private static final int MAX_BUFFER_SIZE = 4 * 1024 * 1024;

    private static final int PACKET_HEADER_SIZE = 44;

    public ByteBuffer buffer;

    public int length;

    public int capacity;

    /**
     * An initialSize above 4 MiB plus the 44-byte header gives a null buffer and capacity 0, so
     * getData returns null and consume returns -1.
     */
    public DataBuffer(int initialSize) {
        buffer = allocateBuffer(initialSize);
        if (buffer != null) {
            capacity = buffer.array().length;
        } else {
            capacity = 0;
        }
        length = 0;
    }

    public byte[] getData() {
        return buffer == null ? null : buffer.array();
    }

    public int getCapacity() {
        return capacity;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int len) {
        length = len;
    }

    /**
     * Returns -1 for a null buffer or out-of-range arguments. Example: length 100, consumeLen 40
     * and pktLen within capacity leave length 60, with bytes 40..99 copied to 0..59. A larger
     * pktLen copies them instead into a new array of exactly pktLen bytes.
     */
    public int consume(int consumeLen, int pktLen) {
        if (buffer == null || consumeLen < 0 || consumeLen > length || pktLen < 0) {
            LogUtil.error(TAG, "resize: invalid param");
            return -1;
        }

        length -= consumeLen;
        if (capacity >= pktLen) {
            if (consumeLen != 0 && length != 0) {
                byte[] byteArrayToShift = buffer.array();
                System.arraycopy(byteArrayToShift, consumeLen, byteArrayToShift, 0, length);
            }
        } else {
            ByteBuffer newBuffer = ByteBuffer.allocate(pktLen);
            if (newBuffer == null) {
                LogUtil.error(TAG, "resize: allocate failed, pktLen=" + pktLen);
                return -1;
            }

            byte[] byteArrayToShift = newBuffer.array();
            int newSize = byteArrayToShift.length;
            if (length != 0) {
                System.arraycopy(buffer.array(), consumeLen, byteArrayToShift, 0, length);
            }

            LogUtil.info(TAG, "resize: size=" + capacity + " to newSize=" + newSize);
            buffer = newBuffer;
            capacity = newSize;
        }
        return 0;
    }

    public final ByteBuffer allocateBuffer(int pktLen) {
        // Rounds the payload part up to a power of two from 4096, then adds the header back. For
        // pktLen 10044, bufferSize is 10000 and doubles 4096 to 16384, giving 16428 bytes; any
        // pktLen up to 4140 gives 4140.
        int bufferSize = pktLen - PACKET_HEADER_SIZE;
        if (bufferSize > MAX_BUFFER_SIZE) {
            LogUtil.error(TAG, "allcateBuffer: too large bufferSize=" + bufferSize);
            return null;
        }
        int newSize = 4096;
        while (newSize < bufferSize) {
            newSize *= 2;
        }
        newSize = newSize + PACKET_HEADER_SIZE;
        ByteBuffer resBuffer = ByteBuffer.allocate(newSize);
        if (resBuffer != null) {
            resBuffer.order(ByteOrder.LITTLE_ENDIAN);
            LogUtil.info(TAG, "allocateBuffer: newSize=" + newSize + " real=" + resBuffer.array().length);
        } else {
            LogUtil.error(TAG, "allocateBuffer: failed, newSize=" + newSize);
        }
        return resBuffer;
    }

}
