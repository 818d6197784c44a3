/*
 * Carries a refresh type, a callback binder and a device id across a Parcel. Here the int comes
 * first, and both the reader and the writer use the order type, binder, id.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class DeviceRefreshRequest implements Parcelable {
    public static final Parcelable.Creator<DeviceRefreshRequest> CREATOR = new Parcelable.Creator<DeviceRefreshRequest>() {
        @Override
        public DeviceRefreshRequest createFromParcel(Parcel in) {
            return new DeviceRefreshRequest(in);
        }

        @Override
        public DeviceRefreshRequest[] newArray(int size) {
            return new DeviceRefreshRequest[size];
        }
    };

    public String deviceId;
    public IBinder callback;
    public int refreshType;

    public DeviceRefreshRequest(Parcel source){
        // Reads must follow writeToParcel exactly, because Parcel has no field names, and swapping
        // two reads would misread the bytes.
        this.refreshType = source.readInt();
        this.callback = source.readStrongBinder();
        this.deviceId = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(refreshType);
        dest.writeStrongBinder(callback);
        dest.writeString(deviceId);
    }
}
