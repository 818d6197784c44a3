/*
 * Carries, for one device, the actions to run grouped by service id, plus a request tag. They
 * cross a Parcel in the order device id, action map, tag.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.Action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device control request.
 */
public class DeviceControlRequest implements Parcelable {
    public static final Parcelable.Creator<DeviceControlRequest> CREATOR = new Parcelable.Creator<DeviceControlRequest>() {
        @Override
        public DeviceControlRequest createFromParcel(Parcel in) {
            return new DeviceControlRequest(in);
        }

        @Override
        public DeviceControlRequest[] newArray(int size) {
            return new DeviceControlRequest[size];
        }
    };

    public String deviceId;
    public Map<String, List<Action>> actionsByService;
    public String requestTag;

    public DeviceControlRequest(Parcel source){
        this.deviceId = source.readString();
        // The map must exist before readMap, because readMap fills an existing map. The Action
        // class loader resolves the Action objects inside each list.
        this.actionsByService = new HashMap<>();
        source.readMap(actionsByService, Action.class.getClassLoader());
        this.requestTag = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        // writeMap writes each service key together with its list of actions through writeValue.
        dest.writeMap(actionsByService);
        dest.writeString(requestTag);
    }
}
