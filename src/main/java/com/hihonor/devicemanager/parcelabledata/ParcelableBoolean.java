/*
 * Wraps one mutable boolean so it can pass through an Android Parcel as a single byte, for example
 * as an out-value that the receiving side fills in.
 */
package com.hihonor.devicemanager.parcelabledata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable class that encapsulates a boolean value.
 */
public class ParcelableBoolean implements Parcelable {
    public boolean value;

    public ParcelableBoolean() {
    }

    public ParcelableBoolean(Parcel in) {
        // Any nonzero byte reads back as true, which matches the 1 or 0 byte that writeToParcel
        // writes.
        value = in.readByte() != 0;
    }

    public static final Creator<ParcelableBoolean> CREATOR = new Creator<ParcelableBoolean>() {
        @Override
        public ParcelableBoolean createFromParcel(Parcel in) {
            return new ParcelableBoolean(in);
        }

        @Override
        public ParcelableBoolean[] newArray(int size) {
            return new ParcelableBoolean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (value ? 1 : 0));
    }
}
