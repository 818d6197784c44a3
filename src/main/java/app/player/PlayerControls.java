package app.player;

import app.rtsp.TorriNiaParams;

public interface PlayerControls {
    int getState();

    boolean isPlaying();

    boolean isReady();

    boolean isSupported(int mode);

    /**
     * The boolean result reports whether opening succeeded.
     */
    boolean open(TorriNiaParams context, int id, int port);

    void onError(int index, int what, String extra);

    void release();

    void setDataSource(String url, String localIp);

    void stop();
}
