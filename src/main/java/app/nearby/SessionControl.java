package app.nearby;

/**
 * Session handle given to the app: DetailWatcher.openSession returns one and every
 * SessionEventListener callback carries one. SessionImpl is the implementation.
 */
public interface SessionControl {
    /**
     * True while the session's channel is open.
     */
    boolean isAlive();

    /**
     * Renews the channel's lease with the data bus.
     *
     * @param minutes lease time, 1 to 10 minutes
     * @return the bus result, -1 for an invalid time or no channel
     */
    int leaseSession(int minutes);

    /**
     * Sends one block of bytes to the peer.
     *
     * @param data 1 to 4 MiB of data
     * @return the channel's result, negative on failure
     */
    int sendBytes(byte[] data);

    /**
     * The reason the session was closed, 0 while none is known.
     */
    int getCloseReason();

    /**
     * Marks a close as wanted by the user, so the close reason already set is kept.
     */
    void setClosedByUser(boolean closedByUser);

    /**
     * True for a session the peer opened to this side's session server.
     */
    boolean isServer();

    /**
     * The bus name of this side of the session, the name its session server was created under.
     */
    String getMySessionName();
}
