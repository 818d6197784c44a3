/*
 * Carries property updates for one device grouped by service id, along with a request id, an
 * update callback and an error code. Fields go through a Parcel in the order device id, property
 * map, request id, callback binder, error code, and the constructor reads them back in that same
 * order.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.Property;

import devicecallback.DeviceUpdateCallbackBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUpdateRequest implements Parcelable {
    public String deviceId;
    public Map<String, List<Property>> propertiesByService;
    public String requestId;
    public DeviceUpdateCallbackBase callback;
    public ErrorCode errorCode;

    public static final Parcelable.Creator<DeviceUpdateRequest> CREATOR = new Parcelable.Creator<DeviceUpdateRequest>() {
        @Override
        public DeviceUpdateRequest createFromParcel(Parcel in) {
            return new DeviceUpdateRequest(in);
        }

        @Override
        public DeviceUpdateRequest[] newArray(int size) {
            return new DeviceUpdateRequest[size];
        }
    };

    public DeviceUpdateRequest(Parcel source){
        deviceId = source.readString();
        propertiesByService = new HashMap<>();
        source.readMap(propertiesByService, Property.class.getClassLoader());
        requestId = source.readString();
        // The binder read back is kept only when it is a DeviceUpdateCallbackBase instance,
        // otherwise callback is null. Within one process, Parcel returns the original binder
        // object, so the check can succeed there.
        android.os.IBinder callbackBinder = source.readStrongBinder();
        callback = callbackBinder instanceof DeviceUpdateCallbackBase
                ? (DeviceUpdateCallbackBase) callbackBinder : null;
        // This class's loader resolves the ErrorCode parcelable.
        errorCode = source.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeMap(propertiesByService);
        dest.writeString(requestId);
        // The callback is written as a plain binder, and a null callback writes a null binder.
        dest.writeStrongBinder(callback);
        dest.writeParcelable(errorCode, 0);
    }
}
