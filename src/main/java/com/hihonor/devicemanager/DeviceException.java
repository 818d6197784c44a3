package com.hihonor.devicemanager;

/**
 * Thrown when a device request to the device-manager service cannot be answered. The message
 * carries the error code's message and the detail.
 */
public class DeviceException extends Exception {
    /**
     * constructor.
     *
     * @param errorCode why the request failed
     * @param detail what was being done
     */
    public DeviceException(ErrorCode errorCode, String detail) {
        super(errorCode.message + ": " + detail);
    }
}
