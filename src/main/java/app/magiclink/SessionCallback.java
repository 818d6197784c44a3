/*
 * Declares a single shutdown callback for implementers to provide.
 */
package app.magiclink;

public interface SessionCallback {
    void shutdown();
}
