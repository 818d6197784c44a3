/*
 * Carries a read request for one characteristic of a device across a Parcel, together with a
 * binder that the receiving side can use to reach the caller. Fields are written as device id,
 * characteristic, then binder, and the only constructor reads them back in that order.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.Characteristic;

public class CharacteristicReadRequest implements Parcelable {
    public static final Parcelable.Creator<CharacteristicReadRequest> CREATOR = new Parcelable.Creator<CharacteristicReadRequest>() {
        @Override
        public CharacteristicReadRequest createFromParcel(Parcel in) {
            return new CharacteristicReadRequest(in);
        }

        @Override
        public CharacteristicReadRequest[] newArray(int size) {
            return new CharacteristicReadRequest[size];
        }
    };
    public String deviceId;
    public Characteristic characteristic;
    public IBinder callback;

    public CharacteristicReadRequest(Parcel source) {
        deviceId = source.readString();
        // The Characteristic class loader lets readParcelable find the class named in the parcel,
        // and a null characteristic reads back as null.
        characteristic = source.readParcelable(Characteristic.class.getClassLoader());
        // A strong binder keeps the remote object referenced, and across processes it arrives as a
        // proxy.
        callback = source.readStrongBinder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeParcelable(characteristic, 0);
        dest.writeStrongBinder(callback);
    }
}
