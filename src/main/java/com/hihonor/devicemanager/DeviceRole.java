/*
 * Lists device roles, each with an int value that differs from its position, and sends a role
 * across processes as its ordinal.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public enum DeviceRole implements Parcelable {
    /**
     * 默认角色
     */
    DEFAULT_ROLE(0),
    /**
     * 从控设备
     */
    SLAVE_CONTROL_DEVICE(1),
    /**
     * 主控设备
     */
    MASTER_CONTROL_DEVICE(2),
    /**
     * ST设备
     */
    ST_DEVICE(8);

    /**
     * Values are 0, 1, 2 and 8; only valueMap is keyed by them, while Parcel carries the ordinal.
     */
    public int value;

    DeviceRole(int value) {
        this.value = value;
    }

    public final static Map<Integer, DeviceRole> valueMap = new HashMap<>();

    static {
        // Filled once when the enum class loads, for example mapping 8 to ST_DEVICE.
        for (DeviceRole item : DeviceRole.values()) {
            valueMap.put(item.value, item);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<DeviceRole> CREATOR = new Creator<DeviceRole>() {
        @Override
        public DeviceRole createFromParcel(Parcel in) {
            int ordinal = in.readInt();
            // Four roles exist, so any ordinal of 4 or more decodes as DEFAULT_ROLE; ST_DEVICE
            // travels as 3, not 8.
            if (ordinal >= DeviceRole.values().length) {
                return DEFAULT_ROLE;
            }
            return DeviceRole.values()[ordinal];
        }

        @Override
        public DeviceRole[] newArray(int size) {
            return new DeviceRole[size];
        }
    };

}
