package com.hihonor.hwddmp.servicebus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BLE characteristic that bytes received over a magic link came through. Bytes without a
 * characteristic are plain messages.
 */
public class MLCharacteristic implements Parcelable {
    public static final Creator<MLCharacteristic> CREATOR = new Creator<MLCharacteristic>() {
        @Override
        public MLCharacteristic createFromParcel(Parcel in) {
            MLCharacteristic characteristic = new MLCharacteristic();
            characteristic.uuid = in.readString();
            return characteristic;
        }

        @Override
        public MLCharacteristic[] newArray(int size) {
            return new MLCharacteristic[size];
        }
    };

    // characteristic uuid, null when the bytes carry none
    public String uuid;

    /**
     * The characteristic uuid.
     *
     * @return uuid, or null when the bytes carry no characteristic
     */
    public String getUuid() {
        return uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
    }
}
