/*
 * Moves a session's bytes between this process and the NearbyInterface server manager, and turns
 * incoming bytes back into whole packets for the inherited processData. A channel is normally
 * rebuilt from a Parcel. readFromParcel reads the fixed fields, then unpackChannelProp parses the
 * JSON property string that fills the peer details, channelType, hasPriority and the shared-memory
 * size, and marks the channel opened. On a type-2 channel the four-argument sendBytes cuts data
 * into pieces of at most 16336 bytes, adding a 16-byte little-endian slice head when hasPriority
 * is set. Incoming data goes to processPackets, which feeds one SliceAssembler per priority level,
 * or to processNoPriorityPackets, which splits a byte stream into header-framed packets and keeps
 * any partial tail in packetBuffer.
 */
package com.hihonor.hwddmp.servicebus;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.SharedMemory;
import android.text.TextUtils;
import android.util.Base64;

import app.channel.BaseChannel;
import app.channel.ByteUtils;
import app.channel.DataBuffer;
import app.channel.PacketHeader;
import app.channel.SharedMemoryHelper;

import app.log.LogUtil;
import app.log.ThreadUtils;

import app.nearby.NearbyInterface;
import app.nearby.SessionImpl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable, so the channel's handle, session key, properties and shared-memory descriptor can
 * travel in a Parcel; CREATOR and readFromParcel rebuild it on the other side.
 */
public class NstackxStubChannel extends BaseChannel implements Parcelable {

    // channel mode
    public int mode;

    /**
     * Slice assembler
     */
    public class SliceAssembler {
        /**
         * Number of slices the message in progress was announced with. It is zero after clear, so
         * a stray middle or last slice carrying a real count never matches it.
         */
        public int sliceCount;

        /**
         * Slices accepted so far; because slices must arrive strictly in order, this is also the
         * index the next slice must carry.
         */
        public int receivedCount;

        /**
         * Sum of the payload bytes of the accepted slices, with each slice's 16-byte head
         * excluded.
         */
        public int totalLength;

        /**
         * Raw slices in arrival order with their heads still attached; the head is stripped only
         * when lastSliceProcess copies them out.
         */
        public List<byte[]> slices;

        public SliceAssembler() {
            sliceCount = 0;
            receivedCount = 0;
            totalLength = 0;
            slices = new ArrayList<>();
        }

        /**
         * Resets all state so the next message starts from slice 0. It runs on every restart, on
         * every mismatch and after each completed message.
         */
        public final void clear() {
            slices.clear();
            sliceCount = 0;
            receivedCount = 0;
            totalLength = 0;
        }

        /**
         * Starts a new message. A half-built message at the same priority level is thrown away and
         * only logged; the count is then taken from this slice, and this slice counts as received.
         */
        public final int firstSliceProcess(byte[] data, int sliceCount, int sliceIndex) {
            if (receivedCount > 0) {
                LogUtil.logError(TAG, "firstSliceProcess: uncomplete slices dropped");
            }

            clear();
            this.sliceCount = sliceCount;
            receivedCount = 1;
            // Payload only; for example, a 16352-byte first slice adds 16336.
            totalLength = data.length - SLICE_HEAD_LENGTH;
            slices.add(data);
            return 0;
        }

        /**
         * Accepts a middle slice only when it belongs to the message in progress and comes exactly
         * next. A gap, repeat or reordering discards the whole message and returns -1, and later
         * slices of that message also fail until a new slice 0 arrives.
         */
        public final int normalSliceProcess(byte[] data, int sliceCount, int sliceIndex) {
            // sequence check
            if (sliceCount != this.sliceCount || sliceIndex != receivedCount) {
                LogUtil.logError(TAG, "normalSliceProcess: unmatched normal slice received");
                clear();
                return -1;
            }

            receivedCount++;
            totalLength += (data.length - SLICE_HEAD_LENGTH);
            slices.add(data);
            return 0;
        }

        /**
         * Accepts the final slice, joins all payloads into one buffer that starts with a packet
         * header, and passes the packet body to processData. Example: slices of 16352, 16352 and
         * 7344 bytes give totalLen 16336 + 16336 + 7328 = 40000.
         */
        public final int lastSliceProcess(SessionImpl session, byte[] data, int sliceCount, int sliceIndex) {
            // sequence check
            if (sliceCount != this.sliceCount || sliceIndex != receivedCount) {
                LogUtil.logError(TAG, "lastSliceProcess: unmatched last slice received");
                clear();
                return -1;
            }

            // integrate data
            int totalLen = totalLength + (data.length - SLICE_HEAD_LENGTH);
            slices.add(data);
            byte[] buf = new byte[totalLen];
            int pos = 0;
            for (byte[] sb : slices) {
                // Guards the copy, so a slice list whose payloads add up to more than totalLen
                // cannot write past the end of buf.
                if (pos + sb.length - SLICE_HEAD_LENGTH > totalLen) {
                    LogUtil.logError(TAG, "lastSliceProcess: data length error");
                    clear();
                    return -1;
                }

                ByteUtils.copyArray(sb, SLICE_HEAD_LENGTH, buf,
                        pos, sb.length - SLICE_HEAD_LENGTH);
                pos += sb.length - SLICE_HEAD_LENGTH;
            }
            // State is reset before parsing, so a bad header or a processData failure still leaves
            // the assembler ready for a new message.
            clear();

            // packet header parsing
            PacketHeader pktHead = PacketHeader.parseHead(buf, 0, buf.length);
            if (pktHead == null) {
                LogUtil.logError(TAG, "lastSliceProcess: parseHead failed");
                return -1;
            }

            // process data
            int result = processData(session, buf, 16, pktHead);
            if (result < 0) {
                LogUtil.logError(TAG, "lastSliceProcess: processData failed");
                return -1;
            }
            return 0;
        }

        /**
         * Picks the handler from the slice's position: index 0 always starts a message, index
         * count-1 finishes one, and anything else is a middle slice. processPackets handles
         * single-slice packets itself, so a count of 1 does not reach here from it.
         */
        public final int dispatchSlice(SessionImpl session, byte[] data, int sliceCount, int sliceIndex) {
            int result;
            if (sliceIndex == 0) {
                result = firstSliceProcess(data, sliceCount, sliceIndex);
            } else if (sliceCount == sliceIndex + 1) {
                result = lastSliceProcess(session, data, sliceCount, sliceIndex);
            } else {
                result = normalSliceProcess(data, sliceCount, sliceIndex);
            }
            return result;
        }

        /**
         * Entry point used by processPackets; it only forwards to the given assembler's
         * dispatchSlice.
         */
        public static int processSlice(SliceAssembler assembler, SessionImpl session, byte[] data,
                                        int sliceCount, int sliceIndex) {
            return assembler.dispatchSlice(session, data, sliceCount, sliceIndex);
        }
    }

    private static final String TAG = "NstackxStubChannel";

    /**
     * Rebuilds a channel on the receiving side, starting from the default constructor values and
     * then applying whatever readFromParcel restores.
     */
    public static final Creator<NstackxStubChannel> CREATOR =
            new Creator<NstackxStubChannel>() {
                @Override
                public NstackxStubChannel createFromParcel(Parcel in) {
                    NstackxStubChannel channelInst = new NstackxStubChannel();
                    channelInst.readFromParcel(in);
                    return channelInst;
                }

                @Override
                public NstackxStubChannel[] newArray(int size) {
                    return new NstackxStubChannel[size];
                }
            };

    public Context context2;

    /**
     * Handle the server manager knows this channel by; every send, lease and close call passes it.
     * It is -1 until read from a parcel.
     */
    public long channelHandle;

    public int sessionId;

    /**
     * Decoded from the TOKEN property. It is attached to messages only on the non-sliced sendBytes
     * paths, not by sendWithSlices or noPrioritySend.
     */
    public byte[] token = null;

    /**
     * JSON property string; unpackChannelProp fills most peer and local fields from it.
     */
    public String channelProp2;

    public long peerChannelId;

    public String peerDeviceId2;

    public String peerPkgName2;

    public String peerBusName2;

    public int peerUid2;

    public int peerPid2;

    public String peerCert2;

    public String myBusName2;

    public int busVersion2;

    public String groupId2;

    public int routeType2;

    /**
     * Travels through the parcel as an int, where any non-zero value reads back as true.
     */
    public boolean serverSide;

    public String myIp;

    public int myTcpPort;

    public int myUdpPort;

    public String peerIp2;

    public int peerTcpPort;

    public int peerUdpPort;

    public int networkType;

    /**
     * SHMSIZE property; when it is positive, readFromParcel expects a file descriptor after the
     * fixed fields.
     */
    public long shmSize;

    /**
     * Shared-memory descriptor; writeToParcel writes a duplicate of it only when it is above 0.
     */
    public int fd;

    /**
     * Closed and cleared under closeLock by close.
     */
    public SharedMemory sharedMemory = null;

    /**
     * A value of 2 selects sliced sending in the four-argument sendBytes; it defaults to 4 when
     * the property is absent.
     */
    public int channelType;

    public boolean isReconnect;

    /**
     * Returned by getChannelId, so the id written to the parcel is this value and reads back into
     * it.
     */
    public int status;

    public boolean isForst;

    /**
     * Set by a successful unpackChannelProp and cleared by the first close. isEnabled reports it,
     * and enable, disable and close all require it to be set.
     */
    public AtomicBoolean opened;

    /**
     * Turned on by enable and off by disable or close; sendWithSlices refuses to send while it is
     * off.
     */
    public AtomicBoolean sendEnabled;

    public AtomicBoolean pendingFlag;

    public AtomicBoolean finishedFlag;

    public ConditionVariable pendingCondition;

    public ConditionVariable finishedCondition;

    /**
     * buffer for incomplete packets received without priority
     */
    public DataBuffer packetBuffer;

    /**
     * Serialises the release of sharedMemory in close.
     */
    public final Object closeLock = new Object();

    /**
     * Sets the "not yet known" values (-1 or null) that parcel and property data later replace,
     * and builds one SliceAssembler and one lock per priority level. sliceLocks can be indexed
     * here because its array is created by a field initializer, and those run before the
     * constructor body.
     */
    public NstackxStubChannel() {
        sessionId = -1;
        channelHandle = -1;
        channelProp2 = null;
        peerChannelId = -1;
        peerDeviceId2 = null;
        peerPkgName2 = null;
        peerBusName2 = null;
        peerUid2 = -1;
        peerPid2 = -1;
        myBusName2 = null;
        groupId2 = null;
        sessionKey = null;
        serverSide = false;
        myIp = null;
        myTcpPort = -1;
        myUdpPort = -1;
        peerIp2 = null;
        peerTcpPort = -1;
        peerUdpPort = -1;
        isReconnect = false;
        pendingFlag = new AtomicBoolean(false);
        finishedFlag = new AtomicBoolean(false);
        pendingCondition = new ConditionVariable(false);
        finishedCondition = new ConditionVariable(false);
        opened = new AtomicBoolean(false);
        sendEnabled = new AtomicBoolean(false);
        // In mode 1 the sendBytes paths call the server manager; mode 0 is logged as unsupported,
        // and both cases besides mode 1 return -1.
        mode = 1;
        isForst = true;
        status = -1;
        networkType = -1;
        fd = -1;
        shmSize = 0;
        sliceAssemblers = new SliceAssembler[SLICE_COUNT];
        for (int i = 0; i < SLICE_COUNT; i++) {
            sliceLocks[i] = new ReentrantLock();
            sliceAssemblers[i] = new SliceAssembler();
        }
    }

    /**
     * Allocate buf
     *
     * @param size size
     * @return result
     */
    public final int allocateBuf(int size) {
        // Created lazily at the first size requested, so the first partial packet decides the
        // starting capacity.
        if (packetBuffer == null) {
            packetBuffer = new DataBuffer(size);
        }

        // There is already enough room, so nothing happens and the buffered bytes stay as they
        // are.
        if (packetBuffer.getCapacity() >= size) {
            return 0;
        }

        // Otherwise the buffer is asked to grow through consume(0, size); a negative result is
        // logged as a failed resize and returned to the caller.
        int ret = packetBuffer.consume(0, size);
        if (ret < 0) {
            LogUtil.logError(TAG, "allocateBuf: resize failed ret=" + ret);
        }

        return ret;
    }

    /**
     * Tops packetBuffer up to a full 16-byte packet header from the front of data. It returns the
     * number of bytes taken, 0 if the buffer already holds a full header, or a negative code.
     * Example: with 10 bytes buffered and 4 bytes of data, it copies all 4 and the header is still
     * incomplete.
     */
    public final int copyPktHeadToBuf(byte[] data) {
        int length = 16 - packetBuffer.getLength();
        if (length < 0) {
            return 0;
        }
        // data shorter than the packet head
        if (length > data.length) {
            length = data.length;
        }

        // copy to buf
        int ret = copyDataToBuf(data, 0, length);
        if (ret < 0) {
            LogUtil.logError(TAG, "copyPktHeadToBuf: failed ret=" + ret);
            return ret;
        }
        return length;
    }

    /**
     * Appends data[start, start+length) after the bytes already in packetBuffer and advances its
     * length. It returns 0, or -1 for a bad range, a missing array or too little capacity. It
     * never grows the buffer, so callers that may need more room run allocateBuf first.
     */
    public final int copyDataToBuf(byte[] data, int start, int length) {
        // The start + length < 0 test catches an int overflow of the sum.
        if (data == null || start < 0 || length < 0 || length > data.length
                || start + length < 0 || start + length > data.length) {
            LogUtil.logError(TAG, "copyDataToBuf: invalid param");
            return -1;
        }

        byte[] buf = packetBuffer.getData();
        if (buf == null) {
            LogUtil.logError(TAG, "copyDataToBuf: buf is null");
            return -1;
        }
        int used = packetBuffer.getLength();
        int size = packetBuffer.getCapacity();
        if (used + length > size) {
            LogUtil.logError(TAG, "copyDataToBuf: buf overflow, used=" + used
                    + " length=" + length + " size=" + size);
            return -1;
        }

        // copy data to buf
        System.arraycopy(data, start, buf, used, length);
        packetBuffer.setLength(used + length);
        return 0;
    }

    /**
     * Completes the packet partly held in packetBuffer using bytes from the front of data, and
     * returns how many bytes of data it consumed or a negative code. The header is completed
     * first. If the buffered bytes plus the rest of data are still short of the full packet, all
     * of data is appended and consumed; otherwise the packet is delivered and the buffer emptied.
     */
    public final int processBufferedData(SessionImpl session, byte[] data) {
        int processed = 0;
        int ret;
        int length;
        int packetLen;

        // packetBuffer length shorter than the packet head
        if (packetBuffer.getLength() < 16) {
            ret = copyPktHeadToBuf(data);
            if (ret < 0 || ret == data.length
                    || packetBuffer.getLength() < 16) {
                return ret;
            }
            processed = ret;
        }

        PacketHeader pktHead = PacketHeader.parseHead(packetBuffer.getData(), 0, packetBuffer.getLength());
        if (pktHead == null) {
            return -1;
        }

        int dataLength = pktHead.getDataLength();
        if (dataLength < 0 || dataLength > MAX_PACKET_DATA_LEN) {
            LogUtil.logError(TAG, "processBufferedData: invalid data length " + dataLength);
            return -1;
        }
        // Full packet size including the header; for example, dataLength 80 gives 96.
        packetLen = dataLength + 16;
        // Even all of data is not enough yet, so room is made for the whole packet, everything is
        // appended, and all of data is reported as consumed so the caller stops.
        if (packetBuffer.getLength() + data.length - processed < packetLen) {
            ret = allocateBuf(packetLen);
            if (ret != 0) {
                return ret;
            }
            length = data.length - processed;
            ret = copyDataToBuf(data, processed, length);
            if (ret != 0) {
                return ret;
            }
            processed += length;
            return processed;
        }

        // The buffer already holds payload bytes, so the rest of the packet is appended and the
        // body is read from the buffer just past its header. Example: with 54 bytes buffered and
        // packetLen 96, 42 bytes are taken from data.
        if (packetBuffer.getLength() > 16) {
            ret = allocateBuf(packetLen);
            if (ret != 0) {
                return ret;
            }
            // use data inside packetBuffer
            length = packetLen - packetBuffer.getLength();
            ret = copyDataToBuf(data, processed, length);
            if (ret != 0) {
                return ret;
            }
            ret = processData(session, packetBuffer.getData(), 16, pktHead);
            if (ret < 0) {
                return -1;
            }
            processed += length;
        } else {
            // The buffer holds exactly the header, so the body is read in place from data at the
            // current position, and processed advances by dataLength.
            ret = processData(session, data, processed, pktHead);
            if (ret < 0) {
                return -1;
            }
            processed += (packetLen - 16);
        }

        // clear packetBuffer
        packetBuffer.setLength(0);
        return processed;
    }

    /**
     * Processes received packets when no priority is enabled, buffering an incomplete tail.
     *
     * @param session session
     * @param data data
     * @return result
     */
    public final int processNoPriorityPackets(SessionImpl session, byte[] data) {
        int pos = 0;
        int ret;
        int packetLen = 16;

        // process data from buf
        if (packetBuffer != null
                && packetBuffer.getLength() > 0) {
            // Finishes any packet left over from the previous call before scanning; ret is how
            // many leading bytes of data that took.
            ret = processBufferedData(session, data);
            if (ret < 0) {
                return -1;
            }
            pos += ret;
            // All of data went into the buffered packet, whether or not that packet is now
            // complete.
            if (pos == data.length) {
                return 0;
            }
        }

        // pos points behind the packet head
        pos += 16;
        int length;
        // Each pass treats pos - 16 as the start of a packet header and pos as the start of its
        // body. A tail of 16 bytes or fewer never enters the loop, because pos is then at or past
        // the end.
        while (pos < data.length) {
            // packet header parsing
            length = data.length - pos + 16;
            PacketHeader pktHead = PacketHeader.parseHead(data, pos - 16, length);
            if (pktHead == null) {
                LogUtil.logError(TAG, "processNoPriorityPackets parseHead failed");
                return -1;
            }

            // packet check
            int dataLength = pktHead.getDataLength();
            if (dataLength < 0 || dataLength > MAX_PACKET_DATA_LEN) {
                LogUtil.logError(TAG, "processNoPriorityPackets invalid data length " + dataLength);
                return -1;
            }
            // Example: 100 bytes hold a 46-byte packet (dataLength 30) followed by the start of a
            // 96-byte one. The first body is processed at 16, pos becomes 62, and the second
            // packet has only 54 of its 96 bytes, so the loop breaks.
            packetLen = dataLength + 16;
            // The body is not fully present, so scanning stops and the packet is buffered from its
            // header onward.
            if (packetLen > data.length - (pos - 16)) {
                break;
            }

            // process data
            ret = processData(session, data, pos, pktHead);
            if (ret < 0) {
                return -1;
            }

            // next packet
            pos += packetLen;
        }

        // pos - 16 is where the unprocessed bytes begin; if it equals the length, nothing is left
        // over.
        if (pos - 16 == data.length) {
            return 0;
        }

        // copy to buf
        ret = allocateBuf(packetLen);
        if (ret < 0) {
            return -1;
        }
        // Keeps the unfinished tail, header included, for the next call. allocateBuf was sized
        // with the last packetLen: the whole unfinished packet when the loop broke, or at least 16
        // when only a header fragment remains. In the example, 54 bytes from offset 46 are kept in
        // a 96-byte buffer.
        ret = copyDataToBuf(data, pos - 16, data.length - pos + 16);
        if (ret != 0) {
            return ret;
        }
        return 0;
    }

    @Override
    public boolean isServerSide() {
        return serverSide;
    }

    @Override
    public long getChannelHandle() {
        return channelHandle;
    }

    @Override
    public int getRouteType() {
        return routeType2;
    }

    @Override
    public int getChannelId() {
        // The id reported is the status field, which writeToParcel sends and readFromParcel
        // restores.
        return status;
    }

    @Override
    public int getChannelType() {
        return channelType;
    }

    @Override
    public int getBusVersion() {
        return busVersion2;
    }

    @Override
    public boolean isEnabled() {
        return opened.get();
    }

    /**
     * Disables sending.
     *
     * @return 0 if sending was enabled, else -1
     */
    @Override
    public int disable() {
        if (!isEnabled()) {
            return -1;
        }

        // Only an opened channel can be disabled. Disabling twice returns -1 the second time,
        // because getAndSet reports the previous value.
        if (!sendEnabled.getAndSet(false)) {
            return -1;
        }

        return 0;
    }

    @Override
    public String getPeerBusName() {
        return peerBusName2;
    }

    @Override
    public String getPeerDeviceId() {
        return peerDeviceId2;
    }

    @Override
    public String getRootDir() {
        return null;
    }

    @Override
    public String getGroupId() {
        return groupId2;
    }

    @Override
    public int setLeaseTime(int minutes) {
        LogUtil.info(TAG, "channelId = " + getChannelHandle() + " sessionId = "
                + getSessionId() + " set lease time " + minutes + " minitues");
        // The lease is held by the server manager, so the call is passed on with this channel's
        // handle and the manager's result is returned.
        NearbyInterface serverManager = NearbyInterface.getInstance();
        if (serverManager == null) {
            LogUtil.logError(TAG, "setLeaseTime: get serverManager failed");
            return -1;
        }
        return serverManager.setNstackxChannelLeaseTime(getChannelHandle(), minutes);
    }

    @Override
    public String getMyBusName() {
        return myBusName2;
    }

    @Override
    public void setContext(Context context) {
        context2 = context;
    }

    @Override
    public boolean isForSuperTerminal() {
        return isForst;
    }

    public long getPeerChannelId() {
        return peerChannelId;
    }

    @Override
    public boolean isReconnect() {
        return isReconnect;
    }

    /**
     * get current mode
     *
     * @return mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * @return sessionId
     */
    public int getSessionId() {
        return sessionId;
    }

    @Override
    public void clearSessionKey() {
        // Zero-fills the key bytes before dropping the reference, so the array no longer holds the
        // key even where something else still refers to it.
        if (sessionKey != null) {
            Arrays.fill(sessionKey, (byte) 0);
            sessionKey = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }

        // The write order must match readFromParcel exactly: handle, session id, server flag as an
        // int, session key, property string, status, then an optional descriptor.
        dest.writeLong(channelHandle);
        dest.writeInt(sessionId);
        dest.writeInt(serverSide ? 1 : 0);
        dest.writeByteArray(sessionKey);
        dest.writeString(channelProp2);
        dest.writeInt(getChannelId());

        // A descriptor is written only when fd is above 0, but readFromParcel decides whether to
        // read one from SHMSIZE in the property string, so both must agree for the parcel to line
        // up.
        if (fd > 0) {
            ParcelFileDescriptor pfd;
            try {
                // fromFd duplicates the descriptor, so closing pfd after writing leaves fd itself
                // open.
                pfd = ParcelFileDescriptor.fromFd(fd);
            } catch (IOException e) {
                LogUtil.logError(TAG, "dup pfd failed");
                return;
            }

            if (pfd == null) {
                LogUtil.logError(TAG, "adopt pfd is null");
                return;
            }
            pfd.writeToParcel(dest, flags);
            try {
                pfd.close();
            } catch (IOException e) {
                LogUtil.logError(TAG, "close pfd failed");
            }
        }
    }

    @Override
    public String toString() {
        // The peer device id passes through ThreadUtils.maskString before it goes into the text.
        return "[NstackxStubChannel]id=" + getChannelHandle()
                + " peerChannelId="
                + getPeerChannelId()
                + " serverSide=" + isServerSide()
                + " sessionId=" + getSessionId()
                + " myBusName=" + getMyBusName()
                + " busVersion=" + getBusVersion()
                + " groupId=" + getGroupId()
                + " routeType=" + getRouteType()
                + " peerDeviceId=" + ThreadUtils.maskString(getPeerDeviceId());
    }

    @Override
    public int enable() {
        if (!isEnabled()) {
            return -1;
        }

        // Mirror of disable: it requires an opened channel and returns -1 if sending was already
        // enabled.
        if (sendEnabled.getAndSet(true)) {
            return -1;
        }

        return 0;
    }

    @Override
    public int close(boolean isForceClose) {
        LogUtil.info(TAG, "closeNstackxStubChannel channelId=" + channelHandle);

        // Only the first close does the work; later calls find opened already false and return -1.
        if (!opened.getAndSet(false)) {
            LogUtil.info(TAG, "already closed");
            return -1;
        }

        // Cleared first, so new calls to sendWithSlices are rejected from here on.
        sendEnabled.set(false);

        // Only a forced close asks the server manager to close the channel by handle.
        if (isForceClose) {
            releaseServerChannel();
        }
        synchronized (closeLock) {
            SharedMemoryHelper.close(sharedMemory);
            sharedMemory = null;
        }
        clearSessionKey();

        return 0;
    }

    public final void releaseServerChannel() {
        NearbyInterface.getInstance().closeNstackxChannel(channelHandle);
    }

    @Override
    public int sendBytes(byte[] data) {
        LogUtil.info(TAG, "sendBytes: channelId=" + getChannelHandle() + " sessionId=" +
                getSessionId());
        // Channel type 2 uses the inherited sendBytes. Other types go through the mode switch
        // below, where only mode 1 sends, with fixed priority 2 and the token.
        if (channelType == 2) {
            return super.sendBytes(data);
        }
        int ret = -1;

        if (getMode() == 0) {
            LogUtil.info(TAG, "sendBytes: Unsupported Operation");
        } else if (getMode() == 1) {
            NearbyInterface serverManager = NearbyInterface.getInstance();
            StubMessage msg = new StubMessage();
            msg.setData(data);
            msg.setLength(data.length);
            msg.setPriority(2);
            msg.setToken(token);
            ret = serverManager.sendNstackxMessage(getChannelHandle(), msg);
        } else {
            LogUtil.debug(TAG, "sendBytes: channlId" + getChannelHandle() + " Mode=" + getMode());
        }
        LogUtil.debug(TAG, "sendBytes: data_len=" + data.length + " ret=" + ret);
        return ret;
    }

    /**
     * sendBytes
     *
     * @param buf buf
     * @param offset offset
     * @param buf_len buf_len
     * @param priority priority
     * @return result
     */
    @Override
    public int sendBytes(byte[] buf, int offset, int buf_len, int priority) {
        LogUtil.info(TAG, "send: channlId" + getChannelHandle() + " msg count=" + buf_len + ",type:" + channelType);
        // Type 2 goes through sendWithSlices, which sends straight from buf. Other types first
        // copy the range into a new array, then follow the same mode rules as sendBytes(byte[])
        // but with the caller's priority.
        if (channelType == 2) {
            return sendWithSlices(buf, offset, buf_len, priority);
        }
        int ret = -1;
        byte[] data = new byte[buf_len];
        ByteUtils.copyArray(buf, offset, data, 0, buf_len);
        if (getMode() == 0) {
            LogUtil.info(TAG, "send: Unsupported Operation");
        } else if (getMode() == 1) {
            NearbyInterface serverManager = NearbyInterface.getInstance();
            StubMessage msg = new StubMessage();
            msg.setData(data);
            msg.setLength(buf_len);
            msg.setPriority(priority);
            msg.setToken(token);
            ret = serverManager.sendNstackxMessage(getChannelHandle(), msg);
        } else {
            LogUtil.debug(TAG, "send: channlId" + getChannelHandle() + " Mode=" + getMode());
        }
        LogUtil.debug(TAG, "send: data_len=" + buf_len + " ret=" + ret);
        return ret;
    }

    /**
     * Restores the channel from a parcel.
     *
     * @param parcel parcel
     */
    public void readFromParcel(Parcel parcel) {
        if (parcel == null) {
            return;
        }

        // Read in the same order writeToParcel wrote them.
        channelHandle = parcel.readLong();
        sessionId = parcel.readInt();
        serverSide = parcel.readInt() != 0;
        sessionKey = parcel.createByteArray();
        channelProp2 = parcel.readString();
        status = parcel.readInt();
        // Parsing the property string fills the peer fields, sets shmSize (which decides whether a
        // descriptor follows) and, on success, marks the channel opened.
        unpackChannelProp();
        if (shmSize > 0) {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
            if (pfd != null) {
                try {
                    // The descriptor is duplicated and the parcel's copy closed, so the channel
                    // holds its own fd; on SDK levels from TIRAMISU up it is also wrapped as
                    // SharedMemory.
                    ParcelFileDescriptor result = pfd.dup();
                    pfd.close();
                    fd = result.getFd();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        sharedMemory = SharedMemory.fromFileDescriptor(result);
                    }
                } catch (IllegalStateException | IOException e) {
                    // A failure is only logged, and the channel keeps whatever values of fd and
                    // sharedMemory were already set.
                    LogUtil.logError(TAG, "read or dup pfd failed");
                }
            }
        }
    }

    @Override
    public SharedMemory getSharedMemory() {
        return sharedMemory;
    }

    @Override
    public int unpackChannelProp() {
        // A null or empty property string fails without touching any field or the opened flag.
        if (TextUtils.isEmpty(channelProp2)) {
            LogUtil.logError(TAG, "unpackChannelProp: invalid channelProp");
            return -1;
        }

        try {
            JSONObject jsonObj = new JSONObject(channelProp2);
            // Absent keys take the opt defaults (0, empty string), which replace the constructor's
            // -1 and null; for example, a missing PEER_UID leaves peerUid2 at 0.
            peerChannelId = jsonObj.optLong("PEER_CHANNEL_ID");

            peerDeviceId2 = jsonObj.optString("PEER_DEVICE_ID");

            peerPkgName2 = jsonObj.optString("PEER_PKG_NAME");

            peerBusName2 = jsonObj.optString("PEER_BUS_NAME");

            peerUid2 = jsonObj.optInt("PEER_UID");

            peerPid2 = jsonObj.optInt("PEER_PID");

            peerCert2 = jsonObj.optString("PEER_CERT", "");

            myBusName2 = jsonObj.optString("MY_BUS_NAME");

            groupId2 = jsonObj.optString("GROUP_ID");

            busVersion2 = jsonObj.optInt("BUS_VERSION");

            routeType2 = jsonObj.optInt("ROUTE_TYPE");

            myIp = jsonObj.optString("MY_IP");

            myTcpPort = jsonObj.optInt("MY_TCPPORT");

            myUdpPort = jsonObj.optInt("MY_UDPPORT");

            peerIp2 = jsonObj.optString("PEER_IP");

            peerTcpPort = jsonObj.optInt("PEER_TCPPORT");

            peerUdpPort = jsonObj.optInt("PEER_UDPPORT");

            networkType = jsonObj.optInt("NETWORK_TYPE");

            shmSize = jsonObj.optLong("SHMSIZE");

            String tokenStr = jsonObj.optString("TOKEN", "");
            // The token is replaced only when the property is non-empty, so a missing TOKEN keeps
            // any earlier value.
            if (!TextUtils.isEmpty(tokenStr)) {
                token = Base64.decode(tokenStr, Base64.DEFAULT);
            }

            // These four have explicit defaults: channel type 4, no priority, not a reconnect, and
            // isForst true.
            channelType = jsonObj.optInt("CHANNEL_TYPE", 4);
            hasPriority = jsonObj.optBoolean("HAS_PRIORITY", false);
            isReconnect = jsonObj.optBoolean("IS_RECONNECT", false);
            isForst = jsonObj.optBoolean("IS_FORST", true);
        } catch (JSONException e) {
            // Malformed JSON returns -1 before the opened flag is touched, so the flag keeps its
            // earlier value.
            LogUtil.logError(TAG, "unpackChannelProp:" + e.getMessage());
            return -1;
        }

        // Only a successful parse opens the channel, which enable, disable and close depend on.
        opened.set(true);
        return 0;
    }

    /**
     * number of send priority levels
     */
    private static final int SLICE_COUNT = 6;

    /**
     * slice head struct:
     * level: 0 ~ 5, 4bytes
     * count: 4bytes
     * index: 4bytes
     * reserve: 4bytes
     */
    private static final int SLICE_HEAD_LENGTH = 16;

    /**
     * slice assembler
     */
    public SliceAssembler[] sliceAssemblers;

    /**
     * send locks
     */
    public final ReentrantLock[] sliceLocks = new ReentrantLock[SLICE_COUNT];

    /**
     * length max to send a packet
     */
    private static final int SEND_PKT_LENGTH_MAX = 16336;

    /**
     * lock for sending without priority
     */
    public final ReentrantLock lock = new ReentrantLock();

    public final Map<String, Uri> uriMap = new HashMap<String, Uri>();

    /**
     * Sends buf[offset, offset+length) and returns the bytes sent or a failure code. Without
     * priority it defers to noPrioritySend. With priority it cuts the range into pieces of at most
     * 16336 bytes, each preceded by a 16-byte little-endian head of priority level, slice count,
     * slice index and 0, the layout processPackets reads back.
     */
    public final int sendWithSlices(byte[] buf, int offset, int length, int priority) {
        if (buf == null || buf.length == 0 || offset < 0 || offset > buf.length ||
                length <= 0 || offset + length > buf.length) {
            LogUtil.logError(TAG, "send: invalid param");
            return -1;
        }

        if (!sendEnabled.get()) {
            LogUtil.logError(TAG, "send: already disabled");
            return -1;
        }

        // if no priority enabled, send without slices
        if (!hasPriority()) {
            return noPrioritySend(buf, offset, length);
        }

        NearbyInterface serverManager = NearbyInterface.getInstance();
        if (serverManager == null) {
            LogUtil.logError(TAG, "send: get serverManager failed");
            return -1;
        }

        // send priority check
        ReentrantLock lock = sliceLocks[priorityIndex(priority)];
        // One lock per priority level keeps the slices of two sends at the same level from
        // interleaving, which the receiver's in-order SliceAssembler would reject. Sends at
        // different levels can still run side by side.
        lock.lock();
        try {
            int dataPos = offset;
            // Ceiling division: a length of 40000 gives (40000 + 16335) / 16336 = 3 slices of
            // 16336, 16336 and 7328 bytes.
            int sliceNumber = (length + SEND_PKT_LENGTH_MAX - 1) / SEND_PKT_LENGTH_MAX;
            int sliceLength;
            for (int index = 0; index < sliceNumber; ++index) {
                // fragment information storage
                if (index == sliceNumber - 1) {
                    sliceLength = length - (index * SEND_PKT_LENGTH_MAX);
                } else {
                    sliceLength = SEND_PKT_LENGTH_MAX;
                }

                int arrayLength = SLICE_HEAD_LENGTH + sliceLength;
                ByteBuffer buffer = ByteBuffer.allocate(arrayLength);
                // set order to little endian
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // The head carries the priority level, not the raw priority; the receiver uses it
                // to pick the assembler.
                buffer.putInt(priorityIndex(priority));
                buffer.putInt(sliceNumber);
                buffer.putInt(index);
                buffer.putInt(0);

                ByteUtils.copyArray(buf, dataPos, buffer.array(), SLICE_HEAD_LENGTH, sliceLength);
                StubMessage msg = new StubMessage();
                msg.setData(buffer.array());
                msg.setLength(arrayLength);
                msg.setPriority(priority);
                int ret = serverManager.sendNstackxMessage(channelHandle, msg);
                // A failed slice ends the send with the server manager's code, even if earlier
                // slices already went out.
                if (ret != 0) {
                    LogUtil.logError(TAG, "send: sendProxyMessage failed, ret=" + ret);
                    return ret;
                } else {
                    dataPos += sliceLength;
                }
            }

            // All slices were sent, so this equals length.
            return dataPos - offset;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Get send priority index (0,1,2,3,4,5)
     */
    public final int priorityIndex(int priority) {
        int bufPriority;
        // Maps single-bit priority flags to levels: 1 to 0, 2 to 1, 8 to 3, 16 to 4, 32 to 5. Any
        // other value, 4 included, lands on level 2, so the result is always a valid index into
        // sliceLocks and sliceAssemblers.
        switch (priority) {
            case 1:
                bufPriority = 0;
                break;
            case 2:
                bufPriority = 1;
                break;
            case 8:
                bufPriority = 3;
                break;
            case 16:
                bufPriority = 4;
                break;
            case 32:
                bufPriority = 5;
                break;
            default:
                bufPriority = 2;
                break;
        }
        return bufPriority;
    }

    /**
     * Send packets with no priority
     */
    public final int noPrioritySend(byte[] buf, int offset, int length) {
        // Sends the range as plain chunks of at most 16336 bytes, without slice heads, at fixed
        // priority 2. The single shared lock stops concurrent calls from interleaving their
        // chunks.
        int sendSize = 0;
        int dataPos = offset;
        int remainLen = length;

        NearbyInterface serverManager = NearbyInterface.getInstance();
        if (serverManager == null) {
            LogUtil.logError(TAG, "noPrioritySend: get serverManager failed");
            return -1;
        }
        lock.lock();
        try {
            // cut into small packets
            int sendDataLen;
            // One message is reused for every chunk and points into buf itself; only offset and
            // length change, so no data is copied here.
            StubMessage msg = new StubMessage();
            msg.setData(buf);
            while (remainLen > 0) {
                if (remainLen > SEND_PKT_LENGTH_MAX) {
                    sendDataLen = SEND_PKT_LENGTH_MAX;
                } else {
                    sendDataLen = remainLen;
                }
                msg.setOffset(dataPos);
                msg.setLength(sendDataLen);
                msg.setPriority(2);
                int ret = serverManager.sendNstackxMessage(channelHandle, msg);
                if (ret != 0) {
                    LogUtil.logError(TAG, "noPrioritySend: sendProxyMessage failed, ret=" + ret);
                    // A failure on the first chunk returns the error code, while a later failure
                    // returns the count already sent, so a partial send shows as a short count.
                    if (sendSize == 0) {
                        return ret;
                    }
                    break;
                }

                // next packet
                remainLen -= sendDataLen;
                dataPos += sendDataLen;
                sendSize += sendDataLen;
            }

            return sendSize;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Processes received data.
     *
     * @param session session
     * @param data data
     * @return result
     */
    @Override
    public int onDataAvailable(SessionImpl session, byte[] data) {
        // Without priority, the stream parser's result is returned. With priority, a failure is
        // only logged and the caller always sees 0.
        if (!hasPriority()) {
            return processNoPriorityPackets(session, data);
        }

        int result = processPackets(session, data);
        if (result != 0) {
            LogUtil.warn(TAG, "processPackets failed, result=" + result);
        }
        return 0;
    }

    public final int processPackets(SessionImpl session, byte[] data) {
        // A packet must hold more than its slice head.
        if (data.length <= SLICE_HEAD_LENGTH) {
            LogUtil.logError(TAG, "processPackets: invalid data length " + data.length);
            return -1;
        }

        // Reads the slice head written by sendWithSlices: level, count and index, each a
        // little-endian int; the fourth int is not read.
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, SLICE_HEAD_LENGTH);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int index = buffer.getInt();
        if ((index < 0) || (index >= SLICE_COUNT)) {
            LogUtil.logError(TAG, "processPackets: invalid index " + index);
            return -1;
        }

        int sliceNumber = buffer.getInt();
        if (sliceNumber <= 0) {
            LogUtil.logError(TAG, "processPackets: invalid slice number " + sliceNumber);
            return -1;
        }

        int sequence = buffer.getInt();
        if ((sequence < 0) || (sequence >= sliceNumber)) {
            LogUtil.logError(TAG, "processPackets: invalid slice sequence " + sequence + ", slice number " + sliceNumber);
            return -1;
        }

        // A single slice needs no assembler: its packet header starts right after the slice head,
        // and its body at 16 + 16 = 32.
        int result;

        // only one slice packet
        if (sliceNumber == 1) {
            // packet header parsing
            PacketHeader pktHead = PacketHeader.parseHead(data, SLICE_HEAD_LENGTH, data.length - SLICE_HEAD_LENGTH);
            if (pktHead == null) {
                LogUtil.logError(TAG, "processPackets: parseHead failed");
                return -1;
            }

            // process data
            result = processData(session, data, SLICE_HEAD_LENGTH + 16, pktHead);
            if (result < 0) {
                LogUtil.logError(TAG, "processPackets: processData failed");
                return -1;
            }
            return 0;
        }

        // multi-slices process
        return SliceAssembler.processSlice(sliceAssemblers[index], session, data, sliceNumber, sequence);
    }
}
