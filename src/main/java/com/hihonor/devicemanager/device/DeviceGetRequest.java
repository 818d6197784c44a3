/*
 * Holds a device filter together with the calling app id and a request id, built either directly
 * or from a Parcel and written as filter, app id, request id.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.DeviceFilter;

public class DeviceGetRequest implements Parcelable {
    public DeviceFilter filter;
    public String appId;
    public String requestId;

    public static final Parcelable.Creator<DeviceGetRequest> CREATOR = new Parcelable.Creator<DeviceGetRequest>() {
        @Override
        public DeviceGetRequest createFromParcel(Parcel in) {
            return new DeviceGetRequest(in);
        }

        @Override
        public DeviceGetRequest[] newArray(int size) {
            return new DeviceGetRequest[size];
        }
    };

    public DeviceGetRequest(Parcel source){
        // The DeviceFilter class loader lets readParcelable resolve the filter class, and a null
        // filter reads back as null.
        filter = source.readParcelable(DeviceFilter.class.getClassLoader());
        appId = source.readString();
        requestId = source.readString();

    }

    public DeviceGetRequest(DeviceFilter filter, String appId, String requestId){
        this.filter = filter;
        this.appId = appId;
        this.requestId = requestId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The caller's flags are passed through to the filter, for example
        // PARCELABLE_WRITE_RETURN_VALUE when the request is a return value.
        dest.writeParcelable(filter, flags);
        dest.writeString(appId);
        dest.writeString(requestId);
    }
}
