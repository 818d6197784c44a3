/*
 * Receives BLE bytes together with their characteristic; SessionImpl looks for it on
 * sessionListener.
 */
package app.nearby;

import com.hihonor.hwddmp.servicebus.MLCharacteristic;

public interface BleListener {
    void onBleBytesReceived(Session session, MLCharacteristic mLCharacteristic, byte[] data);
}
