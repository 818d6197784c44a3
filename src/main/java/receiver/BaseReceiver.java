/*
 * Wires a frame queue and a callback listener into an RtpDepacketizer and tracks whether a receive
 * loop should keep running. Subclasses override the setup methods to open a transport and run a
 * read loop on their own thread, feeding each frame to the depacketizer, while play,
 * setDeviceType, setRtcpOffset and release forward to it. The receiving flag is the shared stop
 * signal: setup paths set it, and stopReceiver and release clear it.
 */
package receiver;

import android.os.Handler;

import app.magiclink.MagicLinkManager;
import app.recvqueue.RecvQueue;
import app.recvqueue.RtpDepacketizer;

import app.log.Logger;

import cast.CastCallback;

import com.hihonor.hisightsdk.ProjectionDevice;

import java.net.Socket;

public class BaseReceiver {
    private static final String TAG = "TorriNia-M-Recv";
    public String mediaType = "Video";

    public RtpDepacketizer depacketizer;

    public CastCallback listener = null;

    /**
     * Volatile because it is written by the caller's thread in stopReceiver or release and read by
     * the receive-loop thread on every iteration.
     */
    public volatile boolean receiving = false;

    public MagicLinkManager sessionManager;

    /**
     * A null frameQueue leaves depacketizer null, and play, setDeviceType and release then only
     * log an error. The listener is stored only when it is non-null.
     */
    public BaseReceiver(RecvQueue frameQueue, CastCallback listener, int deviceType, byte[] spspps,
        Handler handler, boolean isVideoReceiver) {
        Logger.info(TAG, "TorriNiaReceiver Constructor in");
        if (listener != null) {
            this.listener = listener;
        } else {
            Logger.error(TAG, "ERROR : TorriNiaReceiver in, but listener is null");
        }
        if (frameQueue != null) {
            depacketizer =
                new RtpDepacketizer(frameQueue, listener, deviceType, spspps, handler, isVideoReceiver);
        } else {
            Logger.error(TAG, "ERROR : TorriNiaReceiver in, but RecvQueue is null");
        }
        sessionManager = MagicLinkManager.getInstance();
    }

    /**
     * Default for transports that report no link quality; VtpReceiver overrides it with a level
     * from 1 to 4.
     */
    public int getNetworkLevel() {
        return 0;
    }

    public boolean isReceiving() {
        return receiving;
    }

    public void setRtcpOffset(long offset) {
        depacketizer.storeRtcpOffset(offset);
    }

    public void play() {
        Logger.info(TAG, "play in");
        if (depacketizer != null) {
            depacketizer.startPlaying();
        } else {
            Logger.error(TAG, "ERROR : play, RtpDepacketizer is null");
        }
    }

    public void setDeviceType(int deviceType) {
        if (depacketizer != null) {
            depacketizer.setDeviceType(deviceType);
        } else {
            Logger.error(TAG, "ERROR : setDeviceType in, but RtpDepacketizer is null");
        }
    }

    public void release() {
        Logger.info(TAG, "releaseReceiver");
        if (depacketizer != null) {
            depacketizer.stopDepacketizer();
        } else {
            Logger.error(TAG, "ERROR : stopReceiver, RTPDepacketizer is null");
        }
        receiving = false;
    }

    public boolean setupSink(ProjectionDevice dev, int port) {
        throw null;
    }

    /**
     * Default for receivers without a TCP path; TcpReceiver overrides it and returns true.
     */
    public boolean setupTcpSink(ProjectionDevice dev, int port, Socket socket, boolean enableVideo) {
        return false;
    }

    public boolean setupSinkMode(ProjectionDevice dev, int port, boolean isAudioChannel) {
        return false;
    }

    public void stopReceiver() {
        Logger.info(TAG, "stopReceiver");
        receiving = false;
    }
}
