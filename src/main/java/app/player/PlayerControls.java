/*
 * Declares the operations a player implementation provides for session control: play and pause
 * requests, setup with TorriNiaParams and ports, event notifications, teardown and errors.
 */
package app.player;

import app.rtsp.TorriNiaParams;

public interface PlayerControls {
    int getVtpPort();

    boolean requestPlay();

    boolean requestPause();

    boolean sendEvent(int what);

    /**
     * The boolean result reports whether the setup was accepted.
     */
    boolean onSetup(TorriNiaParams params, int mediaPort, int remoteCtlPort);

    void notifyEventChange(int module, int event, String param);

    void onTearDown();

    void notifyCustomParams(String protocol, String mediaCustom);

    void onError();
}
