/*
 * Callback that receives the names of files that arrived on a session.
 */
package app.nearby;

public interface FileReceiveListener {
    void onFilesReceived(Session session, String[] fileNames);
}
