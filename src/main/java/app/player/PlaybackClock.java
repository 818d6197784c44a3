package app.player;

/**
 * Receives the RTCP offset, the average latency and the drop rate.
 */
public interface PlaybackClock {
    void onOffset(long offset);

    void onLatencyUpdate(long latency);

    void onDropRate(double rate);

}
