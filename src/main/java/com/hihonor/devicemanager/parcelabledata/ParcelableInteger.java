package com.hihonor.devicemanager.parcelabledata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable class for storing an integer value.
 */
public class ParcelableInteger implements Parcelable {
    /**
     * The field is public, so getValue and direct field access return the same value.
     */
    public int value;

    public ParcelableInteger() {
    }

    public ParcelableInteger(Parcel in) {
        // This must stay in step with writeToParcel, which writes a single int and nothing else.
        value = in.readInt();
    }

    public static final Creator<ParcelableInteger> CREATOR = new Creator<ParcelableInteger>() {
        @Override
        public ParcelableInteger createFromParcel(Parcel in) {
            return new ParcelableInteger(in);
        }

        @Override
        public ParcelableInteger[] newArray(int size) {
            return new ParcelableInteger[size];
        }
    };

    /**
     * Returns the value of this ParcelableInteger.
     *
     * @return the integer value stored in this ParcelableInteger.
     */
    public int getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }
}
