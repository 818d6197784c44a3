/*
 * Carries a request to delete a list of devices under one service id, with a callback binder and a
 * one-byte flag. They cross a Parcel in the order service id, id list, binder, flag.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DeviceDeleteRequest implements Parcelable {
    public static final Parcelable.Creator<DeviceDeleteRequest> CREATOR = new Parcelable.Creator<DeviceDeleteRequest>() {
        @Override
        public DeviceDeleteRequest createFromParcel(Parcel in) {
            return new DeviceDeleteRequest(in);
        }

        @Override
        public DeviceDeleteRequest[] newArray(int size) {
            return new DeviceDeleteRequest[size];
        }
    };

    public String serviceId;
    public List<String> deviceIds;
    public IBinder callback;
    public byte deleteFlag;

    public DeviceDeleteRequest(Parcel source){
        // The id list is created before the null check, so it is never null. When the parcel is
        // null, every other field keeps its default.
        this.deviceIds = new ArrayList<>();
        if (source != null){
            this.serviceId = source.readString();
            // readList appends to the existing list, and String elements need no custom loader.
            source.readList(deviceIds, String.class.getClassLoader());
            this.callback = source.readStrongBinder();
            this.deleteFlag = source.readByte();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null destination writes nothing instead of throwing.
        if (dest != null){
            dest.writeString(serviceId);
            dest.writeList((deviceIds));
            dest.writeStrongBinder(callback);
            dest.writeByte(deleteFlag);
        }
    }
}
