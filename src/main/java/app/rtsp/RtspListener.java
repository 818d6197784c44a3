package app.rtsp;

/**
 * The RTSP listener interface
 */
public interface RtspListener {

    /**
     * notify we are ready to connect to peer
     * @param port local port number
     */
    void onLocalReady(int port);

    /**
     * notify we are connected with peer
     */
    void onConnected();

    /**
     * notify a RTSP response from peer
     * @return true if the response is handled successfully
     */
    boolean onResponse(RtspResponseParser resp);

    /**
     * notify a RTSP request from peer
     * @return true if the req is handled successfully
     */
    boolean onRequest(RtspResponseParser resp);

    /**
     * notify server side is stopped
     */
    void onStop();

    /**
     * notify failure to start and establish session
     */
    void onFailure();
}
