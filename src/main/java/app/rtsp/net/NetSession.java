/*
 * Carries length-prefixed frames between two peers, either over TCP (dialing out in startClient,
 * or accepting one peer in startServer) or through a MagicLinkManager session when
 * TorriNiaSession.isMagicLink is set. Each start method launches a thread that connects, queues a
 * connected event, then runs receiveLoop. In TCP mode receiveLoop reads a 4-byte big-endian length
 * and that many bytes, decrypts them with CipherSuite when encryptMode is positive and a key is
 * held, and queues them as data. A MessageHandler on its own HandlerThread delivers these events
 * to the SessionCallback, so callbacks run off the socket thread. sendData writes the same
 * length-then-payload layout, and close stops the loop, closes sockets, clears the key and quits
 * the message thread.
 */
package app.rtsp.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.crypto.CipherSuite;
import app.magiclink.MagicLinkManager;

import app.channel.ByteUtils;
import app.log.Logger;

import com.hihonor.torrinia.torrinia.TorriNiaSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetSession {

    /**
     * Message codes dispatched by MessageHandler.handleMessage to the matching SessionCallback
     * method.
     */
    private static final int MSG_CONNECTED = 1;
    private static final int MSG_DATA_COME = 2;
    private static final int MSG_LOCAL_READY = 4;

    /**
     * Upper bound for a frame's payload length and for any single read request; receiveLoop also
     * sizes its reusable frame buffer to it.
     */
    private static final int MAX_READ_LENGTH = 65000;
    private static final String TAG = "TorriNia-RTSP-Net";

    /**
     * Bound to msgThread's looper; sendMessage and postMessage queue events here so callbacks run
     * on that thread rather than on a socket thread.
     */
    public Handler handler;
    public SessionCallback callback = null;
    /**
     * Stays -1 until startServer binds; then holds the port the system chose for the bind to port
     * 0.
     */
    public int localPort = -1;
    /**
     * Server mode uses serverSocket and the accepted clientSocket; client mode uses connSocket.
     */
    public ServerSocket serverSocket = null;
    public Socket clientSocket = null;
    public Socket connSocket = null;
    public HandlerThread msgThread;
    /**
     * Set by connectRemote or the accept thread and read by readStream; it is the raw socket
     * stream in client mode but a BufferedInputStream in server mode.
     */
    public InputStream inputStream;

    /**
     * Null until a TCP connection is set up; sendData refuses to send over TCP while it is null.
     */
    public BufferedOutputStream outputStream;

    // control receiving loop running, it depends on whether the connection has been established.
    public volatile boolean receiving = false;

    // for encryption
    public volatile int encryptMode = 0;
    /**
     * A copy of the key given to a start method; closeConnSocket and closeServerSocket overwrite
     * its bytes with zeros in place.
     */
    public byte[] cryptoKey;

    /**
     * Only sendData reads this flag, so incoming frames are still decrypted while outgoing ones go
     * out as plaintext.
     */
    public volatile boolean bypassCrypto = false;

    // distinguishes rtcp and rtsp in the logs
    public String logPrefix = "";

    // the magic link session this link was started on, used by sendData in magic link mode
    public String sessionName;

    /**
     * Used for opening, sending and receiving when TorriNiaSession.isMagicLink is set.
     */
    public MagicLinkManager sessionHelper = MagicLinkManager.getInstance();

    /**
     * The message thread starts here so that handler exists before any start method queues an
     * event; isRtsp only picks the log prefix.
     */
    public NetSession(SessionCallback sessionCallback, boolean isRtsp) {
        Logger.info(TAG, "NetSessionImpl construct isRtsp " + isRtsp);
        logPrefix = (isRtsp ? "rtsp" : "rtcp") + ":";

        msgThread = new HandlerThread("NetSessionImpl");
        msgThread.start();
        handler = new MessageHandler(msgThread.getLooper());
        callback = sessionCallback;
    }

    /**
     * Any value above zero turns on CipherSuite for both directions outside magic link mode, as
     * long as a key is held; the value is passed on as the cipher mode.
     */
    public void setEncryptMode(int mode) {
        encryptMode = mode;
    }

    /**
     * Returns 0 at once; whether the connection succeeds is reported later through the callback.
     * Cloning the key keeps the later zeroing on close away from the caller's array.
     */
    public int startClient(final String remoteIp, final int port, byte[] key, final String sessionName,
        final String deviceName) {
        Logger.info(TAG, logPrefix + "Start client remote " + ByteUtils.maskAddress(remoteIp) + ",port " + port);
        this.sessionName = sessionName;
        if (key != null) {
            cryptoKey = key.clone();
            Logger.info(TAG, "clone");
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                // A failed TCP connect has already reported onClosed; a magic link open that
                // returns -2 just ends the thread without any callback.
                if (!connectRemote(remoteIp, port, sessionName, deviceName)) {
                    return;
                }
                Logger.info(TAG, logPrefix + "connect success");

                // When extInfo is set in magic link mode, no connected event is queued here.
                if (TorriNiaSession.isMagicLink) {
                    if (TextUtils.isEmpty(TorriNiaSession.extInfo)) {
                        NetSession.this.sendMessage(MSG_CONNECTED);
                    }
                } else {
                    // The socket travels as the message object, but the handler does not read it
                    // for this code.
                    postMessage(MSG_CONNECTED, connSocket);
                }

                // Blocks this thread until receiving stops.
                receiveLoop(sessionName);
                Logger.warn(TAG, logPrefix + "thread finished");
            }
        };
        thread.start();
        return 0;
    }

    /**
     * Returns true when the session is ready to receive. In magic link mode a non-empty extInfo
     * skips opening, and only the code -2 from openSession counts as failure.
     */
    public final boolean connectRemote(String remoteIp, int port, String sessionName, String deviceName) {
        Logger.info(TAG, logPrefix + "Start connect remote " + ByteUtils.maskAddress(remoteIp) + ",port " + port);
        if (TorriNiaSession.isMagicLink) {
            if (!TextUtils.isEmpty(TorriNiaSession.extInfo)) {
                return true;
            }
            int openSessionCode = sessionHelper.openSession(sessionName, deviceName, TorriNiaSession.magicDeviceId);
            if (openSessionCode == -2) {
                // Logs only the part of the name after its 33rd character, so the name must be at
                // least 33 characters long.
                Logger.warn(TAG, "openSession " + sessionName.substring(33) + " is not opened in this time then return.");
                return false;
            }
        } else {
            try {
                connSocket = new Socket();
                InetSocketAddress socketAddress = new InetSocketAddress(remoteIp, port);
                Logger.info(TAG, logPrefix + "Connect socket, begin connect.");
                // Waits up to 60 seconds; a timeout or refusal throws and is handled by the catch
                // below.
                connSocket.connect(socketAddress, 60000);
                if (connSocket == null || !connSocket.isConnected()) {
                    Logger.warn(TAG, logPrefix + "onSocketConnectFail");
                    closeConnSocket();
                    callback.onClosed();
                    return false;
                }
                // 0xB8 is DSCP value 46 shifted left by two bits, with the two ECN bits left at
                // zero.
                connSocket.setTrafficClass(0xB8); // DSCP EF
                // Disables Nagle's algorithm so the small length prefix and the frames go out
                // without batching delay.
                connSocket.setTcpNoDelay(true);
                connSocket.setKeepAlive(true);
                inputStream = connSocket.getInputStream();
                // Buffered, which is why sendData flushes explicitly after each write.
                outputStream = new BufferedOutputStream(connSocket.getOutputStream());

            } catch (IOException | UnsupportedOperationException | IllegalBlockingModeException | IllegalArgumentException e) {
                // Each failure closes the socket, clears the key and reports onClosed, like the
                // not-connected branch above.
                Logger.warn(TAG, logPrefix + "Connect fail remote " + ByteUtils.maskAddress(remoteIp) + ",port " + port
                        + ",is connected  " + connSocket.isConnected() + ",port=" + connSocket.getPort() + ",localPort="
                        + connSocket.getLocalPort());
                closeConnSocket();
                callback.onClosed();
                return false;
            }
        }
        return true;
    }

    // receive data
    public final void receiveLoop(String sessionName) {
        Logger.info(TAG, logPrefix + "Begin receiving data: ");
        receiving = true;
        int readBytes;
        int pktLen;
        int pktValueLen;
        // frame is reused for every frame, so each payload is copied into its own array before it
        // is queued for the handler thread.
        byte[] len = new byte[4];
        byte[] frame = new byte[MAX_READ_LENGTH];
        if (!TorriNiaSession.isMagicLink) {
            // close() clears receiving, but a read that is already blocked only returns once the
            // socket or stream is closed.
            while ((receiving) && (inputStream != null || TorriNiaSession.isMagicLink)) {
                // A short read of the length prefix is completed by further reads, as the payload is.
                for (pktValueLen = 0; pktValueLen < 4; pktValueLen += readBytes) {
                    // Asks for the 4 - pktValueLen bytes still missing at offset pktValueLen; for
                    // example, after a 3-byte read the next call asks for 1 byte at offset 3.
                    readBytes = readStream(len, pktValueLen, 4);
                    if (readBytes == -1) {
                        break;
                    }
                }
                Logger.info(TAG, "readStream read PktLen len " + pktValueLen);
                // On -1 the inner loop breaks before adding, so pktValueLen holds only the bytes
                // actually read.
                if (pktValueLen != 4) {
                    Logger.warn(TAG, logPrefix + "ReadFail: read expect 4, but read is " + pktValueLen);
                    break;
                }
                // A length with its top bit set comes out negative: the payload loop then runs
                // zero times and the mismatch check below ends the loop. A zero length gives an
                // empty frame that is still passed to decrypt.
                pktLen = bytesToInt(len);
                if (pktLen > MAX_READ_LENGTH) {
                    Logger.warn(TAG, logPrefix + "ReadFail: invalid frame length " + pktLen);
                    break;
                }
                for (pktValueLen = 0; pktValueLen < pktLen; pktValueLen += readBytes) {
                    // Requests the pktLen - pktValueLen bytes still missing into frame at offset
                    // pktValueLen.
                    readBytes = readStream(frame, pktValueLen, pktLen);
                    Logger.warn(TAG, "readStream read PktValue len " + readBytes);
                    if (readBytes == -1) {
                        receiving = false;
                        break;
                    }
                }
                if (pktValueLen != pktLen) {
                    Logger.warn(TAG, logPrefix + " read is " + pktValueLen + ",expect is " + pktLen);
                    break;
                }
                byte[] frameData = new byte[pktLen];
                System.arraycopy(frame, 0, frameData, 0, pktLen);
                // On failure decrypt returns null after it has already reported onError("decrypt
                // fail").
                byte[] decryptData = decrypt(frameData);
                if (decryptData != null) {
                    postMessage(MSG_DATA_COME, decryptData);
                } else {
                    Logger.warn(TAG, "break from receiving data caused by null frames.");
                    break;
                }
            }
        } else {
            // Frames in magic link mode come through sessionHelper.takeFrame, which is given this
            // session.
            sessionHelper.takeFrame(sessionName, this);
        }
        callback.onError("Receive data Fail.");
        // Only the streams are closed here; the sockets stay open until close() runs.
        if (!TorriNiaSession.isMagicLink) {
            closeStreams();
        }
    }

    /**
     * Binds at once and returns the bound port, or -1 on a bad localIp or a failed bind; accepting
     * and receiving happen on a new thread. In magic link mode nothing is bound, and 99999 is both
     * queued and returned.
     */
    public int startServer(final String localIp, final String remoteIp, byte[] key, final String sessionName,
        final String deviceName) {
        Logger.info(TAG, logPrefix + "startServer.");
        this.sessionName = sessionName;
        if (key != null) {
            cryptoKey = key.clone();
            Logger.info(TAG, "clone");
        }

        try {
            // Shadows the field; it keeps 99999 in magic link mode and takes the bound port in TCP
            // mode.
            int localPort = 99999;
            if (!TorriNiaSession.isMagicLink) {
                // Only dotted-quad IPv4 text passes isValidIp.
                if (!isValidIp(localIp)) {
                    Logger.warn(TAG, logPrefix + "ServerSocket start with invalid localIp.");
                    return -1;
                }
                serverSocket = new ServerSocket();
                // Port 0 lets the system pick a free port, which getLocalPort then reads back.
                serverSocket.bind(new InetSocketAddress(localIp, 0));
                this.localPort = serverSocket.getLocalPort();
                localPort = this.localPort;

            }
            // The handler reports this posted value when the message runs.
            postMessage(MSG_LOCAL_READY, localPort);
        } catch (IOException e) {
            Logger.warn(TAG, logPrefix + "ServerSocket bind fail.");
            // Reports onClosed and returns -1 without starting the accept thread.
            closeServerSocket();
            callback.onClosed();
            return -1;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                if (serverSocket == null && !TorriNiaSession.isMagicLink) {
                    Logger.warn(TAG, logPrefix + "Sever socket is null.");
                    callback.onClosed();
                    return;
                }

                if (TorriNiaSession.isMagicLink) {
                    int ret = sessionHelper.openSession(sessionName, deviceName, TorriNiaSession.magicDeviceId);
                    if (ret == -2) {
                        Logger.warn(TAG, "openSession " + sessionName.substring(33) + " is not opened in this time then return.");
                        return;
                    }

                } else {
                    try {
                        // accept is called only once, so a session serves a single peer; closing
                        // serverSocket from close() makes it throw into the catch below.
                        clientSocket = serverSocket.accept();
                        if (clientSocket == null) {
                            Logger.warn(TAG, "mClientSocket is null.");
                            return;
                        }

                        String address = clientSocket.getInetAddress().getHostAddress();
                        // The comparison is textual, so remoteIp must be written the way
                        // getHostAddress formats the peer's address. A mismatch closes both
                        // sockets and reports onClosed.
                        if (!address.equalsIgnoreCase(remoteIp)) {
                            Logger.warn(TAG, logPrefix + "accept result is not expected remote peer " + ByteUtils.maskAddress(remoteIp) + ",local " + ByteUtils.maskAddress(address));
                            closeServerSocket();
                            callback.onClosed();

                            return;
                        }

                        clientSocket.setTrafficClass(0xB8); // DSCP EF
                        clientSocket.setTcpNoDelay(true);
                        clientSocket.setKeepAlive(true);
                        outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
                        inputStream = new BufferedInputStream(clientSocket.getInputStream());

                    } catch (IOException e) {
                        // An accept failure, including one caused by close(), ends the thread
                        // without a callback.
                        Logger.warn(TAG, logPrefix + "ServerSocket accept is -1.");
                        return;
                    }
                }

                if (TorriNiaSession.isMagicLink) {
                    NetSession.this.sendMessage(MSG_CONNECTED);
                } else {
                    postMessage(MSG_CONNECTED, clientSocket);
                }

                receiveLoop(sessionName);
            }
        };
        thread.start();
        return TorriNiaSession.isMagicLink ? 99999 : localPort;
    }

    /**
     * receiving is cleared first, and the sockets are then closed so that blocked reads fail and
     * receiveLoop can finish. Looper.quit drops any queued events that were not yet delivered. The
     * constructor sets msgThread, so onClosed is reported here.
     */
    public void close() {
        Logger.info(TAG, logPrefix + "Closing socket.");
        receiving = false;
        closeServerSocket();
        closeConnSocket();
        if (null != msgThread) {
            boolean ret = msgThread.quit();
            Logger.info(TAG, "MsgThread quit returns : " + ret);
            callback.onClosed();
        }
    }

    /**
     * Also clears the key bytes in place, so a session that has been closed no longer holds the
     * key material.
     */
    public final void closeConnSocket() {
        try {
            if (connSocket != null) {
                connSocket.close();
            }
        } catch (IOException e) {
            Logger.warn(TAG, logPrefix + "closeConnSocket:" + e.toString());
        }
        if (cryptoKey != null && cryptoKey.length > 0) {
            System.arraycopy(new byte[cryptoKey.length], 0, cryptoKey, 0, cryptoKey.length);
        }
    }

    public final void closeServerSocket() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (clientSocket != null) {
                clientSocket.close();
            }
            Logger.info(TAG, logPrefix + "close serverSocket, close client socket.");
        } catch (IOException e) {
            Logger.warn(TAG, logPrefix + "closeServerSocket:" + e.toString());
        }
        if (cryptoKey != null && cryptoKey.length > 0) {
            System.arraycopy(new byte[cryptoKey.length], 0, cryptoKey, 0, cryptoKey.length);
        }
    }

    public final void closeStreams() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            Logger.info(TAG, logPrefix + "close inputStream, close outputStream");
        } catch (IOException e) {
            Logger.warn(TAG, logPrefix + "disconnect:" + e.toString());
        }
    }

    /**
     * Shares the instance lock with sendData. Data passes through unchanged when encryptMode is at
     * most 0, no key is held, or magic link mode is on. Otherwise the result must be exactly 16
     * bytes shorter than the input (a 116-byte frame yields 100 bytes); any other result reports
     * onError and returns null. Calls taking more than 2 ms are logged.
     */
    public synchronized byte[] decrypt(byte[] data) {
        // don't need decrypt while encrypt mode is not set.
        if (encryptMode <= 0 || cryptoKey == null) {
            return data;
        }
        // don't need decrypt while magicLink using.
        if (TorriNiaSession.isMagicLink) {
            return data;
        }

        long start = System.currentTimeMillis();
        byte[] result = CipherSuite.decrypt(encryptMode, data, cryptoKey);
        long end = System.currentTimeMillis();

        if (result == null || data.length != result.length + 16) {
            Logger.warn(TAG, logPrefix + "decrypt fail, result empty is " + (result == null));
            callback.onError("decrypt fail");
            return null;
        }
        long cost = end - start;
        if (cost > 2) {
            Logger.info(TAG, logPrefix + "decrypt time cost:" + cost + ",before len:"
                    + data.length + ",after len:" + result.length);

        }
        return result;
    }

    /**
     * readStream
     *
     * @param buffer buffer
     * @param pos pos
     * @param size size
     * @return int Result
     */
    public final int readStream(byte[] buffer, int pos, int size) {
        try {
            if (pos >= size) {
                Logger.warn(TAG, logPrefix + "readStream pos is invalid.");
                return -1;
            }

            int expectSize = size - pos;
            if (expectSize > MAX_READ_LENGTH) {
                Logger.warn(TAG, logPrefix + "ReadFail: invalid frame length " + expectSize);
                return -1;
            }

            return inputStream.read(buffer, pos, expectSize);
        } catch (SocketException e) {
            Logger.warn(TAG, logPrefix + "receive data error, socket closed, SocketException: " + e.toString());
        } catch (IOException e) {
            Logger.warn(TAG, logPrefix + "IOException: " + e.toString());
        }
        return -1;
    }

    /**
     * Encryption must add exactly 16 bytes (100 bytes in, 116 out), and anything else returns
     * false without sending. The 4-byte prefix carries the encrypted length, and each part is
     * flushed separately. In magic link mode both parts go to sendDataGroup, and true is returned
     * once that call returns.
     */
    public synchronized boolean sendData(byte[] data) {
        if (data == null) {
            Logger.warn(TAG, logPrefix + "sendData, Invalid input.");
            return false;
        }

        byte[] sendData = data;

        // encrypt data
        if (!bypassCrypto && encryptMode > 0 && cryptoKey != null && !TorriNiaSession.isMagicLink) {
            long start = System.currentTimeMillis();
            sendData = CipherSuite.encrypt(encryptMode, data, cryptoKey);
            if (sendData == null || sendData.length != data.length + 16) {
                Logger.warn(TAG, logPrefix + "encrypt fail, result empty is " + (sendData == null));
                return false;
            }
            long cost = System.currentTimeMillis() - start;
            if (cost > 2) {
                Logger.info(TAG, logPrefix + "encrypt time cost:" + cost + ",before len:"
                        + data.length + ",after len:" + sendData.length);

            }
        }
        // send data
        try {
            if (outputStream == null && !TorriNiaSession.isMagicLink) {
                Logger.warn(TAG, logPrefix + "mOutputStream is null, can't send data");
                return false;
            }
            byte[] length = intToBytes(sendData.length);
            if (TorriNiaSession.isMagicLink) {
                sessionHelper.sendDataGroup(sessionName, length, sendData);
            } else {
                if (outputStream != null) {
                    outputStream.write(length);
                    outputStream.flush();
                    outputStream.write(sendData);
                    outputStream.flush();
                }
            }
            return true;
        } catch (SocketException e) {
            Logger.warn(TAG, logPrefix + "send date error, socket closed, SocketException: " + e.toString());
        } catch (IOException e) {
            Logger.warn(TAG, logPrefix + "sendData fail" + e.toString());
        }
        return false;
    }

    /**
     * Runs on msgThread, so every callback it invokes runs on that single thread in the order the
     * events were queued.
     */
    public class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTED:
                    Logger.info(TAG, logPrefix + "socket connected");
                    callback.onConnected();
                    break;
                case MSG_DATA_COME:
                    // A MSG_CONNECTED message may carry a socket, but only data and local-ready
                    // messages read obj.
                    byte[] data = (byte[]) msg.obj;
                    callback.onData(data);
                    break;
                case MSG_LOCAL_READY:
                    // The int given to postMessage was autoboxed, and it is unboxed here.
                    int readyPort = (Integer) msg.obj;
                    Logger.info(TAG, logPrefix + "Rtsp socket MSG_LOCAL_READY using port " + readyPort);
                    callback.onPort(readyPort);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Queues a message with no object; used for the connected event in magic link mode.
     */
    public void sendMessage(int what) {
        if (handler == null) {
            Logger.warn(TAG, "sendMessage mHandler is null");
            return;
        }

        handler.sendEmptyMessage(what);
    }

    /**
     * Attaches data as the message's obj, which handleMessage casts back to the type that matches
     * what.
     */
    public void postMessage(int what, Object data) {
        handler.obtainMessage(what, data).sendToTarget();
    }

    public void setBypassCrypto(boolean flag) {
        bypassCrypto = flag;
    }

    // transform 4 bytes to int with big endian
    public static int bytesToInt(byte[] bytes) {
        int addr;
        addr = bytes[3] & 0xff;
        addr |= ((bytes[2] << 8) & 0xff00);
        addr |= ((bytes[1] << 16) & 0xff0000);
        addr |= ((bytes[0] << 24) & 0xff000000);
        return addr;
    }

    /**
     * Needs at least 8 bytes; bytes 0 to 3 form the upper 32 bits and bytes 4 to 7, unsigned, the
     * lower 32 bits.
     */
    public static long bytesToLong(byte[] bytes) {
        byte[] bytesTmp = new byte[4];
        System.arraycopy(bytes, 4, bytesTmp, 0, 4);
        // bytesToInt reads only the first four bytes, and the sign of that upper half is kept
        // after the shift.
        long high = bytesToInt(bytes);
        high = high << 32;
        // Masking stops the sign of the lower half from filling the upper 32 bits; for example,
        // bytes 00 00 00 01 FF FF FF FF give 0x1FFFFFFFF.
        long low = bytesToInt(bytesTmp) & 0xFFFFFFFFL;
        return high | low;
    }

    // transform int to 4 bytes with big endian
    public static byte[] intToBytes(int length) {
        byte[] result = new byte[4];
        result[0] = (byte) ((length >> 24) & 0xff);
        result[1] = (byte) ((length >> 16) & 0xff);
        result[2] = (byte) ((length >> 8) & 0xff);
        result[3] = (byte) (length & 0xff);
        return result;
    }

    /**
     * Accepts only dotted-quad IPv4 text. The first octet must be 1 to 255 with no leading zero,
     * and the other octets may be 0 to 255 with leading zeros such as 05 or 005. The anchors make
     * find() match the whole string.
     */
    public static boolean isValidIp(final String checkIp) {
        if (checkIp == null) {
            return false;
        }
        if (TextUtils.isEmpty(checkIp)) {
            return false;
        }
        String regex =
            "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(checkIp);
        return matcher.find();
    }
}
