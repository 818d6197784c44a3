package com.hihonor.devicemanager.ota;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Represents the version of a device.
 */
public class DeviceVersion implements Parcelable {
    public DeviceVersion() {
    }

    /**
     * Constructor for DeviceVersion.
     *
     * @param in the Parcel to read from.
     */
    public DeviceVersion(Parcel in) {
        // The read order must match writeToParcel, version then description. Reading them in a
        // different order would swap the two fields.
        version = in.readString();
        description = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel, both single objects and arrays.
     */
    public static final Parcelable.Creator<DeviceVersion> CREATOR =
            new Parcelable.Creator<DeviceVersion>() {
                @Override
                public DeviceVersion createFromParcel(Parcel in) {
                    return new DeviceVersion(in);
                }

                @Override
                public DeviceVersion[] newArray(int size) {
                    return new DeviceVersion[size];
                }
            };

    /**
     * device version
     */
    public String version;

    /**
     * device version description
     */
    public String description;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceVersion that = (DeviceVersion) o;
        // Objects.equals treats two null fields as equal, so two default-constructed instances are
        // equal and share a hash code.
        return Objects.equals(version, that.version) && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, description);
    }

    @Override
    public String toString() {
        return "DeviceVersion{" + "version='" + version + '\'' + ", description='" + description +
                '\'' + '}';
    }

    /**
     * Writes this DeviceVersion to a Parcel.
     *
     * @param dest  the Parcel to write to.
     * @param flags additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format that the Parcel constructor reads back.
        dest.writeString(version);
        dest.writeString(description);
    }
}
