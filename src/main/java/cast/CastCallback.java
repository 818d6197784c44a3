package cast;

/**
 * Events from a cast session: disconnect, connect success and failure, data errors, expanded PES
 * data and timestamps, display info, CSRC and SSRC reports, receive loss and network quality.
 */
public interface CastCallback {
    void onDisconnected();

    void onConnectedSuccess();

    void onConnectedFail();

    void onDataError();

    void onPesExpandData(byte[] packet);

    void onTimestamp(long timestamp);

    void onResolutionChanged(int width, int height);

    void onMessage(int cmd, String content);

    void onDisplayInfoChange(int displayMode, int videoWidth, int videoHeight, int rotation,
            boolean navigationBarShowing);

    void onNetworkQuality(int quality);

    void onRecvCsrc(int[] csrc);

    void onSsrcError(int curSsrc, int ssrc);

    void onError(String info);

    void onRecvLoss(int ssrc, int oldRecvNum, int currRecvNum);
}
