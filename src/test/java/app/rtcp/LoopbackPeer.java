/*
 * A test plays the source: it creates the peer, hands device() to the code under test so it
 * connects to port(), then calls accept() before read or send and close() at the end.
 * DataInputStream and DataOutputStream read and write ints big-endian, which matches the length
 * prefix.
 */
package app.rtcp;

import com.hihonor.hisightsdk.ProjectionDevice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The source's end of one sink link on loopback, framed as NetSession frames: length u32 BE, then the bytes. */
final class LoopbackPeer {
    private final ServerSocket server;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    LoopbackPeer() throws IOException {
        // Port 0 lets the system pick a free port; the backlog is 1 and the socket listens on
        // loopback only.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // accept gives up after 10 seconds with a SocketTimeoutException rather than blocking the
        // test for good.
        server.setSoTimeout(10000);
    }

    int port() {
        return server.getLocalPort();
    }

    ProjectionDevice device() {
        // Both addresses are loopback and the port is this listener's, so a sink built from this
        // device dials this peer.
        ProjectionDevice device = new ProjectionDevice("source", "id", 1, 0, 0);
        device.setLocalIpAddress("127.0.0.1");
        device.setRemoteIpAddress("127.0.0.1");
        device.setPort(port());
        return device;
    }

    void accept() throws IOException {
        socket = server.accept();
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    byte[] read() throws IOException {
        byte[] frame = new byte[in.readInt()];
        // readFully blocks until the whole frame has arrived, or the 10-second read timeout set in
        // accept runs out.
        in.readFully(frame);
        return frame;
    }

    String readText() throws IOException {
        return new String(read(), StandardCharsets.UTF_8);
    }

    void send(byte[] frame) throws IOException {
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
    }

    void send(String message) throws IOException {
        send(message.getBytes(StandardCharsets.UTF_8));
    }

    void close() throws IOException {
        // The socket is still null if accept never ran, so only the listener is closed then.
        if (socket != null) {
            socket.close();
        }
        server.close();
    }
}
