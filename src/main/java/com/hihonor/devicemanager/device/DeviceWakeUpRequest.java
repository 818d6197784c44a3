/*
 * Carries a wake-up request for one device, made up of its id and a callback binder, through a
 * Parcel, written and read in that order. The only constructor takes a Parcel.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class DeviceWakeUpRequest implements Parcelable {
    public String deviceId;
    public IBinder callback;

    public DeviceWakeUpRequest(Parcel source){
        deviceId = source.readString();
        // A null callback written by writeStrongBinder reads back as null.
        callback = source.readStrongBinder();
    }

    public static final Creator<DeviceWakeUpRequest> CREATOR = new Creator<DeviceWakeUpRequest>() {
        @Override
        public DeviceWakeUpRequest createFromParcel(Parcel in) {
            return new DeviceWakeUpRequest(in);
        }

        @Override
        public DeviceWakeUpRequest[] newArray(int size) {
            return new DeviceWakeUpRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeStrongBinder(callback);
    }
}
