package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The type Device filter.
 */
public class DeviceFilter implements Parcelable {
    /**
     * filter type
     */
    public int type = 3;

    /**
     * filter match content
     */
    public byte[] data = new byte[3];

    /**
     * filter device name
     */
    public String deviceName;

    /**
     * Only deviceName is settable. type stays 3 and data stays a three-byte zero array.
     */
    public static class Builder {
        public DeviceFilter filter;

        /**
         * Instantiates a new Builder.
         */
        public Builder() {
            filter = new DeviceFilter();
        }

        /**
         * Sets the device name.
         *
         * @param deviceName the device name
         * @return the builder
         */
        public Builder setDeviceName(String deviceName) {
            filter.deviceName = deviceName;
            return this;
        }

        /**
         * Build device filter.
         *
         * @return the device filter
         */
        public DeviceFilter build() {
            // Returns the same instance on every call, so setters called after build change
            // filters already handed out.
            return filter;
        }
    }

    public DeviceFilter(Parcel in) {
        type = in.readInt();
        // Yields null if null was written, so data can be null after unparceling despite its
        // non-null initializer.
        data = in.createByteArray();
        deviceName = in.readString();
    }

    public static final Creator<DeviceFilter> CREATOR = new Creator<DeviceFilter>() {
        @Override
        public DeviceFilter createFromParcel(Parcel in) {
            return new DeviceFilter(in);
        }

        @Override
        public DeviceFilter[] newArray(int size) {
            return new DeviceFilter[size];
        }
    };

    public DeviceFilter() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order type, data, deviceName must match the Parcel constructor.
        dest.writeInt(type);
        dest.writeByteArray(data);
        dest.writeString(deviceName);
    }
}
