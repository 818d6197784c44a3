package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device characteristic. Only its kind c travels in the Parcel.
 */
public class Characteristic implements Parcelable {
    /**
     * The two kinds whose value changes the device reports, the only kinds a characteristic change
     * is dispatched for.
     */
    public static final int g = 1;

    public static final int h = 2;

    public static final Creator<Characteristic> CREATOR = new Creator<Characteristic>() {
        @Override
        public Characteristic createFromParcel(Parcel in) {
            return new Characteristic(in);
        }

        @Override
        public Characteristic[] newArray(int size) {
            return new Characteristic[size];
        }
    };

    /**
     * kind of the characteristic
     */
    public int c;

    public Characteristic(Parcel in) {
        c = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(c);
    }
}
