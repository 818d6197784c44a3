/*
 * Carries a request to stop watching a device, identified by device id, an optional tag, a
 * callback binder and a watch type. It can be built from a Parcel, or directly with no tag. It is
 * written in the order id, tag, binder, type.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device unwatch request.
 */
public class DeviceUnwatchRequest implements Parcelable{
    public static final Parcelable.Creator<DeviceUnwatchRequest> CREATOR = new Parcelable.Creator<DeviceUnwatchRequest>() {
        @Override
        public DeviceUnwatchRequest createFromParcel(Parcel in) {
            return new DeviceUnwatchRequest(in);
        }

        @Override
        public DeviceUnwatchRequest[] newArray(int size) {
            return new DeviceUnwatchRequest[size];
        }
    };

    public String deviceId;
    public String tag;
    public IBinder callback;
    public int watchType;

    public DeviceUnwatchRequest(Parcel source){
        // With a null parcel, every field keeps its default: null strings, a null binder and a
        // watch type of 0.
        if (source != null) {
            this.deviceId = source.readString();
            this.tag = source.readString();
            this.callback = source.readStrongBinder();
            this.watchType = source.readInt();
        }
    }

    /**
     * DeviceUnwatchRequest with null tag.
     * @param deviceId Device ID to be unwatched
     * @param callback Unwatched callback
     * @param watchType Watch type
     */
    public DeviceUnwatchRequest(String deviceId, IBinder callback, int watchType){
        this.deviceId = deviceId;
        // writeString writes a null tag as a null marker, and readString returns it as null.
        this.tag = null;
        this.callback = callback;
        this.watchType = watchType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null destination is skipped without writing or throwing.
        if (dest != null) {
            dest.writeString(deviceId);
            dest.writeString(tag);
            dest.writeStrongBinder(callback);
            dest.writeInt(watchType);
        }
    }
}
