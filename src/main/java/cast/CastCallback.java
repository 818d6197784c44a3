package cast;

/**
 * Events from a cast session: start and stop, pause and resume, data and timestamps, and changes
 * to format, resolution and slices.
 */
public interface CastCallback {
    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onData(byte[] packet);

    void onTimestamp(long timestamp);

    void onResolutionChanged(int width, int height);

    void onMessage(int cmd, String content);

    void onConfigChanged(int channels, int sampleRate, int light, int hdr10, boolean slice);

    void onCodecType(int codecType);

    void onSizes(int[] sizes);

    void onFrameSize(int videoWidth, int videoHeight);

    void onInfo(String info);

    void onSliceConfig(int sliceCount, int sliceSize, int sliceMode);
}
