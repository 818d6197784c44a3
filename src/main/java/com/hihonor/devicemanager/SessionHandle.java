package com.hihonor.devicemanager;

/**
 * Callbacks of a session with the device-manager service.
 */
public interface SessionHandle {
    /**
     * Told when the device-manager service is ready to answer requests.
     */
    interface ReadyCallback {
        /**
         * The service is ready.
         */
        void onReady();
    }
}
