/*
 * Seals each outgoing payload with AES-GCM under a per-channel session key and frames it behind a
 * 16-byte little-endian header (magic, seq, flag, sealed length). The result goes to the transport
 * through the subclass's abstract sendBytes. On receive, processData decrypts a packet, checks the
 * seq carried in the nonce, and drops repeats through a sliding seq window guarded by windowLock.
 * It then hands the payload, by flag, to session callbacks, ack waiters, the file-list listener,
 * file-frame writers or the wifi low-latency handler. Peer and route attributes are parsed from
 * the JSON channelProp, and sessionKey must be set before any packet can be sealed. A received
 * file has an open stream in fileStreams from its flag 3 frame until a flag 5 or 6 frame closes
 * it.
 */
package app.channel;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.android.net.wifi.WifiManagerEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;
import app.log.StringMasker;
import app.nearby.FileReceiveListener;
import app.nearby.SessionImpl;

public abstract class BaseChannel implements DataChannel {
    public static final String TAG = "Channel";

    // AES-GCM: nonce 12 bytes, mac 16 bytes
    private static final int NONCE_LEN = 12;
    /**
     * Tag length in bytes; GCMParameterSpec wants bits, so both ciphers are built with
     * getTagLength() * 8 = 128.
     */
    private static final int MAC_LEN = 16;
    /**
     * Caps both the number of out-of-order seqs held in receivedSeqs and the span maxSeq - minSeq
     * before acceptSeq tries to slide the window.
     */
    private static final int WINDOW_SIZE = 5000;
    /**
     * Limit on plaintext per packet, enforced in packBytes; the sealed body is then at most 28
     * bytes longer (12 nonce + 16 tag).
     */
    private static final int MAX_DATA_LEN = 1024 * 1024 * 4; // 4M
    // the largest data length a packet header can rightly give: 4M of data, sealed with nonce and mac
    public static final int MAX_PACKET_DATA_LEN = MAX_DATA_LEN + NONCE_LEN + MAC_LEN;
    // magic header for data channel
    private static final int DATA_MAGIC = -1161889074;

    /**
     * Command codes for flag 9 packets, compared with the int decoded from the decrypted payload
     * in processSetLowLatencyMsg.
     */
    private static final int RET_ENABLE_LOW_LATENCY = 0xABCD;
    private static final int RET_DISABLE_LOW_LATENCY = 0xDCBA;

    /**
     * Base directory for received files; openFileFromFrame reads it through getRootDir and refuses
     * any path that resolves outside it.
     */
    public String rootDir;

    /**
     * Held by acceptSeq for the whole check-and-update of minSeq, maxSeq and receivedSeqs, so two
     * receive threads cannot both accept the same seq.
     */
    public final ReentrantLock windowLock = new ReentrantLock();
    /**
     * Seqs accepted out of order, at most WINDOW_SIZE entries; values are only ever set to true,
     * so a present key means "already seen".
     */
    public final Map<Integer, Boolean> receivedSeqs = new HashMap<>();
    /**
     * Waiters for replies keyed by the seq they sent; access is synchronized on the map itself,
     * both in setPendingPacket and in clearPendingPackets.
     */
    public final Map<Integer, SyncResult> pendingPackets = new HashMap<>();
    /**
     * Open output streams of files being received, keyed by the file seq taken from the first 4
     * bytes of each file frame, not by the packet seq.
     */
    public final Map<Integer, FileOutputStream> fileStreams = new HashMap<>();
    public FileReceiveListener fileListener;
    public String channelProp = null;
    public String peerDeviceId = null;
    public String peerPkgName = null;
    public String peerBusName = null;
    public int peerUid = -1;
    public int peerPid = -1;
    public String peerCert;
    public String myBusName = null;
    public String groupId = null;
    /**
     * The channel's own copy of the AES key, made by setSessionKey and used by both encrypt and
     * decrypt.
     */
    public byte[] sessionKey = null;
    public int busVersion;
    public boolean hasPriority;
    /**
     * Returned by isServerSide and set by setServerSide.
     */
    public boolean ready = false;
    /**
     * Route 3 together with forSuperTerminal turns on per-packet acks and seq-based send results
     * in sendBytes and processData.
     */
    public int routeType = 0;
    public String myIp = null;
    public String peerIp = null;
    /**
     * Starts at 1, so the first allocated seq is 1; getAndAdd wraps past Integer.MAX_VALUE to
     * negative values, which the window code handles.
     */
    public AtomicInteger seqCounter = new AtomicInteger(1);
    /**
     * -1 until the first received packet decides it in checkSeq: 0 means skip the nonce check, 1
     * means check every packet.
     */
    public AtomicInteger seqCheckMode = new AtomicInteger(-1);
    /**
     * minSeq is the lowest seq still expected and maxSeq one past the highest accepted; both start
     * at 0, so the first packet goes through acceptSeqInitial.
     */
    public AtomicInteger minSeq = new AtomicInteger(0);
    public AtomicInteger maxSeq = new AtomicInteger(0);
    public Context context = null;
    public boolean forSuperTerminal = false;

    /**
     * -1 until setChannelId assigns a real id.
     */
    public int channelId = -1;

    /**
     * Overwrites the key bytes with zeros in place; the sessionKey reference itself is kept.
     */
    public void clearSessionKey() {
        if (sessionKey != null) {
            LogUtil.logError(TAG, "clearSessionKey");
            Arrays.fill(sessionKey, (byte) 0);
        }
    }

    /**
     * Clear pendingPackets map.
     */
    public void clearPendingPackets() {
        // Notify Waiter
        synchronized (this.pendingPackets) {
            // Every waiter is handed null data before the map is emptied, so a blocked sender sees
            // an empty reply instead of waiting on an entry that no longer exists; null entries
            // are skipped.
            Iterator<Map.Entry<Integer, SyncResult>> iter = this.pendingPackets.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, SyncResult> entry = iter.next();
                SyncResult result = entry.getValue();
                if (result != null) {
                    result.setData(null);
                }
            }
            this.pendingPackets.clear();
        }
    }

    public int getBusVersion() {
        return busVersion;
    }

    public String getChannelProp() {
        return channelProp;
    }

    public String getRootDir() {
        LogUtil.info(TAG, "getRootDir: use not file channel");
        return rootDir;
    }

    /**
     * Returns the current counter and then increments it, so consecutive calls give 1, 2, 3…
     */
    public int allocateSeq() {
        return seqCounter.getAndAdd(1);
    }

    @Override
    public boolean isForSuperTerminal() {
        return forSuperTerminal;
    }

    @Override
    public boolean isServerSide() {
        // Reports the ready flag, which only setServerSide changes after construction.
        return ready;
    }

    public int getChannelId() {
        return channelId;
    }

    // priority channel
    public boolean hasPriority() {
        return hasPriority;
    }

    @Override
    public int getRouteType() {
        return routeType;
    }

    @Override
    public String getPeerBusName() {
        return peerBusName;
    }

    @Override
    public String getPeerDeviceId() {
        return peerDeviceId;
    }

    @Override
    public String getMyBusName() {
        return myBusName;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    public void setServerSide(boolean ready) {
        this.ready = ready;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(byte[] key) {
        // A null key is ignored, so any previously set key stays in use.
        if (key == null) {
            LogUtil.logError(TAG, "setSessionKey null");
            return;
        }
        // The key is copied into a fresh array, so later changes to the caller's array do not
        // affect the channel.
        sessionKey = new byte[key.length];
        System.arraycopy(key, 0, sessionKey, 0, key.length);
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setChannelProp(String channelProp) {
        this.channelProp = channelProp;
        // The status from unpackChannelProp is not used here; on bad JSON, the fields assigned
        // before the failing key keep their new values.
        unpackChannelProp();
    }

    /**
     * Keep the context used to switch the wifi low latency mode.
     * @param context context
     */
    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    public void setForSuperTerminal(boolean forSuperTerminal) {
        this.forSuperTerminal = forSuperTerminal;
    }

    /**
     * Put string into a warp string.
     * @param str string content
     * @return masked string
     */
    @Deprecated
    public String wrapString(String str) {
        return StringMasker.mask(str);
    }

    /**
     * Write the bytes to bus.
     * @param data bytes
     * @return result
     */
    @Override
    public int sendBytes(final byte[] data) {
        // Plain bytes are sent with packet flag 0 and a freshly allocated seq.
        int seq = allocateSeq();
        int ret = postBytes(data, 0, data.length, seq, 0);
        if (ret < 0) {
            LogUtil.logError(TAG, "sendBytes: postBytes failed");
            return ret;
        }

        // return the seq so the caller can match the send result reported on ack
        if (isForSuperTerminal() && (getRouteType() == 3)) {
            // Example: if this packet got seq 7, the caller gets 7 back, and the peer's ack later
            // triggers notifySendResult(session, 7, 0).
            return seq;
        }

        return ret;
    }

    /**
     * Unpack channel prop information.
     * @return 0 on success, -1 on failure
     */
    public int unpackChannelProp() {
        // Null and empty strings are both rejected before the JSON is parsed.
        if (TextUtils.isEmpty(channelProp)) {
            LogUtil.logError(TAG, "unpackChannelProp: invalid channelProp");
            return -1;
        }

        // getString and getInt throw JSONException on a missing or mistyped key, so
        // PEER_DEVICE_ID, PEER_UID, PEER_PID, MY_BUS_NAME, GROUP_ID, BUS_VERSION and ROUTE_TYPE
        // are required; the opt* keys fall back to "" or false.
        try {
            JSONObject obj = new JSONObject(channelProp);
            this.peerDeviceId = obj.getString("PEER_DEVICE_ID");
            this.peerPkgName = obj.optString("PEER_PKG_NAME", "");
            this.peerBusName = obj.optString("PEER_BUS_NAME", "");
            this.peerUid = obj.getInt("PEER_UID");
            this.peerPid = obj.getInt("PEER_PID");
            this.peerCert = obj.optString("PEER_CERT", "");
            this.myBusName = obj.getString("MY_BUS_NAME");
            this.groupId = obj.getString("GROUP_ID");
            this.busVersion = obj.getInt("BUS_VERSION");
            this.routeType = obj.getInt("ROUTE_TYPE");
            this.myIp = obj.optString("MY_IP", "");
            this.peerIp = obj.optString("PEER_IP", "");
            this.hasPriority = obj.optBoolean("HAS_PRIORITY", false);
        } catch (JSONException e) {
            LogUtil.logError(TAG, "unpackChannelProp:" + e.getMessage());
            return -1;
        }
        return 0;
    }

    /**
     * Process received data.
     * @param session seesion
     * @param data data
     * @param dataOff data offset
     * @param header header
     * @return result
     */
    public int processData(SessionImpl session, byte[] data, int dataOff, PacketHeader header) {
        // Decrypts before any other check, so a packet whose tag fails or whose nonce seq does not
        // match is dropped with -1 before it can touch the seq window.
        int seq = header.getSeq();
        byte[] buf = decrypt(data, dataOff, header.getDataLength(), seq);
        if (buf == null) {
            LogUtil.logError(TAG, "processData: decrypt failed");
            return -1;
        }

        // Acks (flag 1) skip the duplicate window: they carry the seq of the packet they
        // acknowledge, which comes from this side's counter, not from the peer's sequence.
        int flags = header.getFlags();
        // ignore duplicate seq
        if (flags != 1 && !acceptSeq(seq)) {
            LogUtil.logError(TAG,
                "duplicated! recv=" + seq + ",minSeq=" + minSeq.get() + ",maxSeq =" + maxSeq.get());
            // A duplicate counts as handled (0), not as an error.
            return 0;
        }

        switch (flags) {
            case 0:
                // Flags 0, 8, 10, 11 and 12 are acked only on a super-terminal route 3, while flag
                // 2 is always acked.
                if (isForSuperTerminal() && session.getRouteType() == 3) {
                    sendAck(seq);
                }
                session.onBytesReceived(buf);
                break;

            case 1:
                // ack from peer: report the send result and notify the waiter, don't send ACK
                if (isForSuperTerminal() && session.getRouteType() == 3) {
                    notifySendResult(session, seq, 0);
                }
                // Any ack payload is offered to the waiter registered for that seq; if none is
                // registered, setPendingPacket only logs.
                setPendingPacket(seq, buf);
                break;

            case 2:
                sendAck(seq);
                session.onMessageReceived(buf);
                break;

            case 3:
            case 4:
            case 5:
            case 6: {
                // The frame reuses the decrypted buffer instead of allocating one; only -1 from
                // dispatchFrame is a failure, while 1 (file finished) and 0 both fall through to
                // success.
                Frame frame = new Frame(flags, buf.length, false);
                frame.payload = buf;
                if (dispatchFrame(frame) == -1) {
                    return -1;
                }
                break;
            }

            case 7:
                // A file list that fails to parse or holds no names makes the packet fail, even
                // when no fileListener is set.
                List<String> fileList = parseFileList(buf);
                if (fileList == null || fileList.size() == 0) {
                    LogUtil.logError(TAG, "processData:can not receive file list");
                    return -1;
                }
                if (fileListener != null) {
                    String[] files = fileList.toArray(new String[0]);
                    LogUtil.info(TAG, "processData: receive filelist:" + fileList);
                    fileListener.onFilesReceived(session, files);
                }
                break;

            case 8:
                if (isForSuperTerminal() && session.getRouteType() == 3) {
                    sendAck(seq);
                }
                session.onMessageReceived(buf);
                break;

            case 9:
                // received need low latency
                processSetLowLatencyMsg(seq, buf);
                break;

            case 10:
                if (isForSuperTerminal() && session.getRouteType() == 3) {
                    sendAck(seq);
                }
                session.onStreamReceived(buf);
                break;

            case 11:
                if (isForSuperTerminal() && session.getRouteType() == 3) {
                    sendAck(seq);
                }
                session.onAudioReceived(buf);
                break;

            case 12:
                if (isForSuperTerminal() && session.getRouteType() == 3) {
                    sendAck(seq);
                }
                session.onVideoReceived(buf);
                break;

            // An unknown flag is logged but still reported as success after decryption and window
            // checks.
            default:
                LogUtil.logError(TAG, "processData: unkowned flag:" + flags);
                break;
        }

        return 0;
    }

    /**
     * Only the enable command gets a reply: the int result of the wifi call goes back as a flag 1
     * packet under the same seq, so it lands in the peer's pending waiter; disable is applied
     * silently.
     */
    public final void processSetLowLatencyMsg(int seq, byte[] buf) {
        int cmd = ByteUtils.bytesToInt(buf);
        if (cmd == RET_ENABLE_LOW_LATENCY) {
            int reply = WifiManagerEx.setWifiLowLatencyMode(context, true);
            byte[] data = ByteUtils.intToBytes(reply);
            int ret = postBytes(data, 0, 4, seq, 1);
            if (ret < 0) {
                LogUtil.logError(TAG, "processSetLowLatencyMsg: failed seq = " + seq + ", reply = " + reply);
            }
            LogUtil.warn(TAG, "processSetLowLatencyMsg: enable wifi low latency, ret = " + reply);
        } else if (cmd == RET_DISABLE_LOW_LATENCY) {
            int reply = WifiManagerEx.setWifiLowLatencyMode(context, false);
            LogUtil.info(TAG, "processSetLowLatencyMsg: disable wifi low latency, ret = " + reply);
        } else {
            LogUtil.logError(TAG, "processSetLowLatencyMsg: unknown cmd =  " + cmd);
        }

    }

    public final int getTagLength() {
        return MAC_LEN;
    }

    public final int getNonceLength() {
        return NONCE_LEN;
    }

    /**
     * Maps a packet flag to the priority value handed to the transport's sendBytes, for example
     * flag 11 → 16 and flag 12 → 32; file frames (3–6), flag 7 and unknown flags all get 4.
     */
    public final int getFlagBytes(int flags) {
        switch (flags) {
            case 0:
                return 2;
            case 1:
            case 2:
            case 8:
            case 9:
                return 1;
            case 10:
                return 8;
            case 11:
                return 16;
            case 12:
                return 32;
            default:
                return 4;
        }
    }

    /**
     * Send one packed packet, or part of it, on the channel's transport.
     * @param data packet
     * @param offset offset
     * @param length length
     * @param flags send priority flags
     * @return bytes sent, negative on failure
     */
    public abstract int sendBytes(byte[] data, int offset, int length, int flags);

    /**
     * Encrypt, pack and send the bytes.
     * @param buf data
     * @param offset offset
     * @param length length
     * @param seq sequeue
     * @param flag flag
     * @return ret
     */
    public final int postBytes(byte[] buf, int offset, int length, int seq, int flag) {
        // Both offset and length are non-negative here, so if their sum overflows it becomes
        // negative and is caught by offset + length <= 0, the same test that rejects an empty
        // range.
        if (buf == null || buf.length == 0 || offset < 0 || length < 0 || offset + length <= 0
            || offset + length > buf.length) {
            LogUtil.logError(TAG, "postBytes: invalid param");
            return -1;
        }

        // packBytes repeats the range checks and adds the MAX_DATA_LEN limit, so oversized input
        // is rejected there with -1.
        ByteBuffer packet = packBytes(buf, offset, length, seq, flag);
        if (packet == null) {
            LogUtil.logError(TAG, "postBytes: packBytes failed");
            return -1;
        }
        // The backing array holds the whole packet because packBytes sizes it exactly as header
        // plus sealed body.
        byte[] bufToSend = packet.array();
        int ret = sendBytes(bufToSend, 0, bufToSend.length, getFlagBytes(flag));
        // Success means the transport took the whole packet; a short write returns the positive
        // count it reported, which differs from the 0 returned on success.
        if (ret != bufToSend.length) {
            LogUtil.logError(TAG, "postBytes: send " + bufToSend.length + " ret=" + ret);
            return ret;
        }
        LogUtil.debug(TAG, "postBytes: send seq=" + seq + " len=" + bufToSend.length + " succ");

        return 0;
    }

    /**
     * The ack payload is the 4-byte seq, and the header carries the same seq with flag 1, which
     * the peer routes to setPendingPacket without a window check.
     */
    public final int sendAck(int seq) {
        final byte[] ackBuf = ByteUtils.intToBytes(seq);
        int ret = postBytes(ackBuf, 0, ackBuf.length, seq, 1);
        if (ret < 0) {
            LogUtil.logError(TAG, "sendAck: failed seq = " + seq);
        }

        return ret;
    }

    /**
     * Example: 100 bytes of plaintext become a 128-byte sealed body (12 nonce + 100 + 16 tag) and
     * a 144-byte packet.
     */
    public final ByteBuffer packBytes(byte[] buf, int offset, int length, int seq, int flag) {
        if (buf == null || offset < 0 || length <= 0 || length > MAX_DATA_LEN) {
            LogUtil.logError(TAG, "packBytes: invalid param");
            return null;
        }

        // A non-negative offset plus a positive length only goes to 0 or below on int overflow,
        // which is why end <= 0 is rejected.
        int end = offset + length;
        if (end <= 0 || end > buf.length) {
            LogUtil.logError(TAG, "packBytes: invalid param");
            return null;
        }

        final byte[] encryted = encrypt(buf, offset, length, seq);
        if (encryted == null) {
            LogUtil.logError(TAG, "packBytes: encryt failed");
            return null;
        }

        // header: magic, seq, flag, length (4 bytes each)
        ByteBuffer packet = ByteBuffer.allocate(encryted.length + 16);
        // Little-endian order applies to all four header ints; the peer's header parser must read
        // them the same way.
        packet.order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(DATA_MAGIC);
        packet.putInt(seq);
        packet.putInt(flag);
        packet.putInt(encryted.length);

        // The body is copied straight into the backing array at index 16; the buffer's position
        // stays at 16, which does not matter because callers use array().
        System.arraycopy(encryted, 0, packet.array(), 16, encryted.length);
        return packet;
    }


    /**
     * set pending packets, when receives Ctrl packets, this func should be called
     * @param recvSeq seqence
     * @param buf buffer
     */
    public void setPendingPacket(int recvSeq, byte[] buf) {
        boolean found = false;
        SyncResult deliver = null;
        // Lookup and removal happen under the same lock, so each waiter receives data at most
        // once, even if the same ack arrives twice.
        synchronized (pendingPackets) {
            SyncResult result = pendingPackets.get(recvSeq);
            if (result != null) {
                found = true;
                deliver = result;
                deliver.setData(buf);
                pendingPackets.remove(recvSeq);
            }
        }

        LogUtil.debug(TAG, "setPendingPacket seq=" + recvSeq + " ok=" + found);
    }

    /**
     * Restarts the window only when receivedSeqs is full and the incoming seq is at or past
     * maxSeq, or when maxSeq has wrapped negative while minSeq is positive.
     */
    public final void slideWindow(int seq, int min, int max) {
        if (receivedSeqs.size() != WINDOW_SIZE) {
            return;
        }
        // Example: min=10, max=5010, 5000 seqs recorded, seq 5020 arrives, so hasExpired is true
        // and both bounds become 5021 with the map cleared.
        boolean hasExpired = ((max >= min) && (seq >= max))
            || ((min > 0) && (max < 0) && (seq >= max));
        if (!hasExpired) {
            return;
        }
        setMinSeq(seq);
        setMaxSeq(seq);
        receivedSeqs.clear();
    }

    /**
     * Stores seq + 1, the next seq expected at the bottom of the window.
     */
    public final void setMinSeq(int seq) {
        minSeq.set(seq + 1);
    }

    public final void setMaxSeq(int seq) {
        maxSeq.set(seq + 1);
    }

    /**
     * Once the map holds WINDOW_SIZE entries, new seqs are no longer recorded, but the caller
     * still treats the packet as accepted.
     */
    public final void recordSeq(int seq) {
        if (receivedSeqs.size() >= WINDOW_SIZE) {
            return;
        }
        receivedSeqs.put(seq, true);
    }

    /**
     * Picks a branch by comparing the bounds: min == max means no gap is open, min < max is the
     * normal case, and min > max means maxSeq has wrapped past Integer.MAX_VALUE while minSeq has
     * not.
     */
    public final boolean acceptSeq(int recvSeq) {
        windowLock.lock();
        try {
            int min = minSeq.get();
            int max = maxSeq.get();
            // A slide is tried only when the span between the bounds has reached WINDOW_SIZE;
            // slideWindow itself also requires a full map.
            if (min + WINDOW_SIZE <= max) {
                slideWindow(recvSeq, min, max);
            }
            if (min == max) {
                return acceptSeqInitial(recvSeq, min, max);
            } else if (min < max) {
                return acceptSeqAhead(recvSeq, min, max);
            } else if (min > max) {
                return acceptSeqBehind(recvSeq, min, max);
            }
        } finally {
            windowLock.unlock();
        }
        return false;
    }

    /**
     * Handles min < max: the expected seq advances minSeq by one, a seq inside the gap is accepted
     * once through tryRecordSeq, and a seq at or past max extends the window.
     */
    public final boolean acceptSeqAhead(int recvSeq, int min, int max) {
        if (recvSeq == min) {
            setMinSeq(recvSeq);
            forgetSeq(recvSeq);
            return true;
        } else if (recvSeq > min) {
            if (recvSeq < max) {
                return tryRecordSeq(recvSeq);
            } else if (recvSeq >= max) {
                // Example: min=3, max=8, seq 12 arrives, so 12 is recorded and maxSeq becomes 13.
                recordSeq(recvSeq);
                setMaxSeq(recvSeq);
                return true;
            }
        } else if (recvSeq < min) {
            // max + WINDOW_SIZE < max only when the addition overflows, that is, max is within
            // 5000 of Integer.MAX_VALUE, so a seq below min is taken here only as a wrapped newer
            // seq.
            if ((max + WINDOW_SIZE < max) && recvSeq < min + WINDOW_SIZE) {
                recordSeq(recvSeq);
                setMaxSeq(recvSeq);
                return true;
            }
        }

        return false;
    }

    /**
     * Handles min == max. Example from the start state (0,0): seq 1 is above min, so it is
     * recorded and maxSeq becomes 2; a repeated 1 then goes through acceptSeqAhead, finds the key
     * in receivedSeqs and is rejected.
     */
    public final boolean acceptSeqInitial(int recvSeq, int min, int max) {
        // The exact expected seq moves both bounds to seq + 1 without being recorded.
        if (recvSeq == min) {
            setMinSeq(recvSeq);
        } else if (recvSeq > min) {
            recordSeq(recvSeq);
        } else if (recvSeq < min) {
            // This sum overflows below max only when max is near Integer.MAX_VALUE, so a seq below
            // min is treated as wrapped and accepted only in that case.
            int upExpired = max + WINDOW_SIZE;
            if ((upExpired < max) && (recvSeq < upExpired)) {
                recordSeq(recvSeq);
            } else {
                LogUtil.info(TAG, "minSeq:" + min + ", maxSeq:" + max + ", invalid recv seq:"
                    + recvSeq);
                return false;
            }
        } else {
            return false;
        }
        setMaxSeq(recvSeq);
        return true;
    }

    /**
     * Handles min > max, after seqs have wrapped: seqs above min or below max fall inside the
     * window and go through tryRecordSeq.
     */
    public final boolean acceptSeqBehind(int recvSeq, int min, int max) {
        if (recvSeq == min) {
            setMinSeq(recvSeq);
            forgetSeq(recvSeq);
            return true;
        } else if (recvSeq > min) {
            return tryRecordSeq(recvSeq);
        } else if (recvSeq < min) {
            if (recvSeq < max) {
                return tryRecordSeq(recvSeq);
            } else if (recvSeq >= max) {
                // A seq between max and min is accepted only when min + WINDOW_SIZE overflows and
                // the seq is within WINDOW_SIZE above max.
                if ((min + WINDOW_SIZE < min) && (recvSeq < max + WINDOW_SIZE)) {
                    recordSeq(recvSeq);
                    setMaxSeq(recvSeq);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns false when the map is full, so even a new seq is dropped until slideWindow clears
     * it.
     */
    public final boolean tryRecordSeq(int recvSeq) {
        if (receivedSeqs.size() >= WINDOW_SIZE) {
            return false;
        }
        if (!receivedSeqs.containsKey(recvSeq)) {
            receivedSeqs.put(recvSeq, true);
            return true;
        }

        // An existing key always maps to true, so this returns false and the repeat is reported as
        // a duplicate.
        return !receivedSeqs.get(recvSeq);
    }

    /**
     * Drops the entry for a seq once minSeq has moved past it; an empty map skips the lookup.
     */
    public final void forgetSeq(int seq) {
        if (receivedSeqs.isEmpty()) {
            return;
        }
        if (receivedSeqs.containsKey(seq)) {
            receivedSeqs.remove(seq);
        }
    }

    public final int dispatchFrame(Frame frame) {
        if (frame == null) {
            return -1;
        }
        if (frame.payload == null || frame.payload.length < 4) {
            LogUtil.logError(TAG, "dispatchFrame: frame is too short");
            return -1;
        }
        // The first 4 bytes of every file frame are the file seq that ties the open, write and
        // close frames of one file together.
        int seq = ByteUtils.bytesToInt(frame.payload);
        int type = frame.type;
        switch (type) {
            case 3:
                return openFileFromFrame(seq, frame);
            case 4:
            case 5:
            case 6:
                return writeFrameToFile(seq, frame);
            default:
                LogUtil.logError(TAG, "frame type is invalid");
                return -1;
        }
    }

    /**
     * Expects a list of records, each made of 4 unused bytes, a 4-byte name length, and that many
     * UTF-8 bytes; for example, 4 + 4 + 5 bytes give one 5-byte name.
     */
    public final List<String> parseFileList(byte[] buffer) {
        List<String> fileList = new ArrayList<String>();
        if (buffer == null || buffer.length == 0) {
            LogUtil.logError(TAG, "buffer2FileList: invalid param");
            return null;
        }
        try {
            int index = 0;
            byte[] bufLen = null;
            while (index < buffer.length) {
                int len = 0;
                byte[] fileNameByte = null;
                String fileName = null;
                // firstly traverse 4 bytes,identity a file
                bufLen = new byte[4];
                ByteUtils.copyArray(buffer, index, bufLen, 0, 4);
                index += 4;
                // then get the file path byte length
                bufLen = new byte[4];
                ByteUtils.copyArray(buffer, index, bufLen, 0, 4);
                len = ByteUtils.bytesToInt(bufLen);
                index += 4;
                // A negative length or one running past the buffer fails the whole list instead of
                // reading a partial name.
                if (len < 0 || len > buffer.length - index) {
                    LogUtil.logError(TAG, "buffer2FileList: invalid file path length");
                    return null;
                }
                // read the file path byte
                fileNameByte = new byte[len];
                ByteUtils.copyArray(buffer, index, fileNameByte, 0, len);
                index += len;
                fileName = new String(fileNameByte, "UTF-8");
                fileList.add(fileName);
            }
        } catch (UnsupportedEncodingException e) {
            LogUtil.logError(TAG, "UnsupportedEncodingException in fileList2Buffer");
            fileList = null;
        } catch (IndexOutOfBoundsException e) {
            LogUtil.logError(TAG, "buffer2FileList: truncated file list");
            fileList = null;
        }
        return fileList;
    }

    /**
     * Maps the session mode to its send-result callback: 1 message, 2 bytes, 8 command, 16 audio,
     * 32 video, 64 stream; any other mode is only logged.
     */
    public final void notifySendResult(SessionImpl session, int seq, int result) {
        int sessionFlag = session.getMode();
        if (sessionFlag == 1) {
            session.onMessageSendResult(seq, result);
        } else if (sessionFlag == 2) {
            session.onBytesSendResult(seq, result);
        } else if (sessionFlag == 8) {
            session.onCommandSendResult(seq, result);
        } else if (sessionFlag == 16) {
            session.onAudioSendResult(seq, result);
        } else if (sessionFlag == 32) {
            session.onVideoSendResult(seq, result);
        } else if (sessionFlag == 64) {
            session.onStreamSendResult(seq, result);
        } else {
            LogUtil.logError(TAG, "onSendResult: getFlags invaild, channelId="
                + session.getChannelId() + " flag=" + session.getMode());
        }

    }

    /**
     * Expects the sealed layout that encrypt produces: 12-byte nonce, then ciphertext with the
     * 16-byte tag; for example, inLen 128 yields 100 plaintext bytes.
     */
    public byte[] decrypt(byte[] in, int inOffset, int inLen, int seq) {
        if (in == null || inOffset < 0 || inLen <= 0 || inOffset + inLen > in.length) {
            LogUtil.logError(TAG, "decrypt: invalid parameter!");
            return null;
        }

        int nanceLen = getNonceLength();
        byte[] nonce = new byte[nanceLen];
        try {
            ByteUtils.copyArray(in, inOffset, nonce, 0, nanceLen);
        } catch (IndexOutOfBoundsException | ArrayStoreException e) {
            LogUtil.logError(TAG, "decrypt copy nonce fail:" + e.getMessage());
            return null;
        }

        // The nonce seq is checked before the cipher runs, so a packet replayed under a different
        // header seq is rejected without decryption.
        if (!checkSeq(seq, nonce)) {
            return null;
        }

        byte[] out = null;
        SecretKeySpec key = new SecretKeySpec(sessionKey, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gmcSpec = new GCMParameterSpec(getTagLength() * 8, nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, gmcSpec);
            // GCM checks the tag in doFinal; a mismatch raises a BadPaddingException subclass,
            // which is caught here and returns null.
            out = cipher.doFinal(in, inOffset + nanceLen, inLen - nanceLen);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalArgumentException | InvalidKeyException | InvalidAlgorithmParameterException | UnsupportedOperationException | IllegalStateException | IllegalBlockSizeException | BadPaddingException | OutOfMemoryError e) {
            LogUtil.logError(TAG, "decrypt doFinal fail:" + e.getMessage());
            return null;
        }

        // A zero-length plaintext is treated as a failure, so empty payloads never reach
        // processData's handlers.
        if (out == null || out.length <= 0) {
            LogUtil.logError(TAG, "decrypt doFinal null");
            return null;
        }
        LogUtil.info(TAG, "decrypt, inOffset: " + inOffset + ", inLen: " + inLen + ", in.length: "
            + in.length + ", out.length: " + out.length);
        return out;
    }

    public final boolean checkSeq(int seq, byte[] nonce) {
        // if not checked, check it
        int mode = seqCheckMode.get();
        // The first packet settles the mode for the rest of the channel: if its nonce seq matches
        // the header seq, every later packet must match too; otherwise checks stay off.
        if (mode < 0) {
            int seqFromIv = ByteUtils.bytesToInt(nonce);
            if (seq != seqFromIv) {
                seqCheckMode.set(0); // 0: the nonce does not carry the seq, skip the check
                LogUtil.warn(TAG, "disable check,seq:" + seq + ",seqFromIV:" + seqFromIv);
            } else {
                seqCheckMode.set(1); // 1: the nonce carries the seq, check it on every packet
            }
            return true;
        }
        if (mode > 0) {
            // In mode 1, the nonce seq may be in either byte order; for example, header seq 1 is
            // also accepted when the nonce decodes to 0x01000000.
            int seqFromIv = ByteUtils.bytesToInt(nonce);
            // accept the seq in either byte order
            if ((seq != seqFromIv) && (seq != ByteUtils.swapEndian(seqFromIv))) {
                LogUtil.logError(TAG, "seq is invalid,seq:" + seq + ",seqFromIV:" + seqFromIv);
                return false;
            }
        }

        return true;
    }

    /**
     * Output is nonce followed by ciphertext and tag, so its length is inLen + 28.
     */
    public byte[] encrypt(byte[] in, int inOffset, int inLen, int seq) {
        if (in == null || inOffset < 0 || inLen <= 0 || inOffset + inLen > in.length) {
            LogUtil.logError(TAG, "encrypt: invalid parameter!");
            return null;
        }

        int nanceLen = getNonceLength();
        byte[] nonce = new byte[nanceLen];
        SecureRandom random = new SecureRandom();
        // The nonce is filled with random bytes and then stamped with seq below, which decrypt's
        // checkSeq reads back and compares with the header.
        random.nextBytes(nonce);
        // use seq as nonce
        ByteUtils.intToBytesInto(seq, nonce);
        // sessionKey is checked for null here; decrypt builds its key without this check.
        byte[] out = null;
        if (sessionKey == null) {
            LogUtil.logError(TAG, "sessionKey is null");
            return null;
        }
        SecretKeySpec key = new SecretKeySpec(sessionKey, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gmcSpec = new GCMParameterSpec(getTagLength() * 8, nonce);
            cipher.init(Cipher.ENCRYPT_MODE, key, gmcSpec);
            out = cipher.doFinal(in, inOffset, inLen);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalArgumentException | InvalidKeyException | InvalidAlgorithmParameterException | UnsupportedOperationException | IllegalStateException | IllegalBlockSizeException | BadPaddingException | OutOfMemoryError e) {
            LogUtil.logError(TAG, "encrypt doFinal fail:" + e.getMessage());
            return null;
        }

        if (out == null || out.length <= 0) {
            LogUtil.logError(TAG, "encrypt doFinal null");
            return null;
        }
        LogUtil.info(TAG, "encrypt, inOffset: " + inOffset + ", inLen: " + inLen + ", in.length: "
            + in.length + ", out.length: " + out.length);
        // The nonce is placed in front so decrypt can read it from the first 12 bytes.
        byte[] enc = new byte[out.length + nanceLen];
        try {
            ByteUtils.copyArray(nonce, 0, enc, 0, nanceLen);
        } catch (IndexOutOfBoundsException | ArrayStoreException e) {
            LogUtil.logError(TAG, "encrypt copy nonce fail:" + e.getMessage());
            return null;
        }
        try {
            ByteUtils.copyArray(out, 0, enc, nanceLen, out.length);
        } catch (IndexOutOfBoundsException | ArrayStoreException e) {
            LogUtil.logError(TAG, "encrypt copy out fail:" + e.getMessage());
            return null;
        }

        return enc;
    }

    /**
     * create a file from file frame
     * @param seq seqennce
     * @param frame frame
     * @return result
     */
    public final int openFileFromFrame(int seq, Frame frame) {
        // Payload layout: 4-byte file seq, then the UTF-8 relative path; a payload of exactly 4
        // bytes gives an empty name and fails below.
        int fileSizeBytes = 4;

        byte[] fileNameByte = new byte[frame.payload.length - fileSizeBytes];
        ByteUtils.copyArray(frame.payload, fileSizeBytes, fileNameByte, 0,
            frame.payload.length - fileSizeBytes);
        try {
            // file path
            String fileName = new String(fileNameByte, "UTF-8");
            if (fileName.length() == 0) {
                LogUtil.logError(TAG, "frameToFile:file path is invalid");
                return -1;
            }

            String rootDir = getRootDir();
            if (rootDir == null || rootDir.length() == 0) {
                LogUtil.logError(TAG, "frameToFile:roo dir is invalid");
                return -1;
            }

            // A path ending in the separator would name a directory, so it is refused.
            String filePath = rootDir + "/" + fileName;
            if (filePath.endsWith(File.separator)) {
                LogUtil.logError(TAG, "frameToFile:root dir is invalid");
                return -1;
            }
            File file = new File(filePath);
            // Canonical paths resolve ".." and links; a name like "../x" points outside rootDir
            // and is refused.
            if (!isInsideDir(new File(rootDir), file)) {
                LogUtil.logError(TAG, "frameToFile:file path is out of root dir");
                return -1;
            }
            // create file's parent folder
            File fileDir = file.getParentFile();
            // Missing parent folders are created; if mkdirs fails, the frame fails.
            if (fileDir != null && !fileDir.exists()) {
                if (!fileDir.mkdirs()) {
                    LogUtil.logError(TAG, "frameToFile:create dir failed");
                    return -1;
                }
            }
            // create the file
            if (!file.isFile()) {
                // The result of createNewFile is only logged; the stream opened next fails with an
                // IOException if the file still cannot be written.
                boolean createFileResult = file.createNewFile();
                LogUtil.info(TAG, "frameToFile:create new file :" + filePath + "," + createFileResult);
            }
            // Opened in append mode, so data already in an existing file is kept and later frames
            // are added to its end.
            fileStreams.put(seq, new FileOutputStream(file, true)); // attach
        } catch (IOException e) {
            LogUtil.logError(TAG, "FileNotFoundException in createFileFromFrame");
            // Removing the entry makes later write frames for this seq fail with "file path not
            // received".
            fileStreams.remove(seq);
            return -1;
        }
        return 0;
    }

    /**
     * True only for a path strictly below dir; dir itself does not pass because its canonical path
     * lacks the trailing separator.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/root2" from matching the prefix
        // "/root".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * write the frame's content into its file
     * @param seq sequence
     * @param frame frame
     * @return result
     */
    public final int writeFrameToFile(int seq, Frame frame) {
        // A write frame whose file seq has no open stream fails, for example when the type 3 frame
        // was lost or rejected.
        FileOutputStream fileOutputStream = fileStreams.get(seq);
        if (fileOutputStream == null) {
            LogUtil.logError(TAG, "frameToFile: file path not received");
            return -1;
        }
        try {
            // Skips the 4-byte file seq and writes the rest of the payload.
            fileOutputStream.write(frame.payload, 4, frame.payload.length - 4); // 4 for seq
            // Types 5 and 6 end the transfer: the entry is removed here, the stream is closed in
            // finally, and the method returns 1; type 4 leaves the stream open.
            if ((frame.type == 5) || (frame.type == 6)) {
                fileStreams.remove(seq);
            }
        } catch (IOException e) {
            LogUtil.logError(TAG, "IOException in writeFrame2File:" + e);
            return -1;
        } finally {
            try {
                if ((frame.type == 5) || (frame.type == 6)) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                LogUtil.logError(TAG, "IOException in writeFrame2File:" + e);
            }
        }
        if ((frame.type == 5) || (frame.type == 6)) {
            return 1; // finish file transfer
        }
        return 0;
    }

    /**
     * inner frame
     */
    public class Frame {
        /**
         * Packet flag 3–6, copied from the header, that dispatchFrame switches on.
         */
        public int type;
        public int length;
        public byte[] payload;

        public Frame(int type, int length, boolean allocMem) {
            this.type = type;
            this.length = length;
            // A payload is allocated only on request; processData passes false and then assigns
            // the decrypted buffer.
            if (allocMem) {
                this.payload = new byte[length];
            }
        }
    }
}
