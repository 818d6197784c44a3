package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * The enum Device feature.
 */
public enum DeviceFeature implements Parcelable {
    NONE,
    FOLD_SCREEN;

    /**
     * Returns the feature at the given ordinal, or NONE if out of range.
     *
     * @param ordinal the ordinal
     * @return the feature
     */
    public static DeviceFeature fromValue(int ordinal) {
        // Any out-of-range value, negatives included, maps to NONE, so an unknown feature decodes
        // instead of throwing.
        DeviceFeature[] values = DeviceFeature.values();
        if (ordinal >= 0 && ordinal < values.length) {
            return values[ordinal];
        }
        return NONE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The ordinal is the wire value, so constants may only be appended. Reordering them
        // changes how existing values decode.
        dest.writeInt(ordinal());
    }

    public static final Creator<DeviceFeature> CREATOR = new Creator<DeviceFeature>() {
        @Override
        public DeviceFeature createFromParcel(Parcel parcel) {
            return fromValue(parcel.readInt());
        }

        @Override
        public DeviceFeature[] newArray(int size) {
            return new DeviceFeature[size];
        }
    };
}
