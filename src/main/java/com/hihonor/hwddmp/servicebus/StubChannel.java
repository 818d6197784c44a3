/*
 * Implements a proxy data channel over NearbyInterface whose packets each begin with a 16-byte
 * PacketHeader. Without priority, sendBytes splits data into chunks of at most 16336 bytes. The
 * receiver then treats incoming bytes as a stream, parsing header after header and keeping a
 * cut-off packet in buffer until the rest arrives. With priority, each chunk gets its own 16-byte
 * little-endian slice header holding the priority index, slice count, slice index and a zero. The
 * receiver rebuilds multi-slice messages in one SliceAssembler per index before processing them.
 * readFromParcel marks the channel opened, enable and disable switch active, and close clears
 * both.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.Parcel;
import android.os.Parcelable;

import app.channel.BaseChannel;
import app.channel.ByteUtils;
import app.channel.DataBuffer;
import app.channel.PacketHeader;

import app.log.LogUtil;

import app.nearby.NearbyInterface;
import app.nearby.SessionImpl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class StubChannel extends BaseChannel implements Parcelable {
    /**
     * Rebuilds one prioritised message from its slices. Each slice is kept with its 16-byte slice
     * header still attached, while accumulatedLength counts only the bytes after that header.
     * Slices must arrive in index order with the same slice count, or the partial message is
     * dropped.
     */
    public class SliceAssembler {
        // slice总数
        public int sliceCount = 0;

        // 已收到的slice数
        public int receivedSlices = 0;

        // 已收到的所有slice数据总长度, 不含头部
        public int accumulatedLength = 0;

        public List<byte[]> slices = new ArrayList<byte[]>();

        // 重置
        public final void reset() {
            slices.clear();
            sliceCount = 0;
            receivedSlices = 0;
            accumulatedLength = 0;
        }

        /**
         * Starts a new message. Slices still held from an unfinished earlier message are logged
         * and discarded before this one is stored as slice 0.
         */
        public final int firstSliceProcess(byte[] data, int sliceCount, int sliceIndex) {
            if (receivedSlices > 0) {
                LogUtil.logError(TAG, "firstSliceProcess: uncomplete slices dropped");
            }

            reset();
            this.sliceCount = sliceCount;
            receivedSlices = 1;
            // For example, a first slice of 16352 bytes adds 16336.
            accumulatedLength = data.length - 16;
            slices.add(data);
            return 0;
        }

        public final int lastSliceProcess(SessionImpl proxySession, byte[] data, int sliceCount,
                int sliceIndex) {
            // receivedSlices is the index expected next. With a count of 3, the last slice must
            // carry index 2 after slices 0 and 1 were stored; any mismatch drops the whole
            // message.
            if (sliceCount != this.sliceCount || sliceIndex != receivedSlices) {
                LogUtil.logError(TAG, "lastSliceProcess: unmatched last slice received");
                reset();
                return -1;
            }
            // For example, slices of 16352, 16352 and 116 bytes give totalLen = 16336 + 16336 +
            // 100 = 32772.
            int totalLen = accumulatedLength + data.length - 16;
            slices.add(data);
            byte[] wholeData = new byte[totalLen];
            int destPos = 0;
            for (byte[] child : slices) {
                // Stops any slice from being copied past the end of wholeData.
                if (child.length + destPos - 16 > totalLen) {
                    LogUtil.logError(TAG, "lastSliceProcess: data length error");
                    reset();
                    return -1;
                }
                ByteUtils.copyArray(child, 16, wholeData, destPos,
                        child.length - 16);
                destPos += child.length - 16;
            }
            // The assembler is reset before parsing, so it is ready for the next message even when
            // parsing or processing fails.
            reset();
            // The joined bytes begin with the message's own PacketHeader, which is why the payload
            // is processed from offset 16.
            PacketHeader packetHeader = PacketHeader.parseHead(wholeData, 0, totalLen);
            if (null == packetHeader) {
                LogUtil.logError(TAG, "lastSliceProcess: parseHead failed");
                return -1;
            }
            if (processData(proxySession, wholeData, 16, packetHeader) < 0) {
                LogUtil.logError(TAG, "lastSliceProcess: processData failed");
                return -1;
            }
            return 0;
        }

        /**
         * Keeps a middle slice only if it carries the expected next index and the same count.
         * Otherwise the message built so far is discarded.
         */
        public final int normalSliceProcess(byte[] data, int sliceCount, int sliceIndex) {
            if (sliceCount != this.sliceCount || sliceIndex != receivedSlices) {
                LogUtil.logError(TAG, "normalSliceProcess: unmatched normal slice received");
                reset();
                return -1;
            }
            receivedSlices++;
            accumulatedLength += data.length - 16;
            slices.add(data);
            return 0;
        }

        public final int routeSlice(SessionImpl proxySession, byte[] data, int sliceCount,
                int sliceIndex) {
            // Index 0 always starts a message, index sliceCount - 1 finishes it, and any other
            // index is a middle slice. processPriorityPackets only sends messages of two or more
            // slices here.
            if (sliceIndex == 0) {
                return firstSliceProcess(data, sliceCount, sliceIndex);
            } else if (sliceCount == sliceIndex + 1) {
                return lastSliceProcess(proxySession, data, sliceCount, sliceIndex);
            } else {
                return normalSliceProcess(data, sliceCount, sliceIndex);
            }
        }

        public static int dispatchSlice(SliceAssembler sa, SessionImpl proxySession, byte[] data,
                int sliceCount, int sliceIndex) {
            return sa.routeSlice(proxySession, data, sliceCount, sliceIndex);
        }
    }

    private static final String TAG = "StubChannel";

    /**
     * Set by readFromParcel and cleared once by close. isEnabled reports it.
     */
    public AtomicBoolean opened = new AtomicBoolean(false);

    /**
     * Switched by enable and disable. sendBytes refuses to send while it is false.
     */
    public AtomicBoolean active = new AtomicBoolean(false);

    public long channelHandle = -1;

    /**
     * Holds a cut-off unprioritised packet between onDataAvailable calls. allocateBuf creates it
     * on first need, and it is emptied by setting its length to 0 once the packet is processed.
     */
    public DataBuffer buffer;

    /**
     * Held for the whole chunk loop in noPrioritySend, so chunks from concurrent calls of that
     * method do not interleave in the stream the receiver parses header by header.
     */
    public final ReentrantLock sendLock = new ReentrantLock();

    /**
     * There is one lock and one assembler for each index 0 to 5. That is the range priorityToIndex
     * returns and processPriorityPackets accepts.
     */
    public final ReentrantLock[] priorityLocks;

    public SliceAssembler[] sliceAssemblers;

    public StubChannel() {
        priorityLocks = new ReentrantLock[6];
        sliceAssemblers = new SliceAssembler[6];
        for (int i = 0; i < 6; i++) {
            priorityLocks[i] = new ReentrantLock();
            sliceAssemblers[i] = new SliceAssembler();
        }
    }

    @Override
    public long getChannelHandle() {
        return channelHandle;
    }

    @Override
    public boolean isEnabled() {
        return opened.get();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final boolean isActive() {
        return active.get();
    }

    /**
     * Maps the send flags to an index: 1 gives 0, 2 gives 1, 8 gives 3, 16 gives 4 and 32 gives 5.
     * Any other value, such as 4 or a combined 3, gives 2.
     */
    public final int priorityToIndex(int priority) {
        switch (priority) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            default:
                return 2;
        }
    }

    /**
     * Creates the buffer at the requested size on first use. If its capacity is already large
     * enough, nothing changes. Otherwise consume(0, size) is called, and a negative result is
     * logged and returned.
     */
    public final int allocateBuf(int size) {
        if (buffer == null) {
            buffer = new DataBuffer(size);
        }
        if (buffer.getCapacity() >= size) {
            return 0;
        }
        int ret = buffer.consume(0, size);
        if (ret < 0) {
            LogUtil.logError(TAG, "allocateBuf: resize failed ret=" + ret);
        }
        return ret;
    }

    /**
     * Appends length bytes of data, starting at offset, after the bytes already buffered. The
     * buffer must exist; callers create and size it with allocateBuf first. The negative-sum test
     * catches int overflow of offset + length. Bytes that would pass the buffer's capacity fail
     * with -1.
     */
    public final int copyDataToBuf(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 0 || length > data.length
                || offset + length < 0 || offset + length > data.length) {
            LogUtil.logError(TAG, "copyDataToBuf: invalid param");
            return -1;
        }
        byte[] buf = buffer.getData();
        if (buf == null) {
            LogUtil.logError(TAG, "copyDataToBuf: buf is null");
            return -1;
        }
        int bufLen = buffer.getLength();
        int bufSize = buffer.getCapacity();
        if (bufLen + length > bufSize) {
            LogUtil.logError(TAG,
                    "copyDataToBuf: buf overflow, used=" + bufLen + " length=" + length + " size="
                            + bufSize);
            return -1;
        }
        System.arraycopy(data, offset, buf, bufLen, length);
        buffer.setLength(bufLen + length);
        return 0;
    }

    public final int copyPktHeadToBuf(byte[] data) {
        // Tops the buffer up to a full 16-byte header and returns how many bytes it took from
        // data. For example, with 10 bytes buffered, a 4-byte array gives 4 and a 20-byte array
        // gives 6.
        int length = 16 - buffer.getLength();
        if (length < 0) {
            return 0;
        }
        if (length > data.length) {
            length = data.length;
        }
        int ret = copyDataToBuf(data, 0, length);
        if (ret < 0) {
            LogUtil.logError(TAG, "copyPktHeadToBuf: failed ret=" + ret);
            return ret;
        }
        return length;
    }

    public final int noPrioritySend(byte[] data, int offset, int length) {
        NearbyInterface proxyServerManager = NearbyInterface.getInstance();
        if (proxyServerManager == null) {
            LogUtil.logError(TAG, "noPrioritySend: get serverManager failed");
            return -1;
        }
        sendLock.lock();
        try {
            StubMessage msg = new StubMessage();
            msg.setData(data);
            int sentSize = 0;
            while (length > 0) {
                int ret = 0;
                // Chunks are at most 16336 bytes, so a 20000-byte send goes out as 16336 bytes and
                // then 3664.
                int sendLen = 16336;
                if (length <= sendLen) {
                    sendLen = length;
                }
                msg.setOffset(offset);
                msg.setLength(sendLen);
                // The same message object is reused, with its offset and length moved forward on
                // each round.
                ret = proxyServerManager.sendProxyMessage(channelHandle, msg, 2);
                if (0 != ret) {
                    LogUtil.logError(TAG, "noPrioritySend: sendProxyMessage failed, ret=" + ret);
                    // On a failure, the caller gets the error code if nothing was sent yet, and
                    // otherwise the number of bytes sent before it.
                    if (sentSize == 0) {
                        return ret;
                    }
                    return sentSize;
                }
                sentSize = sentSize + sendLen;
                length -= sendLen;
                offset = offset + sendLen;
            }
            return sentSize;
        } finally {
            sendLock.unlock();
        }
    }

    /**
     * Continues a packet whose start is already in buffer. It returns how many bytes of data it
     * used, or a negative value on failure. processNoPriorityPackets treats a return equal to
     * data.length as all input used.
     */
    public final int processBufferedData(SessionImpl proxySession, byte[] data) {
        int totalNum = 0;
        if (buffer.getLength() < 16) {
            int num = copyPktHeadToBuf(data);
            if (num < 0) {
                return num;
            }
            totalNum += num;
            // The header is still incomplete: either every byte of data went into the buffer or it
            // still holds under 16 bytes, so the method waits for more input.
            if (totalNum == data.length || buffer.getLength() < 16) {
                return totalNum;
            }
        }
        PacketHeader packetHeader = PacketHeader
                .parseHead(buffer.getData(), 0, buffer.getLength());
        if (null == packetHeader) {
            return -1;
        }
        if (!isValidDataLength(packetHeader)) {
            LogUtil.logError(TAG, "processBufferedData: invalid data length");
            return -1;
        }
        // This is the full packet size including the header, compared with what is buffered plus
        // what data still holds.
        int packetLen = 16 + packetHeader.getDataLength();
        // data cannot finish the packet, so the rest of it is appended to a buffer grown to
        // packetLen. For example, a header giving 1000 data bytes followed by 400 new bytes leaves
        // 416 of the 1016 buffered.
        if (buffer.getLength() + data.length - totalNum < packetLen) {
            int ret = allocateBuf(packetLen);
            if (ret != 0) {
                return ret;
            }
            ret = copyDataToBuf(data, totalNum, data.length - totalNum);
            if (ret != 0) {
                return ret;
            }
            return data.length;
        }
        // Part of the payload is already buffered, so only the missing bytes are copied. For
        // example, 416 buffered of 1016 copies 600. The packet is then processed from the buffer
        // at offset 16.
        if (buffer.getLength() > 16) {
            int ret = allocateBuf(packetLen);
            if (ret != 0) {
                return ret;
            }
            int dataLength = packetLen - buffer.getLength();
            ret = copyDataToBuf(data, totalNum, dataLength);
            if (ret != 0) {
                return ret;
            }
            ret = processData(proxySession, buffer.getData(), 16,
                    packetHeader);
            if (ret < 0) {
                return -1;
            }
            totalNum += dataLength;
        } else {
            // Only the header is buffered, so the payload is read straight from data, starting
            // after the bytes used to finish the header.
            int ret = processData(proxySession, data, totalNum, packetHeader);
            if (ret < 0) {
                return -1;
            }
            totalNum += packetHeader.getDataLength();
        }
        // A length of 0 tells the next call that no partial packet is pending.
        buffer.setLength(0);
        return totalNum;
    }

    private static boolean isValidDataLength(PacketHeader packetHeader) {
        int dataLength = packetHeader.getDataLength();
        return dataLength >= 0 && dataLength <= MAX_PACKET_DATA_LEN;
    }

    /**
     * Parses a stream of back-to-back packets, each made of a 16-byte header and its payload. It
     * first finishes any buffered packet, then processes every whole packet found in data, then
     * buffers what is left for the next call.
     */
    public final int processNoPriorityPackets(SessionImpl proxySession, byte[] data) {
        int offset = 0;
        int length = 16;
        if (null != buffer && buffer.getLength() > 0) {
            offset = processBufferedData(proxySession, data);
            if (offset < 0) {
                return -1;
            }
            if (offset == data.length) {
                return 0;
            }
        }
        // The loop stops once 16 bytes or fewer remain, so a tail of exactly 16 bytes is buffered
        // rather than parsed here.
        while (offset + 16 < data.length) {
            PacketHeader packetHeader = PacketHeader
                    .parseHead(data, offset, data.length - offset);
            if (null == packetHeader) {
                LogUtil.logError(TAG, "processNoPriorityPackets parseHead failed");
                return -1;
            }
            if (!isValidDataLength(packetHeader)) {
                LogUtil.logError(TAG, "processNoPriorityPackets invalid data length");
                return -1;
            }
            length = 16 + packetHeader.getDataLength();
            // A packet that runs past the end of data is left for buffering. length keeps its full
            // size, so the buffer is made large enough to hold it.
            if (offset + length > data.length) {
                break;
            }
            if (processData(proxySession, data, offset + 16, packetHeader)
                    < 0) {
                return -1;
            }
            offset += packetHeader.getDataLength();
            offset += 16;
        }
        // length is the size of the cut-off packet. If no header was parsed it is 16, and if the
        // tail was too short to parse it is the size of the last processed packet.
        if (offset != data.length) {
            if (allocateBuf(length) < 0) {
                return -1;
            }
            return copyDataToBuf(data, offset, data.length - offset);
        }
        return 0;
    }

    /**
     * Handles one prioritised unit: a 16-byte little-endian slice header (index, slice count,
     * slice index) followed by the slice bytes. A single-slice unit is processed at once, with its
     * PacketHeader at offset 16 and its payload at 32. Longer messages go to the assembler for
     * that index.
     */
    public final int processPriorityPackets(SessionImpl proxySession, byte[] data) {
        // At least one byte must follow the slice header.
        if (data.length <= 16) {
            LogUtil.logError(TAG, "processPackets: invalid data length " + data.length);
            return -1;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, 16);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int index = byteBuffer.getInt();
        if (index < 0 || index >= 6) {
            LogUtil.logError(TAG, "processPackets: invalid index " + index);
            return -1;
        }
        int sliceCount = byteBuffer.getInt();
        if (sliceCount <= 0) {
            LogUtil.logError(TAG, "processPackets: invalid slice number " + sliceCount);
            return -1;
        }
        int sliceIndex = byteBuffer.getInt();
        if (sliceIndex < 0 || sliceIndex >= sliceCount) {
            LogUtil.logError(TAG,
                    "processPackets: invalid slice sequence " + sliceIndex + ", slice number " + sliceCount);
            return -1;
        }
        if (sliceCount == 1) {
            PacketHeader packetHeader = PacketHeader
                    .parseHead(data, 16,
                            data.length - 16);
            if (null == packetHeader) {
                LogUtil.logError(TAG, "processPackets: parseHead failed");
                return -1;
            } else if (processData(proxySession, data,
                    32,
                    packetHeader) < 0) {
                LogUtil.logError(TAG, "processPackets: processData failed");
                return -1;
            }
        } else {
            if (SliceAssembler.dispatchSlice(sliceAssemblers[index], proxySession, data, sliceCount, sliceIndex)
                    < 0) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Checks that offset and length lie within data. A channel without priority then sends plain
     * chunks. Otherwise each chunk is sent as a sliced unit while holding the lock for the flags'
     * priority index, so slices of two messages of the same priority do not interleave for the
     * receiver's assembler.
     */
    @Override
    public int sendBytes(byte[] data, int offset, int length, int flags) {
        if (data == null || data.length == 0 || offset < 0 || offset > data.length || length <= 0
                || offset + length > data.length) {
            LogUtil.logError(TAG, "send: invalid param");
            return -1;
        }
        if (!isActive()) {
            LogUtil.logError(TAG, "send: already disabled");
            return -1;
        }
        if (!hasPriority()) {
            return noPrioritySend(data, offset, length);
        }
        NearbyInterface proxyServerManager = NearbyInterface.getInstance();
        if (proxyServerManager == null) {
            LogUtil.logError(TAG, "send: get serverManager failed");
            return -1;
        }
        int index = priorityToIndex(flags);
        ReentrantLock priorityLock = priorityLocks[index];
        priorityLock.lock();
        try {
            int ret = 0;
            int totalLen = 0;
            // This is ceiling division. For example, 40000 bytes gives (40000 + 16335) / 16336 = 3
            // slices of 16336, 16336 and 7328 bytes.
            int sliceNum = (length + 16336 - 1) / 16336;
            for (int sliceIndex = 0; sliceIndex < sliceNum; sliceIndex++) {
                int sendLen = 16336;
                if (sliceIndex == sliceNum - 1) {
                    sendLen = length - sliceIndex * 16336;
                }
                // Each slice is copied behind a 16-byte little-endian header in the layout
                // processPriorityPackets reads. The fourth int is written as 0 and is not read
                // there.
                ByteBuffer extBuf = ByteBuffer.allocate(16 + sendLen);
                extBuf.order(ByteOrder.LITTLE_ENDIAN);
                extBuf.putInt(index);
                extBuf.putInt(sliceNum);
                extBuf.putInt(sliceIndex);
                extBuf.putInt(0);
                ByteUtils.copyArray(data, offset, extBuf.array(), 16, sendLen);
                StubMessage msg = new StubMessage();
                msg.setData(extBuf.array());
                msg.setLength(16 + sendLen);
                ret = proxyServerManager.sendProxyMessage(channelHandle, msg, flags);
                // A failed slice ends the send with that error code, and the count of slices
                // already sent is not returned.
                if (ret != 0) {
                    LogUtil.logError(TAG, "send: sendProxyMessage failed, ret=" + ret);
                    return ret;
                }
                totalLen = totalLen + sendLen;
                offset = offset + sendLen;
            }
            return totalLen;
        } finally {
            priorityLock.unlock();
        }
    }

    @Override
    public int enable() {
        if (!isEnabled()) {
            return -1;
        }
        // Needs an open channel. A second enable in a row returns -1.
        if (active.getAndSet(true)) {
            return -1;
        }
        return 0;
    }

    @Override
    public int close(boolean isLocal) {
        // Only the first close goes on; later calls return -1.
        if (!opened.getAndSet(false)) {
            LogUtil.logError(TAG, "already closed " + toString());
            return -1;
        }
        active.set(false);
        // The native proxy channel is closed only for a local close. A missing NearbyInterface is
        // logged, and the remaining cleanup still runs.
        if (isLocal) {
            NearbyInterface proxyServerManager = NearbyInterface.getInstance();
            if (proxyServerManager != null) {
                proxyServerManager.closeProxyChannel(channelHandle);
            } else {
                LogUtil.logError(TAG, "close: get serverManager failed");
            }
        }
        // A channel marked for super terminal keeps its handle after closing.
        if (!isForSuperTerminal()) {
            channelHandle = -1;
        }
        clearPendingPackets();
        clearSessionKey();
        return 0;
    }

    @Override
    public int disable() {
        if (!isEnabled()) {
            return -1;
        }
        if (!active.getAndSet(false)) {
            return -1;
        }
        return 0;
    }

    /**
     * Reads in writeToParcel's order: the handle, side, session key, channel property,
     * super-terminal flag and channel id. The rebuilt channel counts as opened.
     */
    public void readFromParcel(Parcel source) {
        if (source == null) {
            return;
        }
        channelHandle = source.readLong();
        boolean serverSide = source.readInt() != 0;
        byte[] sessionKey = source.createByteArray();
        String chProp = source.readString();
        boolean forSuperTerminal = source.readInt() != 0;
        int channelId = source.readInt();
        setServerSide(serverSide);
        setSessionKey(sessionKey);
        setChannelProp(chProp);
        opened.set(true);
        setForSuperTerminal(forSuperTerminal);
        setChannelId(channelId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        dest.writeLong(channelHandle);
        dest.writeInt(isServerSide() ? 1 : 0);
        dest.writeByteArray(getSessionKey());
        dest.writeString(getChannelProp());
        dest.writeInt(isForSuperTerminal() ? 1 : 0);
        dest.writeInt(getChannelId());
    }

    public static final Creator<StubChannel> CREATOR = new Creator<StubChannel>() {
        @Override
        public StubChannel createFromParcel(Parcel parcel) {
            StubChannel channel = new StubChannel();
            channel.readFromParcel(parcel);
            return channel;
        }

        @Override
        public StubChannel[] newArray(int size) {
            return new StubChannel[size];
        }
    };

    @Override
    public int getChannelType() {
        return 2;
    }

    @Override
    public int onDataAvailable(SessionImpl sessionImpl, byte[] data) {
        int ret = 0;
        // Unprioritised errors are returned to the caller. Prioritised ones are only logged, and 0
        // is returned.
        if (!hasPriority()) {
            return processNoPriorityPackets(sessionImpl, data);
        } else {
            ret = processPriorityPackets(sessionImpl, data);
            if (0 != ret) {
                LogUtil.warn(TAG, "processPackets failed, result=" + ret);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String remoteVersion = wrapString(getPeerDeviceId());
        sb.append("[StubChannel]").append("id=").append(getChannelHandle()).append(" serverSide=")
                .append(isServerSide()).append(" myBusName=").append(getMyBusName())
                .append(" busVersion=").append(getBusVersion()).append(" groupId=")
                .append(getGroupId()).append(" routeType=").append(getRouteType())
                .append(" peerDeviceId=").append(remoteVersion);
        return sb.toString();
    }

    /**
     * Logs the request and forwards it to NearbyInterface with this channel's handle, returning
     * that result. It returns -1 when no instance is available.
     */
    @Override
    public int setLeaseTime(int leaseTimeMin) {
        LogUtil.info(TAG, "channelId = " + getChannelHandle() + " set lease time "
                + leaseTimeMin + " minitues");
        NearbyInterface proxyServerManager = NearbyInterface.getInstance();
        if (proxyServerManager == null) {
            LogUtil.logError(TAG, "setLeaseTime: get serverManager failed");
            return -1;
        }
        return proxyServerManager.setProxyChannelLeaseTime(getChannelHandle(), leaseTimeMin);
    }
}
