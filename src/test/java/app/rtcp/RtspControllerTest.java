/*
 * Tests the sink's RTSP controller by playing the source's side of the link from the test over a
 * loopback peer. connect() has the controller dial the peer, reads its opening ANNOUNCE and
 * answers it with CSeq 1, so every test starts after that exchange. Tests then send SET_PARAMETER
 * requests, and setup() runs the SETUP handshake in a fixed order: the trigger, the sink's 200 OK,
 * the sink's SETUP, then the test's reply carrying the transport. Each onSetup call is captured
 * into a queue that the test polls with a timeout.
 */
package app.rtcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import app.player.PlayerControls;
import app.rtsp.TorriNiaParams;

import cast.CastMediaFormats;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sink's RTSP rules, driven over a loopback link as the source would drive them. */
@RunWith(RobolectricTestRunner.class)
public class RtspControllerTest {
    /** What PlayerControls.onSetup got: the negotiated params, the media port and the remote-control port. */
    private final BlockingQueue<Object[]> opened = new LinkedBlockingQueue<>();
    /**
     * Handed to the controller before it connects; the sink's own type and subtype set on it must
     * come through negotiation unchanged.
     */
    private final TorriNiaParams params = new TorriNiaParams();
    private LoopbackPeer source;
    private RtspController controller;
    /**
     * CSeq of the last message the test sent; 1 is the ANNOUNCE reply, and request() and setup()
     * pre-increment it, so each message carries the next number.
     */
    private int cseq = 1;

    @Before
    public void connect() throws IOException {
        source = new LoopbackPeer();
        // The sink's own type, as TorriNiaSession fills it from the device before connecting.
        params.setVersion(1.1);
        params.setDeviceType(2);
        params.setDeviceSubtype(3);
        controller = new RtspController(new PlayerControls() {
            @Override public int getVtpPort() { return 0; }
            @Override public boolean requestPlay() { return true; }
            @Override public boolean requestPause() { return true; }
            @Override public boolean sendEvent(int what) { return true; }
            @Override public boolean onSetup(TorriNiaParams params, int mediaPort, int remoteCtlPort) {
                // Adding to an unbounded LinkedBlockingQueue always succeeds, so onSetup reports
                // true while handing the three values to the polling test.
                return opened.add(new Object[] {params, mediaPort, remoteCtlPort});
            }
            @Override public void notifyEventChange(int module, int event, String param) { }
            @Override public void onTearDown() { }
            @Override public void notifyCustomParams(String protocol, String mediaCustom) { }
            @Override public void onError() { }
        });
        controller.setParams(params);
        controller.connect(source.device());
        // The controller dials the peer's device address first, then accept takes that connection
        // on the peer's side.
        source.accept();
        assertTrue(source.readText().startsWith("ANNOUNCE"));
        source.send("RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n");
    }

    @After
    public void close() throws IOException {
        controller.closeSession();
        source.close();
    }

    private String request(String... headers) {
        // With cseq at 1, the first call sends "CSeq: 2"; the headers are joined by CRLF, and a
        // blank line ends the request.
        return "SET_PARAMETER rtsp://localhost/torrinia RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n"
                + String.join("\r\n", headers) + "\r\n\r\n";
    }

    /** Triggers SETUP, answers the sink's SETUP with the transport and returns what onSetup got. */
    private Object[] setup(String transport) throws Exception {
        // The trigger header asks the sink to start SETUP; it acknowledges the request before
        // sending its own SETUP, so the two reads below follow that order.
        source.send(request("his_trigger_method: SETUP"));
        assertTrue(source.readText().startsWith("RTSP/1.0 200 OK"));
        assertTrue(source.readText().startsWith("SETUP"));
        source.send("RTSP/1.0 200 OK\r\nCSeq: " + (++cseq) + "\r\nSession: 1\r\nTransport: " + transport + "\r\n\r\n");
        // Null after 20 seconds means onSetup never came, and the failure message names the
        // transport that caused it.
        Object[] open = opened.poll(20, TimeUnit.SECONDS);
        assertNotNull("no open for " + transport, open);
        return open;
    }

    @Test
    public void setParameterGivesSourceDeviceTypeAndVideoFormats() throws Exception {
        source.send(request("his_device_type: source_device_type 5;source_subtype 2;",
                "his_video_formats: width 1280;height 720;codecs 2;fps 60"));
        assertTrue(source.readText().startsWith("RTSP/1.0 200 OK"));

        // rtcp_port=0 and remotectl_port=-1 still give a SETUP that reaches onSetup; only the
        // negotiated params (index 0) are checked here.
        TorriNiaParams negotiated = (TorriNiaParams) setup("RTP/AVP/TCP;unicast;server_port=5000;rtcp_port=0;remotectl_port=-1")[0];
        // The source's type and subtype are kept apart from the sink's own, which the source did not send.
        assertEquals(5, negotiated.getSourceDeviceType());
        assertEquals(2, negotiated.getSourceDeviceSubtype());
        assertEquals(2, negotiated.getDeviceType());
        assertEquals(3, negotiated.getDeviceSubtype());
        CastMediaFormats formats = negotiated.getMediaFormats();
        assertEquals(1280, formats.getVideoWidth());
        assertEquals(720, formats.getVideoHeight());
        assertEquals(60, formats.getVideoFps());
        // The "codecs 2" sent in his_video_formats comes out as the HEVC MIME type.
        assertEquals(MediaFormat.MIMETYPE_VIDEO_HEVC, formats.getMimeType());
    }

    @Test
    public void setupReplyPortsAreReadWhateverTheirOrder() throws Exception {
        // The same three ports in three orders; each round runs its own trigger and SETUP
        // exchange, so the controller must match ports by key, not by position.
        String[] transports = {
            "RTP/AVP/TCP;unicast;server_port=5000;rtcp_port=5001;remotectl_port=5002",
            "RTP/AVP/TCP;unicast;remotectl_port=5002;rtcp_port=5001;server_port=5000",
            "RTP/AVP/TCP;unicast;rtcp_port=5001;remotectl_port=5002;server_port=5000",
        };
        for (String transport : transports) {
            Object[] open = setup(transport);
            // open[1] is the media port taken from server_port and open[2] is the remote-control
            // port, while rtcp_port is read back from the params.
            assertEquals(transport, 5000, open[1]);
            assertEquals(transport, 5002, open[2]);
            assertEquals(transport, 5001, ((TorriNiaParams) open[0]).getRtcpPort());
        }
    }
}
