package com.hihonor.devicemanager.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Status returned from API call.
 */
public enum DeviceManagerStatus implements Parcelable {
    /**
     * API call success.
     */
    SUCCESS(0, "SUCCESS"),

    /**
     * Service not connect.
     */
    SERVICE_NOT_CONNECT(1, "SERVICE_NOT_CONNECT"),

    /**
     * Argument not valid.
     */
    INVALID_ARGUMENT(2, "INVALID_ARGUMENT"),

    /**
     * Permission denied.
     */
    PERMISSION_DENIED(3, "PERMISSION_DENIED"),

    /**
     * The listener is already registered
     */
    ALREADY_REGISTERED(4, "ALREADY_REGISTERED"),

    /**
     * No device is connected
     */
    NO_DEVICE_CONNECTED_ERROR(5, "NO_DEVICE_CONNECTED_ERROR"),

    /**
     * Callback not registered.
     */
    CALLBACK_NOT_REGISTERED(6, "CALLBACK_NOT_REGISTERED"),

    /**
     * Service remote exception.
     */
    REMOTE_EXCEPTION(7, "REMOTE_EXCEPTION"),

    /**
     * No device found.
     */
    NO_DEVICE_EXCEPTION(8, "NO_DEVICE_EXCEPTION"),

    /**
     * Device manager not init
     */
    NOT_INITIALIZED(9, "NOT_INITIALIZED"),

    /**
     * Https client not init.
     */
    HTTPS_NOT_INITIALIZED(10, "HTTPS_NOT_INITIALIZED"),

    /**
     * Network failure
     */
    NETWORK_ERROR(11, "NETWORK_ERROR"),

    /**
     * API io exception.
     */
    IO_EXCEPTION(12, "IO_EXCEPTION"),

    /**
     * JSON exception.
     */
    JSON_EXCEPTION(13, "JSON_EXCEPTION"),

    /**
     * Other error.
     */
    UNKNOWN_ERROR(100, "UNKNOWN_ERROR");

    /**
     * Lookup from code to constant, filled in the static block.
     */
    public static final Map<Integer, DeviceManagerStatus> statusByCode = new HashMap<>();
    public static final Creator<DeviceManagerStatus> CREATOR = new Creator<DeviceManagerStatus>() {
        @Override
        public DeviceManagerStatus createFromParcel(Parcel source) {
            int type = source.readInt();

            // The Parcel carries the ordinal, not code. An out-of-range ordinal maps to
            // UNKNOWN_ERROR, whose code is 100.
            if (type < 0 || type >= DeviceManagerStatus.values().length) {
                return DeviceManagerStatus.UNKNOWN_ERROR;
            }

            return DeviceManagerStatus.values()[type];
        }

        @Override
        public DeviceManagerStatus[] newArray(int size) {
            return new DeviceManagerStatus[size];
        }
    };

    static {
        // Runs after statusByCode is created because static initializers execute in textual order.
        // Moving this block above the map declaration would hit a null map.
        for (DeviceManagerStatus status : values()) {
            statusByCode.put(status.code, status);
        }
    }

    public int code;
    public String message;

    DeviceManagerStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, so adding or reordering constants changes the wire value even when
        // code stays the same.
        dest.writeInt(this.ordinal());
    }
}
