package app.player;

/**
 * Receives the playback duration, seek position and speed.
 */
public interface PlaybackClock {
    void setDuration(long duration);

    void seekTo(long position);

    void setSpeed(double speed);

}
