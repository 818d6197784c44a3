/*
 * Read-only view of a session's channel id, own name, route and side.
 */
package app.nearby;

public interface Session {

    interface Extension {
    }

    long getChannelId();

    String getMySessionName();

    int getRouteType();

    boolean isServer();
}
