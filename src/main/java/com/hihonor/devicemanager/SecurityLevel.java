/*
 * Lists four security levels, SL1 to SL4, and parcels each as its ordinal, so SL1 travels as 0 and
 * SL4 as 3.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

public enum SecurityLevel implements Parcelable {
    /**
    * Level 1 security.
    */
    SL1,

    /**
     * Level 2 security.
     */
    SL2,

    /**
     * Level 3 security.
     */
    SL3,

    /**
     * Level 4 security.
     */
    SL4;

    public static final Creator<SecurityLevel> CREATOR = new Creator<SecurityLevel>() {
        @Override
        public SecurityLevel createFromParcel(Parcel source) {
            int type = source.readInt();

            // Any int outside 0 to 3 is read as SL1 instead of throwing.
            if (type < 0 || type >= SecurityLevel.values().length) {
                return SecurityLevel.SL1;
            }

            return SecurityLevel.values()[type];
        }

        @Override
        public SecurityLevel[] newArray(int size) {
            return new SecurityLevel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Because the ordinal is written, the constant order is part of the parcel format.
        dest.writeInt(this.ordinal());
    }
}
