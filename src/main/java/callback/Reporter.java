package callback;

import app.channel.ByteUtils;
import app.log.Logger;

/**
 * Reports the opening and closing of the remote-control channel: which client, to which address
 * and port, from which process. The address is masked in the report.
 */
public class Reporter {
    private static final String TAG = "TorriNia-RemoteCtrlReporter";

    public void reportConnect(String clientId, String ip, String port, String pid) {
        Logger.info(TAG, "remote control connect, client: " + clientId + ", ip: " + ByteUtils.maskAddress(ip)
                + ", port: " + port + ", pid: " + pid);
    }

    public void reportDisconnect(String clientId, String ip, String port, String pid) {
        Logger.info(TAG, "remote control disconnect, client: " + clientId + ", ip: " + ByteUtils.maskAddress(ip)
                + ", port: " + port + ", pid: " + pid);
    }
}
