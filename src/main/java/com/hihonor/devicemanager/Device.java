package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device as the device-manager service returns it. The Parcel layout is deviceId, product type,
 * feature; the Parcel constructor and writeToParcel must agree.
 */
public class Device implements Parcelable {
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * device id, the one a device request is matched on
     */
    public String deviceId;

    public DeviceProductType productType = DeviceProductType.Unknown;

    public DeviceFeature feature = DeviceFeature.NONE;

    public Device() {}

    /**
     * Both enums are read through their own CREATORs, which map an unknown value to Unknown and
     * NONE, so neither is null after unparceling.
     */
    public Device(Parcel in) {
        deviceId = in.readString();
        productType = DeviceProductType.CREATOR.createFromParcel(in);
        feature = DeviceFeature.CREATOR.createFromParcel(in);
    }

    /**
     * Get the device feature
     *
     * @return DeviceFeature
     */
    public DeviceFeature getFeature() {
        return feature;
    }

    /**
     * Get the product type
     *
     * @return DeviceProductType
     */
    public DeviceProductType getProductType() {
        return productType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        productType.writeToParcel(dest, flags);
        feature.writeToParcel(dest, flags);
    }
}
