/*
 * Callbacks that SessionImpl delivers through its listener field: received payloads of each kind,
 * per-id send results, session closing and acceptance. Every abstract method must be implemented,
 * and each default method does nothing unless overridden. In SessionImpl every send-result
 * callback gets errorCode 0 on success, or 801000 plus the absolute raw code on failure.
 */
package app.nearby;

import java.util.List;

public interface SessionEventListener {
    void onAckReceived(SessionControl session, int ackId);

    void onAudioReceived(SessionControl session, byte[] data);

    void onAudioSendResult(SessionControl session, int audioId, int errorCode);

    void onBytesReceived(SessionControl session, byte[] data);

    void onBytesSendResult(SessionControl session, int bytesId, int errorCode);

    /**
     * data is the command payload with its trailing 16-byte trace header already removed.
     */
    void onCommandReceived(SessionControl session, byte[] data);

    void onCommandSendResult(SessionControl session, int cmdId, int errorCode);

    void onMessageReceived(SessionControl session, byte[] data);

    void onMessageSendResult(SessionControl session, int msgId, int errorCode);

    /**
     * By the time this runs, SessionImpl may have replaced closeReason with 710000, 720000 or
     * 730000 based on the route, so getCloseReason reflects that choice.
     */
    void onSessionClosed(SessionControl session);

    int onSessionAccepted(SessionControl session);

    void onVideoReceived(SessionControl session, byte[] data);

    void onVideoSendResult(SessionControl session, int videoId, int errorCode);

    default void onSessionsUpdated(SessionControl sessionControl, int event, List<String> list) {
    }

    @Deprecated
    default void onLegacyEvent(SessionControl sessionControl, int msg, String uri) {
    }

    @Deprecated
    default void onLegacyFilesReceived(SessionControl sessionControl, String[] fileNames) {
    }

    default void onStreamSendResult(SessionControl sessionControl, int msg, int result) {
    }

    default void onStreamReceived(SessionControl sessionControl, byte[] data) {
    }

    default void onTransferProgress(SessionControl sessionControl, long step, long total) {
    }

    default void onDataProgress(SessionControl sessionControl, long step, long total) {
    }

    default void onFileListEvent(SessionControl sessionControl, int event, List<String> fileList, int local) {
    }

    default void onFileEvent(SessionControl sessionControl, int event, String uri, int local) {
    }

    default void onStatusChanged(SessionControl sessionControl, int status) {
    }

    default void onSessionStarted(SessionControl sessionControl) {
    }

    default void onSessionReset(SessionControl sessionControl) {
    }

    default void onChannelStateChanged(SessionControl sessionControl, int channelId) {
    }

    /**
     * SessionImpl passes the string through unchecked, so it may be null.
     */
    default void onQoeEvent(SessionControl sessionControl, String qoeEventData) {
    }
}
