/*
 * Two-value online state that crosses processes as its ordinal.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

public enum OnlineStatus implements Parcelable {
    Online,
    Offline;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<OnlineStatus> CREATOR = new Creator<OnlineStatus>() {
        @Override
        public OnlineStatus createFromParcel(Parcel in) {
            int ordinal = in.readInt();
            // Any ordinal of 2 or more decodes as Online instead of indexing past the array.
            if (ordinal >= OnlineStatus.values().length) {
                return Online;
            }
            return OnlineStatus.values()[ordinal];
        }

        @Override
        public OnlineStatus[] newArray(int size) {
            return new OnlineStatus[size];
        }
    };

}
