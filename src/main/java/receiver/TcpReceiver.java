/*
 * Connects to the peer on a background thread and then pulls frames off the link until told to
 * stop. Each frame on the stream is a 4-byte length header decoded by ByteUtils.bytesToInt,
 * followed by that many bytes. readFrames reads the body with readBytes and hands it, with the
 * time spent reading, to the inherited depacketizer. The listener hears of success, failure and
 * data errors only through callbacks. stopReceiver clears receiving and closes the stream and
 * socket so that the loop ends.
 */
package receiver;

import android.os.Handler;
import android.text.TextUtils;

import app.magiclink.MagicLinkManager;
import app.recvqueue.RecvQueue;

import zenravik.report.ProcessReportUtil;

import app.channel.ByteUtils;
import app.log.Logger;

import cast.CastCallback;

import com.hihonor.torrinia.torrinia.TorriNiaSession;
import com.hihonor.hisightsdk.ProjectionDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.IllegalBlockingModeException;

/**
 * Receives length-prefixed frames over a plain TCP socket, or through the MagicLink session when
 * TorriNiaSession.isMagicLink is set.
 */
public class TcpReceiver extends BaseReceiver {
    private static final String TAG = "TorriNia-M-RecvTCP";

    /**
     * Filled from the device in setupTcpSink and used only to bind a newly created socket; an
     * empty value ends the worker thread before connecting.
     */
    public String localIp = null;

    public InputStream inputStream = null;

    /**
     * May be supplied by the caller; when null the worker thread creates and binds one, and
     * closeSocket sets it back to null.
     */
    public Socket socket = null;

    public TcpReceiver(RecvQueue frameQueue, CastCallback listener, int deviceType, byte[] spspps,
        Handler handler, boolean isVideoReceiver) {
        super(frameQueue, listener, deviceType, spspps, handler, isVideoReceiver);
        Logger.info(TAG, "TorriNiaTCPController Constructor out");
    }

    /**
     * set tcp connection
     *
     * @param port tcp port
     * @param dev the peer device
     * @param s tcp socket
     * @param enableVideo is_video
     * @return always true, the connection is made on a background thread
     */
    @Override
    public boolean setupTcpSink(ProjectionDevice dev, int port, Socket s, boolean enableVideo) {
        Logger.info(TAG, "setupInSink in");
        final int tcpPort = port;
        String localIpAddress = dev.getLocalIpAddress();
        final String remoteIpAddress = dev.getRemoteIpAddress();
        localIp = localIpAddress;
        socket = s;
        mediaType = enableVideo ? "Video" : "Audio";
        // Connecting and reading block, so they run on their own thread. The caller learns the
        // outcome only through listener callbacks: onConnectedSuccess on connect, onConnectedFail on
        // failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(-15);
                ProcessReportUtil.getEntry().setConnectStartTime(System.currentTimeMillis());
                ProcessReportUtil.getEntry().setMediaConnectStartTime(System.currentTimeMillis());
                // In session mode no socket is made: a result of -2 ends the thread with no
                // listener callback, and any other result counts as connected before frames are
                // taken from the session.
                if (TorriNiaSession.isMagicLink) {
                    int result = sessionManager.openSession(
                        MagicLinkManager.tcpSessionName,
                        MagicLinkManager.tcpSessionName, TorriNiaSession.magicDeviceId);
                    if (result == -2) {
                        Logger.error(TAG, "openSession TCP is not opened in this time then return.");
                        return;
                    }
                    listener.onConnectedSuccess();
                    receiving = true;
                    Logger.info(TAG, "magic connect success");
                    readFrames();
                    Logger.info(TAG, "TorriNiaTcpReceiver magic stop recv");
                } else {
                    try {
                        // Binding to port 0 lets the system pick a free local port while fixing
                        // the local address, so the connection leaves from the address the device
                        // reported.
                        if (socket == null) {
                            socket = new Socket();
                            if (TextUtils.isEmpty(localIp)) {
                                Logger.error(TAG, "ERROR : mLocalIp isEmpty");
                                return;
                            }
                            socket.bind(new InetSocketAddress(localIp, 0));
                        }
                        socket.setSendBufferSize(1024 * 1024);
                        socket.setReceiveBufferSize(10 * 1024 * 1024);
                        InetSocketAddress address = new InetSocketAddress(remoteIpAddress, tcpPort);
                        // Waits at most 60000 ms; a timeout surfaces as an IOException and lands
                        // in the catch blocks below.
                        socket.connect(address, 60000);
                        if (!socket.isConnected()) {
                            Logger.error(TAG, "ERROR : onSocketConnectFail");
                            listener.onConnectedFail();
                            closeSocket();
                            return;
                        }
                        socket.setKeepAlive(true);
                        socket.setTcpNoDelay(true);
                        socket.setTrafficClass(0xBC);
                        // Set before readFrames is entered, since its loop runs only while this is
                        // true.
                        receiving = true;
                        inputStream = socket.getInputStream();
                        // Recorded only on the plain TCP path; the session path stamps no media
                        // connect end time here.
                        ProcessReportUtil.getEntry().setMediaConnectEndTime(System.currentTimeMillis());
                        Logger.info(TAG, "connect success");
                        listener.onConnectedSuccess();
                        if (inputStream != null) {
                            // Blocks this thread until the loop ends through stopReceiver, an I/O
                            // error or an illegal length.
                            readFrames();
                        }
                        Logger.info(TAG, "TorriNiaTcpReceiver stop recv");
                    } catch (IOException e) {
                        Logger.error(TAG, "ERROR : connect fail : " + e.toString());
                        closeSocket();
                        listener.onConnectedFail();
                    } catch (SecurityException e) {
                        Logger.error(TAG, "ERROR : connect fail : " + e.toString());
                        closeSocket();
                        listener.onConnectedFail();
                    } catch (IllegalArgumentException e) {
                        Logger.error(TAG, "ERROR : connect fail : " + e.toString());
                        closeSocket();
                        listener.onConnectedFail();
                    } catch (IllegalBlockingModeException e) {
                        Logger.error(TAG, "ERROR : connect fail : " + e.toString());
                        closeSocket();
                        listener.onConnectedFail();
                    }
                }
            }
        }, "TorriNiaTcpReceiver").start();
        Logger.info(TAG, "setupInSink end");
        return true;
    }

    /**
     * Passing no socket means the worker always creates and binds its own, and enableVideo true
     * always labels the channel as video.
     */
    @Override
    public boolean setupSink(ProjectionDevice dev, int port) {
        return setupTcpSink(dev, port, null, true);
    }

    /**
     * stop receiver
     *
     */
    @Override
    public void stopReceiver() {
        super.stopReceiver();
        // Closing the stream and socket makes a read blocked in readFrames throw, so the loop
        // leaves through its IOException branch instead of waiting for another frame;
        // onDisconnected is reported even when closing threw.
        try {
            if (inputStream != null) {
                inputStream.close();
            } else {
                Logger.error(TAG, "ERROR : stopReceiver, inputStream is null");
            }
            closeSocket();
        } catch (IOException e) {
            Logger.error(TAG, "ERROR : stopReceiver IOException : " + e.toString());
        }
        listener.onDisconnected();
    }

    @Override
    public void setRtcpOffset(long offset) {
        super.setRtcpOffset(offset);
    }

    /**
     * The field is cleared only after a successful close; if close throws, socket keeps the old
     * reference.
     */
    public final void closeSocket() {
        Logger.info(TAG, "closeSocket in");
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                Logger.error(TAG, "ERROR : closeSocket IOException : " + e.toString());
            }
        } else {
            Logger.error(TAG, "ERROR : closeSocket, mSocket is null");
        }
    }

    /**
     * In session mode MagicLinkManager.takeTcpFrameGroup receives this receiver and does the
     * reading, and this method returns as soon as that call does.
     */
    public final void readFrames() {
        if (TorriNiaSession.isMagicLink) {
            sessionManager.takeTcpFrameGroup(MagicLinkManager.tcpSessionName, this);
            return;
        }
        while (receiving) {
            try {
                Logger.debug(TAG, "[" + mediaType + "] TCP readByte start.");
                // Microseconds: nanoTime divided by 1000, taken before the header read, so btTime
                // covers both the header and body reads of this frame.
                long startTime = System.nanoTime() / 1000;
                byte[] headBytes = readBytes(inputStream, 4);
                int frameLen = ByteUtils.bytesToInt(headBytes);
                // The length must be in 1..10485760 (10 MiB). Anything else ends the loop with
                // onDataError, because the stream can no longer be framed.
                if (frameLen <= 0 || frameLen > 10485760) {
                    Logger.error(TAG, "ERROR : startRecv illegal frameLength " + frameLen);
                    listener.onDataError();
                    return;
                }
                byte[] frame = readBytes(inputStream, frameLen);
                // Zero means the first-frame wait has not been stamped, so only the first frame
                // seen while the value is zero sets these two times.
                if (ProcessReportUtil.getEntry().getFirstFrameWaitEndTime() == 0L) {
                    ProcessReportUtil.getEntry().setFirstFrameWaitEndTime(System.currentTimeMillis());
                    ProcessReportUtil.getEntry().setFirstFrameReceiveStartTime(System.currentTimeMillis());
                }
                // Example: start at 1,000,000 µs and body done at 1,002,500 µs gives btTime 2500
                // µs.
                long btTime = System.nanoTime() / 1000 - startTime;
                Logger.debug(TAG, "[" + mediaType + "] TCP readByte done, frameLength: "
                    + frameLen);
                depacketizer.depacketize(frame, btTime);
            } catch (IOException e) {
                Logger.error(TAG, "ERROR : startRecv " + "IOException : " + e.toString());
                listener.onDataError();
                return;
            }
        }
    }

    /**
     * A single read may return fewer bytes than asked for, so this loops until totalLength bytes
     * have arrived, and throws if the stream ends first.
     */
    public final byte[] readBytes(InputStream inputStream, int totalLength) throws IOException {
        if (inputStream == null) {
            Logger.error(TAG, "readByte in, inputStream is null.");
            return null;
        }
        // Example: totalLength 8, first read returns 3, so remain is 5 and offset 3; the second
        // read returns 5, remain becomes 0 and the loop breaks.
        int remainLength = totalLength;
        byte[] receiveBytes = new byte[totalLength];
        int offset = 0;
        while (true) {
            int tempLength = inputStream.read(receiveBytes, offset, remainLength);
            if (tempLength == -1) {
                throw new IOException("stream ended after " + offset + " of " + totalLength + " bytes");
            }
            remainLength -= tempLength;
            if (remainLength == 0) {
                break;
            }
            // offset advances only while bytes are still due, so it always marks where the next
            // read writes.
            offset += tempLength;
        }
        return receiveBytes;
    }
}
