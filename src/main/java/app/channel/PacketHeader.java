/*
 * Parses the fixed header at the front of a received packet and exposes its sequence number, flags
 * and payload length.
 */
package app.channel;

import app.log.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 16-byte header: a magic value, then seq, flags and dataLength, each a 4-byte
 * little-endian int.
 */
public class PacketHeader {
    public int seq;
    public int flags;
    public int dataLength;

    public PacketHeader(int seq, int flags, int msgLen) {
        this.seq = seq;
        this.flags = flags;
        this.dataLength = msgLen;
    }

    /**
     * Logs and returns null on bad bounds, a wrong magic value or a non-positive length, so
     * callers must check for null.
     */
    public static PacketHeader parseHead(byte[] data, int pos, int size) {
        StringBuilder sb = new StringBuilder();
        // size must cover at least the 16 header bytes and pos+size must stay inside data; the <=
        // 0 test also rejects a sum that overflowed to a negative int. For pos=4, size=16,
        // data.length=20 the check passes.
        if (data == null || pos < 0 || size < 16 || pos + size <= 0
                || pos + size > data.length) {
            sb.append("data=").append(data).append(" offset=").append(pos).append(" length=").append(size);
            LogUtil.logError("Packet", sb.toString());
            LogUtil.logError("Packet", "parseHead: invalid parm");
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, pos, 16);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int magic = buffer.getInt();
        if (magic != 0xbabeface) {
            sb.append("parseHead: magicNumber=").append(magic);
            LogUtil.logError("Packet", sb.toString());
            return null;
        }
        // The three ints after the magic are, in order, seq, flags and data length.
        int header[] = new int[3];
        for (int i = 0; i < 3; i++) {
            header[i] = buffer.getInt();
        }

        if (header[2] <= 0) {
            sb.append("parseHead: dataLen=").append(header[2]);
            LogUtil.logError("Packet", sb.toString());
            return null;
        }
        return new PacketHeader(header[0], header[1], header[2]);

    }

    public int getDataLength() {
        return dataLength;
    }

    public int getFlags() {
        return flags;
    }

    public int getSeq() {
        return seq;
    }
}
