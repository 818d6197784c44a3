/*
 * Receives media over a VTP transport reached through FtSocket native calls, or through a
 * MagicLinkManager session when TorriNiaSession.isMagicLink is set. Static methods manage
 * process-wide state: startVtp starts the transport service, startVtpServer opens one listening
 * socket per channel, and stopVtpServer and stopVtp close them. An instance accepts one connection
 * on its channel's server socket in setupSink and runs readVtpFrames on a background thread,
 * passing each length-prefixed frame to the depacketizer. getNetworkLevel maps round-trip time to
 * a level and keeps recent samples that are printed when an audio frame arrives late.
 */
package receiver;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;

import app.magiclink.MagicLinkManager;
import app.recvqueue.RecvQueue;

import zenravik.report.ProcessReportUtil;

import app.channel.ByteUtils;
import app.log.Logger;

import cast.CastCallback;

import com.hihonor.torrinia.torrinia.TorriNiaSession;
import com.hihonor.torrinia.torrinia.media.receiver.FtSocket;
import com.hihonor.hisightsdk.ProjectionDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class VtpReceiver extends BaseReceiver {
    private static final String TAG = "TorriNia-M-RecvVTP";

    /**
     * True only after FtSocket.startVtp returned 0 outside session mode; stopVtp makes the native
     * stop call only while it is true.
     */
    public static boolean vtpStarted = false;

    /**
     * Shared by all instances: index 0 holds the video server socket and index 1 the audio one,
     * with -1 meaning none is open.
     */
    public static final int[] serverFds = new int[]{-1, -1};

    public boolean isAudio = true;

    /**
     * Both stay -1 until the first audio frame is checked, and while lastTimestamp is -1 no
     * late-frame notice can be logged.
     */
    public long lastTimestamp = -1L;

    public long lastLocalTime = -1L;

    /**
     * Guards netStatQueue between recordNetStat and logNetStats.
     */
    public final Object lock = new Object();

    public static final int[] serverPorts = new int[]{-1, -1};

    /**
     * The accepted connection; -1 when none is open, which also makes getNetworkLevel report 4.
     */
    public int socketFd = -1;

    /**
     * Chooses the serverFds slot that setupSink accepts on: only 1 selects audio, and any other
     * value selects the video slot.
     */
    public int socketIndex = 0;

    /**
     * Holds at most ten (rtt, loss rate) pairs, oldest first.
     */
    public final Queue<Pair<Integer, Integer>> netStatQueue = new LinkedList<>();

    public VtpReceiver(RecvQueue frameQueue, CastCallback listener, int deviceType, byte[] spspps,
        Handler handler, boolean isVideoReceiver) {
        super(frameQueue, listener, deviceType, spspps, handler, isVideoReceiver);
        Logger.info(TAG, "TorriNiaVtpReceiver Constructor out");
    }

    /**
     * In session mode nothing is started and true is returned with vtpStarted left false, so a
     * later stopVtp makes no native stop call.
     */
    public static boolean startVtp() {
        Logger.info(TAG, "startVtp");
        if (TorriNiaSession.isMagicLink) {
            vtpStarted = false;
            Logger.info(TAG, "startVtp in, return directly if magiclink.");
            return true;
        }
        int ret = FtSocket.startVtp();
        if (ret != 0) {
            vtpStarted = false;
            Logger.error(TAG, "ERROR : startVtp in, startVtp error");
            return false;
        }
        vtpStarted = true;
        Logger.info(TAG, "startVtp in, startVTP success");
        return true;
    }

    /**
     * Returns the bound local port of the new listening socket, or -1 if creating, binding or
     * listening fails; after a bind or listen failure the slot is closed and reset to -1. In
     * session mode nothing is opened and 10000 is returned.
     */
    public static int startVtpServer(String bindAddress, boolean isAudio) {
        Logger.info(TAG, "startVtpServer, isAudio " + isAudio);
        if (TorriNiaSession.isMagicLink) {
            Logger.info(TAG, "startVtpServer in, return MAGICLINK_USED_PORT.");
            return 10000;
        }
        serverFds[isAudio ? 1 : 0] = FtSocket.ftSocket();
        if (-1 == serverFds[isAudio ? 1 : 0]) {
            Logger.error(TAG, "ERROR : ft socket error");
            return -1;
        }
        FtSocket.setIpTos(serverFds[isAudio ? 1 : 0], 0xBC);
        // Port 0 lets the system choose the port, which is why it is read back with getLocalPort
        // once listening.
        if (-1 == FtSocket.bind(serverFds[isAudio ? 1 : 0], bindAddress, 0)) {
            Logger.error(TAG, "ERROR : ft socket bind error");
            FtSocket.close(serverFds[isAudio ? 1 : 0]);
            serverFds[isAudio ? 1 : 0] = -1;
            return -1;
        }
        // Allows up to 10 pending connections in the backlog.
        if (0 != FtSocket.listen(serverFds[isAudio ? 1 : 0], 10)) {
            Logger.error(TAG, "ERROR : ft socket listen error");
            FtSocket.close(serverFds[isAudio ? 1 : 0]);
            serverFds[isAudio ? 1 : 0] = -1;
            return -1;
        }
        serverPorts[isAudio ? 1 : 0] = FtSocket.getLocalPort(serverFds[isAudio ? 1 : 0]);
        return serverPorts[isAudio ? 1 : 0];
    }

    /**
     * stop Vtp server and service
     *
     * @param isBlocked block or not
     */
    public static void stopVtp(boolean isBlocked) {
        Logger.info(TAG, "stopVtp in , the value of isBlocked is " + isBlocked);
        if (TorriNiaSession.isMagicLink) {
            vtpStarted = false;
            Logger.info(TAG, "stopVtp, return directly if magiclink.");
            return;
        }
        // Closes any server socket still open in either slot before stopping the service, and logs
        // each one found as an error.
        int vtpType = 0;
        while (vtpType < 2) {
            if (serverFds[vtpType] != -1) {
                Logger.error(TAG, "ERROR: server fd(" + serverFds[vtpType] +
                    ") has not been closed!");
                FtSocket.close(serverFds[vtpType]);
                serverFds[vtpType] = -1;
                serverPorts[vtpType] = -1;
            }
            vtpType++;
        }
        if (vtpStarted) {
            if (isBlocked) {
                FtSocket.stopVtpBlocked();
            } else {
                FtSocket.stopVtp();
            }
        }
        vtpStarted = false;
    }

    public static void stopVtpServer(boolean isAudio) {
        Logger.info(TAG, "stopVtpServer, isAudio " + isAudio);
        if (TorriNiaSession.isMagicLink) {
            Logger.info(TAG, "stopVtpServer, return directly if magiclink.");
            return;
        }
        // Clears the port together with the descriptor, so serverPorts never reports a port for a
        // closed socket.
        if (serverFds[isAudio ? 1 : 0] != -1) {
            FtSocket.close(serverFds[isAudio ? 1 : 0]);
            serverFds[isAudio ? 1 : 0] = -1;
            serverPorts[isAudio ? 1 : 0] = -1;
        }
    }

    /**
     * Each call samples rtt and loss rate from the connection and records them. Levels by rtt:
     * below 80 gives 4, below 160 gives 3, below 300 gives 2, and anything else gives 1; for
     * example, rtt 150 returns 3 and rtt 300 returns 1. Loss rate is recorded and logged but never
     * changes the level.
     */
    @Override
    public int getNetworkLevel() {
        if (socketFd == -1) {
            return 4;
        }
        int rtt = FtSocket.getRttFromFillp(socketFd);
        int lostRate = FtSocket.getRecvLossRateFromFillp(socketFd);
        recordNetStat(rtt, lostRate);
        if (rtt >= 80) {
            Logger.info(TAG, "rtt: " + rtt + ", lost rate: " + lostRate);
        }
        if (rtt < 80) {
            return 4;
        }
        if (rtt < 160) {
            return 3;
        }
        if (rtt < 300) {
            return 2;
        }
        return 1;
    }

    /**
     * accept the VTP connection and receive frames on a background thread
     *
     * @param peer videoChannel peer
     * @param videoPort videoChannel port
     * @return always true
     */
    @Override
    public boolean setupSink(ProjectionDevice peer, int videoPort) {
        // Drops any earlier accepted connection before waiting for a new one.
        if (!TorriNiaSession.isMagicLink && socketFd != -1) {
            FtSocket.close(socketFd);
            socketFd = -1;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(-15);
                } catch (IllegalArgumentException e) {
                    Logger.error(TAG, "ERROR : setThreadPriority Exception : "
                        + e.toString());
                } catch (SecurityException e) {
                    Logger.error(TAG, "ERROR : setThreadPriority Exception : "
                        + e.toString());
                }
                if (TorriNiaSession.isMagicLink) {
                    ProcessReportUtil.getEntry().setConnectStartTime(System.currentTimeMillis());
                    // In session mode a result of -2 ends the thread with no callback; any other
                    // result is treated as connected.
                    int result = sessionManager.openSession(
                        MagicLinkManager.vtpSessionName,
                        MagicLinkManager.vtpSessionName, TorriNiaSession.magicDeviceId);
                    if (result == -2) {
                        Logger.error(TAG, "openSession VTP is not opened in this time then return.");
                        return;
                    }
                } else {
                    int index = socketIndex == 1 ? 1 : 0;
                    // Blocks until a peer connects to the server socket that startVtpServer opened
                    // for this slot.
                    socketFd = FtSocket.accept(serverFds[index]);
                    if (-1 == socketFd) {
                        if (listener != null) {
                            listener.onConnectedFail();
                        }
                        Logger.error(TAG, "ERROR : ft socket accept error");
                        return;
                    }
                    FtSocket.setIpTos(socketFd, 0xBC);
                }
                // With a null listener nothing is reported, receiving stays false and no frames
                // are read.
                if (listener != null) {
                    listener.onConnectedSuccess();
                    receiving = true;
                    Logger.info(TAG, "ft socket accept success!");
                    readVtpFrames();
                    Logger.info(TAG, "TorriNiaVtpReceiver stop recv");
                }
            }
        }, "TorriNiaVtpReceiver").start();
        return true;
    }

    /**
     * accept the VTP connection for the given channel
     *
     * @param peer videoChannel peer
     * @param videoPort videoChannel port
     * @param isAudioChannel audio flag
     * @return always true
     */
    @Override
    public boolean setupSinkMode(ProjectionDevice peer, int videoPort, boolean isAudioChannel) {
        // Must run before setupSink so that the worker thread accepts on the right serverFds slot
        // and the late-frame check knows which channel it is on.
        isAudio = isAudioChannel;
        socketIndex = isAudioChannel ? 1 : 0;
        mediaType = isAudioChannel ? "Audio" : "Video";
        return setupSink(peer, videoPort);
    }

    @Override
    public void stopReceiver() {
        super.stopReceiver();
        if (TorriNiaSession.isMagicLink) {
            Logger.info(TAG, "stopReceiver, return directly if magiclink.");
            return;
        }
        if (socketFd != -1) {
            FtSocket.close(socketFd);
            socketFd = -1;
        }
    }

    @Override
    public void setRtcpOffset(long offset) {
        super.setRtcpOffset(offset);
    }

    /**
     * Drops the oldest samples until fewer than ten remain, then appends, so the queue never
     * exceeds ten entries.
     */
    public final void recordNetStat(int rtt, int lost) {
        synchronized (lock) {
            while (netStatQueue.size() >= 10) {
                netStatQueue.poll();
            }
            netStatQueue.offer(new Pair<Integer, Integer>(rtt, lost));
        }
    }

    /**
     * Unlike the TCP loop, every error here ends the loop with only a log entry and no listener
     * callback. In session mode MagicLinkManager.takeVtpFrameGroup takes the frames instead.
     */
    public final void readVtpFrames() {
        if (TorriNiaSession.isMagicLink) {
            sessionManager.takeVtpFrameGroup(MagicLinkManager.vtpSessionName, this);
            return;
        }
        while (receiving) {
            Logger.debug(TAG, "[" + mediaType + "] VTP read Byte start.");
            long startTime = System.nanoTime() / 1000;
            byte[] headBuf;
            try {
                // An IOException is folded into a null header, so both cases leave through the
                // same check below.
                headBuf = readVtpBytes(socketFd, 4);
            } catch (IOException e) {
                headBuf = null;
            }
            if (headBuf == null || headBuf.length != 4) {
                Logger.error(TAG, "ERROR : startRecv head length is error");
                return;
            }
            int frameLen = ByteUtils.bytesToInt(headBuf);
            if (frameLen <= 0 || frameLen > 10485760) {
                Logger.error(TAG, "ERROR : startRecv illegal frameLength " + frameLen);
                return;
            }
            try {
                byte[] frame = readVtpBytes(socketFd, frameLen);
                long networkTransTime = System.nanoTime() / 1000 - startTime;
                Logger.debug(TAG, "[" + mediaType + "] VTP read Byte done, " +
                    "frameLength: " + frameLen);
                depacketizer.depacketize(frame, networkTransTime);
                // The transit check below runs only on the audio channel, and only when the
                // depacketizer reports a timestamp different from the last one checked.
                if (!isAudio) {
                    continue;
                }
                long timestamp = depacketizer.getTimestamp(true);
                if (timestamp == lastTimestamp) {
                    continue;
                }
                // frame network transmission cost time, MicroSecond
                long localTransTime = SystemClock.uptimeMillis() * 1000; // MicroSecond
                // Change in local time minus change in timestamp since the last checked frame,
                // both in microseconds. Example: previous local 1,000,000 and timestamp 400,000,
                // now local 1,080,000 and timestamp 420,000; diff is 80,000 minus 20,000, which is
                // 60,000. That is above 50,000, so the notice logs 60 ms and prints the recent
                // network samples.
                long diff = (localTransTime - timestamp) - (lastLocalTime - lastTimestamp);
                if (diff > 50000 && lastTimestamp != -1) {
                    Logger.info(TAG, "NOTICE : video frame network transmission takes too long, " +
                        "diff is " + diff / 1000 + " ms, timestamp is " + timestamp +
                        ", frameLength is " + frameLen);
                    logNetStats();
                }
                Logger.debug(TAG, "VTP RtpDepacketizer done, frame network transmission diff is " +
                    diff / 1000 + " ms, timestamp is " + timestamp +
                    ", frameLength is " + frameLen);
                lastTimestamp = timestamp;
                lastLocalTime = localTransTime;
            } catch (IOException e) {
                Logger.error(TAG, "ERROR : startRecv " + "frame IOException : " + e.toString());
                return;
            }
        }
    }

    /**
     * Collects chunks from FtSocket.recv, asking each time only for the bytes still missing, until
     * totalLength bytes have arrived; a null chunk closes the buffer and throws IOException.
     * Example: totalLength 4 with chunks of 1 and 3 bytes returns after two calls.
     */
    public final byte[] readVtpBytes(int fd, int totalLength) throws IOException {
        int hasRead = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (hasRead < totalLength) {
            byte[] tmpBuf = FtSocket.recv(fd, totalLength - hasRead, 0);
            if (tmpBuf == null) {
                bos.close();
                throw new IOException();
            }
            hasRead += tmpBuf.length;
            bos.write(tmpBuf, 0, tmpBuf.length);
        }
        byte[] byteArray = bos.toByteArray();
        bos.close();
        return byteArray;
    }

    /**
     * Prints the stored samples oldest first, numbered from 1, under the same lock that
     * recordNetStat takes.
     */
    public void logNetStats() {
        synchronized (lock) {
            Logger.info(TAG, "recordRecentNetworkStatInfo in, we have recent " + netStatQueue.size() +
                " second VTP NetworkResultData");
            int count = 1;
            Iterator<Pair<Integer, Integer>> it = netStatQueue.iterator();
            while (it.hasNext()) {
                Pair<Integer, Integer> item = it.next();
                Logger.info(TAG, "recordRecentNetworkStatInfo, " + "index " + count +
                    ", VTP rtt: " + item.first + ", lost rate: " + item.second);
                count++;
            }
        }
    }
}
