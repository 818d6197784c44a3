/*
 * Runs a small RTCP-style control channel over a NetSession: it exchanges timing probes to
 * estimate the clock offset to the peer, relays loss counts, and relays latency and throughput
 * summaries to a PlaybackClock listener. The session callback thread feeds received bytes into
 * processRtcp, which checks the header and dispatches by packet type to one parser per type.
 * Outbound work posted through getHandler (summaries, drop counts), timers and listener offset
 * updates run on a private HandlerThread. Every handler message and every send is ignored until
 * onConnected sets state to STATE_CONNECTED, and stopSession puts it back to STATE_NULL. Callers
 * construct the controller, call start once, and call stop to end both the session and the thread.
 */
package app.rtcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.hihonor.hisightsdk.ProjectionDevice;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;

import app.log.Logger;
import app.magiclink.MagicLinkManager;
import app.player.PlaybackClock;
import app.rtsp.net.NetSession;
import app.rtsp.net.SessionCallback;

/**
 * rtcpController
 */
public class RtcpController {
    private static final String TAG = "TorriNia-RTCP";

    /**
     * 非车机场景下updBitrate超时时间
     */
    private static final int UPD_DETECT_INTERVAL_MS = 60 * 1000;

    /**
     * Gate for both the handler and sendPacket: while state is STATE_NULL, nothing is sent and
     * every queued message is dropped.
     */
    private static final int STATE_NULL = 0;

    private static final int STATE_CONNECTED = 1;

    /**
     * RTCP包类型
     */
    private static final int PT_SR = 200;

    private static final int PT_RR = 201;

    private static final int PT_SDES = 202;

    private static final int PT_BYE = 203;

    private static final int PT_APP = 204;

    private static final int PT_RTPFB = 205;

    private static final int PT_PSFB = 206;

    /**
     * pktCnt, pktLength, Latency(Time diff between current time and tail of
     * buffer in bytes) bandwidth (sent data / time diff of high & low
     * watermark) --> scale of 100 for 0.1f accuracy Sink:
     * 0x0000_0001,0x0000_1000,0x0000_0064,0x0000_0500,0x0000_0012
     * 0x0000_0002,0x0000_1000,0x0000_0064,0x0000_0500,0x0000_0011
     * 0x0000_0003,0x0000_1000,0x0000_0064,0x0000_0500,0x0000_0022
     * 0x0000_0004,0x0000_1000,0x0000_0064,0x0000_0500,0x0000_0002
     * 0x0000_0005,0x0000_1000,0x0000_0064,0x0000_0500,0x0000_0021
     * Source: 0x0064, 0x0500, 0x0000_0022
     */
    private static final int MSG_SEND_SUM = 1;

    /**
     * 探测得到新的offset，通知上层
     */
    private static final int MSG_OFFSET_DETECTED = 5;

    /**
     * 允许再次更新码率
     */
    private static final int MSG_NOTIFY_UPDATE = 10;

    /**
     * 探测超时，重新探测
     */
    private static final int MSG_DETECT_TIMEOUT = 11;

    /**
     * 重新探测
     */
    private static final int MSG_REDO_DETECT = 3;

    /**
     * 丢包数>0时发送接收汇报
     */
    private static final int MSG_SEND_DROP_NUM = 2;

    /**
     * Offset探测超时时间
     */
    private static final int QUERYDURATION_TIMEOUT = 2 * 60 * 1000;

    /**
     * 车机场景下updBitate超时时间
     */
    private static final int UPDBITRATE_HISGHT_TIMEOUT = 2 * 60 * 1000;

    /**
     * 上层回调
     */
    private PlaybackClock listener;

    /**
     * state
     */
    private int state = STATE_NULL;

    /**
     * Created and started in the constructor and only quit in stopSession, so a stopped controller
     * has no live looper for its handler.
     */
    private HandlerThread msgThread;

    /**
     * Exposed through getHandler so outside code can post MSG_SEND_SUM and MSG_SEND_DROP_NUM; the
     * timers also use it.
     */
    private Handler msgHandler;

    /**
     * Chooses the probe role: false sends probes and computes the offset, true only echoes probe
     * timestamps back.
     */
    private boolean server;

    private NetSession session;

    /**
     * Sample count from the last MSG_SEND_SUM (arg1), used as the divisor for the average latency
     * in sendSummary.
     */
    private int sampleCount = 0;

    /**
     * Sum of latencies read from a MSG_SEND_SUM payload; it is the divisor for throughput, so zero
     * aborts the summary.
     */
    private long sumLatency = 0;

    private long maxLatency = 0L;

    /**
     * Taken from MSG_SEND_SUM arg2 and sent in the 4-byte field slot (bytes 4-7) of the outgoing
     * summary packet.
     */
    private int packetLength = 0;

    private long lastSyncTime = 0L;

    /**
     * 总发送的字节数
     */
    private long sumPacketLength = 0L;

    /**
     * 最大的瞬时码率
     */
    private long maxThroughput = 0L;

    /**
     * 探测Offset发送的时间; 非0: 未接到回复 0: 无发送或收到回复
     */
    private long detectSendTime = 0;

    /**
     * 汇总offset，计算平均offset
     */
    private long offsetSum = 0L;

    /**
     * mOffset，新Offset使用的是平均值
     */
    private long currentOffset = 0L;

    /**
     * 汇总delay，计算平均delay
     */
    private long delaySum = 0L;

    private int retryCount = 0;

    /**
     * Eight-byte staging area shared by every parser; each read copies a slice in and decodes it
     * at once, so its content only lives until the next copy.
     */
    private byte[] scratchBuffer = new byte[8];

    /**
     * 标记是车机场景
     */
    private boolean isHicar = false;

    /**
     * 决定是否更新码率
     */
    private boolean bitrateUpdatePending = true;

    /**
     * 标记当前是否处于Active状态
     */
    private boolean sessionActive = false;

    /**
     * 标记HandlerThread存活
     */
    private boolean threadRunning = false;

    /**
     * SessionCallback
     */
    private class SessionListenerImpl implements SessionCallback {
        SessionListenerImpl() {
        }

        @Override
        public void onPort(int port) {
            Logger.info(TAG, "onLocalReady.");
        }

        @Override
        public void onError(String msg) {
            Logger.info(TAG, "onRcvError received.");
            stopSession();
        }

        @Override
        public void onConnected() {
            // Must be set before sendDetect, because sendPacket refuses to send while state is
            // STATE_NULL.
            state = STATE_CONNECTED;
            Logger.info(TAG, "onConnected.");

            if (!server) {
                Logger.info(TAG, "start sendDetect.");
                // Only the probing side starts the offset rounds; the timeout set next restarts
                // probing if no reply completes a round.
                sendDetect();

                // 设置120S后超时
                scheduleDetectTimeout();
            }
        }

        @Override
        public void onData(byte[] data) {
            // The boolean result from processRtcp is discarded; bad packets are only logged.
            processRtcp(data);
        }

        @Override
        public void onClosed() {
            Logger.info(TAG, "onClosed received.");
            stopSession();
        }
    }

    /**
     * MsgHandler
     */
    private class RtcpHandler extends Handler {
        RtcpHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // avoid processing message while disconnected
            if (state == STATE_NULL) {
                return;
            }

            // Messages posted before onConnected are also discarded here, not deferred.
            switch (msg.what) {
                case MSG_SEND_SUM:
                    // MSG_SEND_SUM carries the sample count in arg1, the packet length in arg2 and
                    // the raw summary bytes in obj, which processSummary reads at offsets 12 to
                    // 43.
                    sampleCount = msg.arg1;
                    packetLength = msg.arg2;
                    byte[] data = (byte[]) msg.obj;
                    processSummary(data);
                    break;

                case MSG_SEND_DROP_NUM:
                    int cnt = msg.arg1;
                    int drop = msg.arg2;
                    Logger.info(TAG, "MSG_SEND_DROP_NUM received. count " + cnt + ",drop " + drop);

                    // A report is sent only when something was lost; a zero drop count sends
                    // nothing to the peer.
                    if (drop > 0) {
                        sendRcvReport(cnt, drop);
                    }
                    break;

                case MSG_OFFSET_DETECTED:
                    Logger.info(TAG,
                            "handleMessage MSG_OFFSET_DETECTED." + (Long) msg.obj + ",store" + currentOffset);

                    // 通知上层新的offset
                    listener.onOffset((Long) msg.obj);
                    break;

                case MSG_DETECT_TIMEOUT:
                    // Clears the pending T1 so sendDetect's "already sent" guard does not block a
                    // new probe after a lost reply.
                    detectSendTime = 0L;
                    sendDetect();
                    break;

                case MSG_REDO_DETECT:
                    Logger.info(TAG, "MSG_REDO_DETECT received.");
                    sendDetect();
                    break;

                case MSG_NOTIFY_UPDATE:
                    Logger.info(TAG, "MSG_NOTIFY_UPDATE received.");
                    // Re-arms the bitrate gate so the next late report reaches the listener again.
                    bitrateUpdatePending = true;
                    break;
            }
        }
    }

    /**
     * 构造RtcpController对象
     *
     * @param clock 上层回调
     */
    public RtcpController(PlaybackClock clock) {
        // The thread must be running before getLooper is called, or the handler could not be bound
        // to it.
        msgThread = new HandlerThread("RtcpController");
        msgThread.start();
        threadRunning = true;

        msgHandler = new RtcpHandler(msgThread.getLooper());
        listener = clock;
        // sessionActive tracks whether this session still needs closing, so that close is called
        // at most once across sendPacket and stopSession.
        session = new NetSession(new SessionListenerImpl(), false);
        sessionActive = true;
    }

    /**
     * 校验magic字段
     *
     * @param arr 待检测byteArray
     * @param offset 待检测byte起始位置
     * @param str
     *            待校验的Tag
     * @return T/F
     */
    private static boolean checkMagic(byte[] arr, int offset, String str) {
        // Decodes exactly four bytes at offset as UTF-8 and compares them without regard to case,
        // so "PING" matches "ping"; the caller must ensure offset+3 is within the array.
        String rcvMagicStr = new String(
                new byte[]{arr[offset], arr[offset + 1], arr[offset + 2], arr[offset + 3]}, Charset.forName("UTF-8"));

        Logger.info(TAG, "processApp, rcvMagicStr str is " + rcvMagicStr);
        if (!rcvMagicStr.equalsIgnoreCase(str)) {
            Logger.error(TAG, "processApp fail str is " + rcvMagicStr + ",the expect " + str);
            return false;
        }

        return true;
    }

    /**
     * 获取代表不同类型的magic字段
     *
     * @param type RTCP包类型
     * @return 对应magic
     */
    private static byte[] magicForType(int type) {
        // The 4-byte tag written at bytes 8-11 of each packet; receivers check it with checkMagic
        // against the tag for the type they expect.
        switch (type) {
            case PT_RR:
                return "recv".getBytes(Charset.forName("UTF-8"));
            case PT_APP:
                return "late".getBytes(Charset.forName("UTF-8"));
            case PT_RTPFB:
                return "ping".getBytes(Charset.forName("UTF-8"));
            default:
                return "xxxx".getBytes(Charset.forName("UTF-8"));
        }
    }

    /**
     * 构造发送数据包
     *
     * @param type RTCP类型
     * @param field 参数
     * @param param1 第1个long参数
     * @param param2 第2个long参数
     * @param param3 第3个long参数
     * @param param4 第4个long参数
     * @return 发送数据包
     */
    private static byte[] buildRtcpPacket(int type, int field, long param1, long param2, long param3,
                                          long param4) {
        // 生成magic
        byte[] magic = magicForType(type);

        // 每个RTCP是一个包，大端模式序列化字节数组
        byte[] appBytes = new byte[44];
        // Byte 0 is 0x80: version 2 in the top two bits, padding bit clear, which is exactly what
        // processRtcp checks on receipt.
        appBytes[0] = (byte) (2 << 6);
        appBytes[1] = (byte) type;
        // The length in bytes 2-3 is the full 44-byte packet size in bytes, and processRtcp
        // rejects any packet shorter than this value.
        appBytes[2] = (44 >> 8) & 0xFF;
        appBytes[3] = 44 & 0XFF;
        // Each value is written big-endian (most significant byte first); masking with 0xFF keeps
        // only the low eight bits of each shifted value.
        appBytes[4] = (byte) (field >> 24);
        appBytes[5] = (byte) (field >> 16 & 0xFF);
        appBytes[6] = (byte) (field >> 8 & 0xFF);
        appBytes[7] = (byte) (field & 0xFF);
        appBytes[8] = magic[0];
        appBytes[9] = magic[1];
        appBytes[10] = magic[2];
        appBytes[11] = magic[3];
        // The four longs fill bytes 12-19, 20-27, 28-35 and 36-43, the offsets every parser in
        // this class reads from.
        appBytes[12] = (byte) (param1 >> 56);
        appBytes[13] = (byte) (param1 >> 48 & 0xFF);
        appBytes[14] = (byte) (param1 >> 40 & 0xFF);
        appBytes[15] = (byte) (param1 >> 32 & 0xFF);
        appBytes[16] = (byte) (param1 >> 24 & 0xFF);
        appBytes[17] = (byte) (param1 >> 16 & 0xFF);
        appBytes[18] = (byte) (param1 >> 8 & 0xFF);
        appBytes[19] = (byte) (param1 & 0xFF);
        appBytes[20] = (byte) (param2 >> 56);
        appBytes[21] = (byte) (param2 >> 48 & 0xFF);
        appBytes[22] = (byte) (param2 >> 40 & 0xFF);
        appBytes[23] = (byte) (param2 >> 32 & 0xFF);
        appBytes[24] = (byte) (param2 >> 24 & 0xFF);
        appBytes[25] = (byte) (param2 >> 16 & 0xFF);
        appBytes[26] = (byte) (param2 >> 8 & 0xFF);
        appBytes[27] = (byte) (param2 & 0xFF);
        appBytes[28] = (byte) (param3 >> 56);
        appBytes[29] = (byte) (param3 >> 48 & 0xFF);
        appBytes[30] = (byte) (param3 >> 40 & 0xFF);
        appBytes[31] = (byte) (param3 >> 32 & 0xFF);
        appBytes[32] = (byte) (param3 >> 24 & 0xFF);
        appBytes[33] = (byte) (param3 >> 16 & 0xFF);
        appBytes[34] = (byte) (param3 >> 8 & 0xFF);
        appBytes[35] = (byte) (param3 & 0xFF);
        appBytes[36] = (byte) (param4 >> 56);
        appBytes[37] = (byte) (param4 >> 48 & 0xFF);
        appBytes[38] = (byte) (param4 >> 40 & 0xFF);
        appBytes[39] = (byte) (param4 >> 32 & 0xFF);
        appBytes[40] = (byte) (param4 >> 24 & 0xFF);
        appBytes[41] = (byte) (param4 >> 16 & 0xFF);
        appBytes[42] = (byte) (param4 >> 8 & 0xFF);
        appBytes[43] = (byte) (param4 & 0xFF);

        return appBytes;
    }

    /**
     * 发送端汇总摘要结束，需要汇报给客户端。
     */
    private void sendSummary(int trackId) {
        // Guards both divisions below against zero: sumLatency is the throughput divisor and
        // sampleCount is the latency divisor.
        if (sumLatency == 0.0f || sampleCount == 0) {
            Logger.error(TAG, "sendApp failed for invalid param.");
            return;
        }

        // 平均延迟
        long avgLatency = sumLatency / sampleCount;

        // 平均吞吐
        long throughput = sumPacketLength / sumLatency;

        // Example: sumLatency 400, sampleCount 4 and sumPacketLength 80000 give avgLatency 100 and
        // throughput 200, sent with maxLatency and maxThroughput as the third and fourth values.
        byte[] appBytes = buildRtcpPacket(PT_APP, packetLength, avgLatency, maxLatency, throughput,
                maxThroughput);

        Logger.info(TAG, "Send Report avgLatency is " + avgLatency + ",maxLatency " + maxLatency
                + ",avgThroughput " + throughput + ",mMaxThroughput " + maxThroughput);

        sendPacket(appBytes);
    }

    /**
     * 发送数据
     *
     * @param sendBuf
     *            待发送数据
     */
    private void sendPacket(byte[] sendBuf) {
        // Probes and replies triggered before onConnected or after stopSession are dropped here.
        if (state == STATE_NULL) {
            Logger.error(TAG, "sendData failed for invalid state.");
            return;
        }

        boolean result = session.sendData(sendBuf);
        if (!result) {
            // 异常结束，需要触发关闭
            Logger.error(TAG, "sendData failed for error, close now.");
            // A failed send closes the session only once; the state field is not changed here.
            if (sessionActive) {
                sessionActive = false;
                session.close();
            }
        }

        Logger.info(TAG, "sendData is " + Arrays.toString(sendBuf) + ",result " + result);
    }

    /**
     * 发送探测包并记录发送时间T1
     */
    private void sendDetect() {
        // 判断探测是否发送过
        if (detectSendTime != 0) {
            // Only one probe may be outstanding, because processDetectReply matches the echoed T1
            // against this single stored value.
            Logger.error(TAG, "Error, already sent Detect " + detectSendTime);
            return;
        }

        // 发送探测并记录T1
        detectSendTime = SystemClock.uptimeMillis();

        // Only the first value slot is used; the echoing side returns it unchanged as T1 together
        // with its own T2 and T3.
        byte[] appBytes = buildRtcpPacket(PT_RTPFB, 0, detectSendTime, 0L, 0L, 0L);

        Logger.info(TAG, "sendDetect at " + detectSendTime);
        sendPacket(appBytes);
    }

    /**
     * 向消息线程发送消息
     */
    private void sendMessage(int what, Object obj) {
        // Passes only what and obj; arg1 and arg2 stay 0.
        msgHandler.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * 发送接收情况汇报（收包数、丢包数）
     */
    private void sendRcvReport(int cnt, int drop) {
        // Zero received packets leaves no rate to report and is rejected, matching the cnt <= 0
        // rejection in processRcvReport.
        if (cnt == 0) {
            Logger.error(TAG, "sendRcvReport failed for invalid param.");
            return;
        }
        Logger.info(TAG, "sendRcvReport count " + cnt + ",drop " + drop + ",rate "
                + (double) drop / cnt);

        // Count and drop go in the first two value slots, which is where processRcvReport reads
        // them (bytes 12-19 and 20-27).
        byte[] sendBuf = buildRtcpPacket(PT_RR, 0, cnt, drop, 0L, 0L);
        sendPacket(sendBuf);
    }

    /**
     * 从发送方的角度，算出delay和offset
     *
     * @param arr
     *            待看解析的消息
     * @param recvTime
     *            接收到消息的本地时间
     * @param offsetT1
     *            消息中T1的相对索引
     * @param offsetT2
     *            消息中T2的相对索引
     * @param offsetT3
     *            消息中T3的相对索引
     * @return 返回是否正确处理
     */
    private boolean processDetectReply(byte[] arr, long recvTime, int offsetT1, int offsetT2,
                                         int offsetT3) {
        // Offsets 12, 20 and 28 hold T1, T2 and T3 in the echoed packet; a T1 that differs from
        // detectSendTime is a stale or foreign reply, and it is rejected without clearing the
        // pending probe.
        System.arraycopy(arr, offsetT1, scratchBuffer, 0, 8);
        long sendT1 = NetSession.bytesToLong(scratchBuffer);
        if (sendT1 != detectSendTime) {
            Logger.error(TAG, "processDetect fail. read sendT1 " + sendT1 + " expect " + detectSendTime);
            return false;
        }

        System.arraycopy(arr, offsetT2, scratchBuffer, 0, 8);
        long rcvT2 = NetSession.bytesToLong(scratchBuffer);
        System.arraycopy(arr, offsetT3, scratchBuffer, 0, 8);
        long sendT3 = NetSession.bytesToLong(scratchBuffer);

        Logger.info(TAG, "SendT1 " + detectSendTime + ",RcvT2 " + rcvT2 + ",SendT3 " + sendT3 + ",RcvT4 "
                + recvTime);

        // 已收到回复，清除T1
        detectSendTime = 0;

        // 计算Offset和delay
        long delay = ((rcvT2 - sendT1) + (recvTime - sendT3)) / 2;
        // Example: T1=1000, T2=1510, T3=1520, T4=1030 gives delay ((510)+(-490))/2 = 10 and offset
        // (510+490)/2 = 500, so the peer clock reads about 500 ms ahead.
        long offset = ((rcvT2 - sendT1) + (sendT3 - recvTime)) / 2;

        // Samples build up until five replies have arrived; sums and the list are reset together
        // after each averaged round.
        offsetSamples.add(offset);
        offsetSum += offset;
        delaySum += delay;

        int size = offsetSamples.size();
        Logger.info(TAG, "ProcessDetect: loop num " + size + " calc delay is " + delay + ",offset is " + offset);

        // 每5次做一个平均处理
        if (size >= 5) {
            // swap the biggest error offset out
            int index = 0;
            // Finds the sample farthest from the current averaged offset; if all samples equal it,
            // biggestOffset stays 0 and index stays 0, so the first sample is dropped.
            long biggestOffset = 0;
            for (int i = 0; i < size; i++) {
                long value = offsetSamples.get(i);
                if (absDiff(value, currentOffset) > biggestOffset) {
                    biggestOffset = absDiff(value, currentOffset);
                    index = i;
                }
            }

            // 防止极端情况下index大于size()-1
            if (index >= size) {
                index = 0;
            }

            Logger.info(TAG, "AverageOffset drop " + offsetSamples.get(index) + ",from " + currentOffset
                    + ",to " + (offsetSum - offsetSamples.get(index)) / 4);

            // 计算平均Offset和Delay，并用平均值
            currentOffset = (offsetSum - offsetSamples.get(index)) / 4;
            // Example: samples 500, 502, 498, 600, 501 with currentOffset 0 drop 600 and give
            // (2601-600)/4 = 500; delay is averaged over all five without dropping any.
            averageDelay = delaySum / 5;
            // Resetting here starts the next round from an empty set; that round begins only when
            // the detect timeout fires.
            offsetSum = 0;
            delaySum = 0;
            offsetSamples.clear();

            // 通告给上层更新Offset
            sendMessage(MSG_OFFSET_DETECTED, currentOffset);

            // 启动探测超时Timer
            scheduleDetectTimeout();
        } else {
            // 五个探测循环没完成，立即启动下一个loop
            sendDetect();
        }

        // Reached after a matching reply, whether it completed a round or triggered the next
        // probe.
        return true;
    }

    /**
     * 处理上报给Sink的统计消息
     */
    private void processSummary(byte[] data) {
        // Overwrites the summary fields from the posted bytes: offset 12 is the latency sum, 20
        // the max latency, 28 the total bytes and 36 the max throughput.
        System.arraycopy(data, 12, scratchBuffer, 0, 8);
        sumLatency = NetSession.bytesToLong(scratchBuffer);

        System.arraycopy(data, 20, scratchBuffer, 0, 8);
        maxLatency = NetSession.bytesToLong(scratchBuffer);

        System.arraycopy(data, 28, scratchBuffer, 0, 8);
        sumPacketLength = NetSession.bytesToLong(scratchBuffer);

        System.arraycopy(data, 36, scratchBuffer, 0, 8);
        maxThroughput = NetSession.bytesToLong(scratchBuffer);

        Logger.info(TAG,
                "parse MSG_SEND_SUM cnt:" + sampleCount + ",sumLatency" + sumLatency + ",maxLatency"
                        + maxLatency + ", pktLen " + packetLength + ", mSumPktLen" + sumPacketLength
                        + ",mMaxThroughput" + maxThroughput);

        // The trackId argument is not used by sendSummary.
        sendSummary(0);
    }

    /**
     * 处理丢包率上报消息
     */
    private void processRcvReport(byte[] arr, int size) {
        // 28 bytes cover the header, the magic and the two longs at 12 and 20 that are read below.
        if (size < 28) {
            Logger.error(TAG, "processRcvReport fail size " + size + ",expect " + 28);
            return;
        }

        if (!checkMagic(arr, 8, "recv")) {
            Logger.error(TAG, "processRcvReport fail. expect receive magic byte ");
            return;
        }

        System.arraycopy(arr, 12, scratchBuffer, 0, 8);
        long cnt = NetSession.bytesToLong(scratchBuffer);

        System.arraycopy(arr, 20, scratchBuffer, 0, 8);
        long drop = NetSession.bytesToLong(scratchBuffer);
        // A non-positive count would make the rate below meaningless or divide by zero, so the
        // report is dropped.
        if (cnt <= 0) {
            Logger.error(TAG, "processRcvReport fail read count is " + cnt);
            return;
        }

        // Example: cnt 200 and drop 5 report a rate of 0.025 to the listener.
        double rate = (double) drop / cnt;
        Logger.info(TAG, "NotifyRcvReport count " + cnt + ",drop count " + drop + ",rate " + rate);
        listener.onDropRate(rate);
    }

    /**
     * 解析收到的RTCP包
     */
    private boolean processRtcp(byte[] data) {
        // The whole datagram is treated as one packet; compound RTCP packets are not split up.
        int size = data.length;

        // validate header length at least
        if (size < 8) {
            Logger.error(TAG, "processRtcp error: len invalid");
            return false;
        }

        // check numVersion
        if (unsignedByte(data[0]) >> 6 != 2) {
            Logger.error(TAG, "processRtcp error: Unsupported version.");
            return false;
        }

        // check numPaddingBit
        if ((data[0] & 0x20) != 0) {
            Logger.error(TAG, "processRtcp error: pad.");
            return false;
        }

        // validate data length
        int len = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
        // Only rejects packets shorter than the declared length; extra trailing bytes are allowed
        // and ignored.
        if (size < len) {
            Logger.error(TAG, "processRtcp error: length invalid short than hdrlen.");
            return false;
        }

        Logger.error(TAG, "processRtcp type is:" + unsignedByte(data[1]));
        // The type byte is read unsigned, because values of 200 and above are negative as a Java
        // byte.
        switch (unsignedByte(data[1])) {
            case PT_RR:
                processRcvReport(data, size);
                break;
            case PT_APP:
                processLateReport(data, size);
                break;
            case PT_RTPFB:
                processPingDetect(data, size);
                break;
            case PT_SR:
            case PT_SDES:
            case PT_BYE:
            case PT_PSFB: // unsupported
                // Known but unhandled types count as processed so they are not logged as unknown.
                return true;
            default:
                Logger.error(TAG, "processRtcp error:unknown type" + data[1] + ",size " + len);
                return false;
        }

        return true;
    }

    /**
     * 探测得到的offset列表
     */
    private LinkedList<Long> offsetSamples = new LinkedList<>();

    /**
     * 平均delay
     */
    private long averageDelay;

    /**
     * 返回绝对差值
     */
    private long absDiff(long arg1, long arg2) {
        // Computed without Math.abs; with extreme opposite-signed values the subtraction can
        // overflow.
        return arg1 > arg2 ? arg1 - arg2 : arg2 - arg1;
    }

    /**
     * 启动RTCP模块
     *
     * @param device
     *            投屏设备
     * @param port
     *            对方端口
     * @param encryptMode
     *            加密模式
     * @param isServer
     *            是否作为服务端
     * @return 服务端启动结果，-1表示失败
     */
    public int start(ProjectionDevice device, int port, int encryptMode, boolean isServer) {
        // Role and device type must be recorded before the session starts, because onConnected
        // reads server and scheduleUpdateTimeout reads isHicar.
        server = isServer;
        // 设备类型4为车机场景
        isHicar = (device.getDeviceType() == 4);
        Logger.info(TAG, "start as server " + server + ",hicar " + isHicar);
        int localPort = 0;
        // Set before the start, as the connected callback may send the first detect at once.
        session.setEncryptMode(encryptMode);

        if (isServer) {
            // Only the server path produces a local port for the caller; the client connects to
            // the given remote port.
            localPort = session.startServer(device.getLocalIpAddress(), device.getRemoteIpAddress(),
                    device.getSessionKey(), MagicLinkManager.rtcpSessionName,
                    MagicLinkManager.rtcpSessionName);
        } else {
            session.startClient(device.getRemoteIpAddress(), port,
                    device.getSessionKey(), MagicLinkManager.rtcpSessionName,
                    MagicLinkManager.rtcpSessionName);
        }

        // 0 for a client, otherwise whatever startServer returned.
        return localPort;
    }

    /**
     * 停止RTCP
     */
    public void stop() {
        Logger.info(TAG, "calling stop to stop.");
        stopSession();
    }

    private void stopSession() {
        // Can be reached from stop, onError and onClosed; the state, sessionActive and
        // threadRunning flags make repeat calls do nothing further.
        if (state != STATE_NULL) {
            state = STATE_NULL;
            Logger.info(TAG, "stopSession calling stop.");
            if (sessionActive) {
                sessionActive = false;
                session.close();
            }
            msgHandler.removeMessages(MSG_NOTIFY_UPDATE);
            msgHandler.removeMessages(MSG_DETECT_TIMEOUT);
        }

        // Also closes a session that never connected, since state stays STATE_NULL until
        // onConnected.
        if (sessionActive) {
            sessionActive = false;
            Logger.info(TAG, "stop Session before");
            session.close();
            Logger.info(TAG, "stop Session after");
        }

        // quitSafely lets messages already due run first but drops delayed ones, so pending timers
        // do not fire after stop.
        if (msgThread != null && threadRunning) {
            threadRunning = false;
            Logger.info(TAG, "mMsgHandlerThread quit returns : " + msgThread.quitSafely());
        }

    }

    /**
     * 获取消息Handler
     */
    public Handler getHandler() {
        // Messages posted to this handler after stop are not processed, because its looper has
        // quit.
        return msgHandler;
    }

    /**
     * byte -> unsignedByte(int)
     */
    private int unsignedByte(byte value) {
        return value & 0xFF;
    }

    /**
     * Sink端处理发送端上报的汇总信息
     */
    private void processLateReport(byte[] data, int size) {
        // 44 bytes is the full packet built by buildRtcpPacket: header, magic and four longs.
        if (size < 44) {
            Logger.error(TAG, "processApp fail size is " + size + " we expect " + 44);
            return;
        }

        // check APP.name compliance
        if (!checkMagic(data, 8, "late")) {
            Logger.error(TAG, "processApp fail. expect late ");
            return;
        }

        long avgLatency;
        long maxLatency;
        long throughput;
        long maxThroughput;

        System.arraycopy(data, 12, scratchBuffer, 0, 8);
        avgLatency = NetSession.bytesToLong(scratchBuffer);

        System.arraycopy(data, 20, scratchBuffer, 0, 8);
        maxLatency = NetSession.bytesToLong(scratchBuffer);

        // An average above the maximum means the report is inconsistent, so no latency update is
        // made.
        if (avgLatency > maxLatency) {
            Logger.error(TAG, "processApp fail avgLatency " + avgLatency + ",axLatency " + maxLatency);
            return;
        }

        System.arraycopy(data, 28, scratchBuffer, 0, 8);
        throughput = NetSession.bytesToLong(scratchBuffer);

        System.arraycopy(data, 36, scratchBuffer, 0, 8);
        maxThroughput = NetSession.bytesToLong(scratchBuffer);

        // Only four bytes are staged for bytes 4-7, the slot the sender fills with packetLength;
        // the value is only logged.
        System.arraycopy(data, 4, scratchBuffer, 0, 4);
        int len = NetSession.bytesToInt(scratchBuffer);

        Logger.info(TAG,
                "Rcv Report, update Bitrate " + bitrateUpdatePending + ",avgLatency is " + avgLatency
                        + ",maxLatency " + maxLatency + ",len " + len + ",avgThroughput " + throughput
                        + ",mMaxThroughput " + maxThroughput);

        // 平均延迟超过100时强制更新
        bitrateUpdatePending = avgLatency > 100 ? true : bitrateUpdatePending;
        // Reports reach the listener once per timeout window, set by scheduleUpdateTimeout; an
        // average above 100 bypasses the window and restarts it.
        if (bitrateUpdatePending) {
            bitrateUpdatePending = false;

            // 通知上层平均延迟
            listener.onLatencyUpdate(avgLatency);

            // 启动码率更新超时Timer
            scheduleUpdateTimeout();
        }
    }

    /**
     * 处理ping探测包
     */
    private boolean processPingDetect(byte[] data, int size) {
        // 获取本地系统时间
        long recvTime = SystemClock.uptimeMillis();
        // The receive time is taken before any parsing so that T2 or T4 excludes time spent here.
        if (size < 36) {
            Logger.error(TAG, "processDetect fail " + size + ",what expect " + 36);
            return false;
        }

        // ping包的处理
        if (!checkMagic(data, 8, "ping")) {
            Logger.error(TAG, "processDetect fail. expect ping ");
            return false;
        }

        if (!server) {
            // The offsets 12, 20 and 28 mirror the first three value slots written by the echoing
            // side.
            return processDetectReply(data, recvTime, 8 + 4, 8 + 8 + 4, 8 + 8 + 4 + 8);
        } else {
            // Echoes the prober's T1 with local receive time T2 and send time T3; the peer's time
            // values go out unchanged.
            System.arraycopy(data, 12, scratchBuffer, 0, 8);
            long sendT1 = NetSession.bytesToLong(scratchBuffer);
            Logger.info(TAG, "LoopDetect:Sink T1 is " + sendT1 + ",rcv is " + recvTime + "diff "
                    + (sendT1 - recvTime));

            // 回复T1、接收时间T2和发送时间T3
            byte[] appBytes = buildRtcpPacket(PT_RTPFB, 0, sendT1, recvTime, SystemClock.uptimeMillis(),
                    0L);

            sendPacket(appBytes);
            return true;
        }
    }

    /**
     * 启动探测超时Timer
     */
    private void scheduleDetectTimeout() {
        // 防止先前误加入的timeout message、缺省5次loop任务没完成或无ping回复
        msgHandler.removeMessages(MSG_DETECT_TIMEOUT);

        // The earlier removal keeps only one timeout pending, and its firing clears the
        // outstanding probe and starts a new round.
        msgHandler.sendEmptyMessageDelayed(MSG_DETECT_TIMEOUT, QUERYDURATION_TIMEOUT);
    }

    /**
     * 启动码率更新超时Timer
     */
    private void scheduleUpdateTimeout() {
        // The wait between listener latency updates: UPDBITRATE_HISGHT_TIMEOUT when isHicar is
        // set, otherwise UPD_DETECT_INTERVAL_MS.
        int timeOut = isHicar ? UPDBITRATE_HISGHT_TIMEOUT : UPD_DETECT_INTERVAL_MS;

        msgHandler.removeMessages(MSG_NOTIFY_UPDATE);
        msgHandler.sendEmptyMessageDelayed(MSG_NOTIFY_UPDATE, timeOut);
    }
}
