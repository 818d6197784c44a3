package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

public enum DeviceProductType implements Parcelable {
    TV,
    Phone,
    Watch,
    PC,
    Pad,
    Unknown,
    TripartiteBleDevice, // 3rd party ble device
    SelfProducedBleDevice, // self produced ble device
    /**
     * Still declared because the ordinal is the wire value. Removing it would make ordinal 8
     * decode as Unknown.
     */
    @Deprecated FoldPhone;


    /**
     * Same as fromIndex.
     *
     * @param ordinalStr the ordinal
     * @return the product type
     */
    public static DeviceProductType fromValue(int ordinalStr) {
        return fromIndex(ordinalStr);
    }

    /**
     * Returns the product type at the given ordinal, or Unknown if out of range.
     *
     * @param ordinalStr the ordinal
     * @return the product type
     */
    public static DeviceProductType fromIndex(int ordinalStr) {
        // Out-of-range input, negatives included, yields Unknown. For example, 9 and -1 both
        // decode as Unknown.
        DeviceProductType[] values = DeviceProductType.values();
        if (ordinalStr >= 0 && ordinalStr < values.length) {
            return values[ordinalStr];
        }
        return Unknown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<DeviceProductType> CREATOR = new Creator<DeviceProductType>() {
        @Override
        public DeviceProductType createFromParcel(Parcel in) {
            return fromValue(in.readInt());
        }

        @Override
        public DeviceProductType[] newArray(int size) {
            return new DeviceProductType[size];
        }
    };
}
