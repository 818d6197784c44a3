/*
 * Holds what is known about a discovered device and carries it across a Parcel: its identifiers,
 * type, name, connection addresses, capabilities and per-capability byte data. writeToParcel and
 * the Parcel constructor keep the same field order. That order is two strings, the type as an int,
 * the name, the two lists, then the capability map as a count followed by ordinal and byte array
 * pairs. equals and hashCode cover every field except capabilityData. clone copies references
 * only, so a clone shares its lists and map with the original.
 */
package com.hihonor.hwddmp.discover;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 对外提供的设备信息，包括：设备Id的Hash生成后的DevIdHash，类型deviceType，设备名称deviceName，连接地址>connectAddrs，设备能力列表capabilityList
 *
 */
public class DeviceInfo implements Parcelable, Cloneable {
    private static final String TAG = "DeviceInfo";

    /**
     * 设备标识的哈希值
     */
    public String devIdHash;

    /**
     * DeviceId
     */
    public String devId;

    public DeviceType deviceType;

    public String deviceName;

    public List<ConnectAddr> connectAddrs;

    public List<Capability> capabilityList;

    /**
     * Per-capability payloads. Both null and an empty map come back as null after a Parcel round
     * trip, because the reader only accepts a count from 1 up to the number of Capability
     * constants.
     */
    public HashMap<Capability, byte[]> capabilityData;

    /**
     * 默认构造函数
     */
    public DeviceInfo() {
    }

    public DeviceInfo(Parcel in) {
        devIdHash = in.readString();
        devId = in.readString();
        int type = in.readInt();
        // -1 marks a null deviceType. Any other int is masked to its low byte before the lookup;
        // for example, 0x1FF keeps only 0xFF.
        if (type != -1) {
            deviceType = DeviceType.fromValue((byte) (type & 0xFF));
        }
        deviceName = in.readString();
        // The field is always null at this point in a constructor, so a new list is created each
        // time and readList appends into it.
        if (connectAddrs == null) {
            connectAddrs = new ArrayList<>();
        }
        in.readList(connectAddrs, ConnectAddr.class.getClassLoader());
        if (capabilityList == null) {
            capabilityList = new ArrayList<>();
        }
        in.readList(capabilityList, Capability.class.getClassLoader());
        int len = in.readInt();
        // A count of -1 (map was null), 0, or more than the number of Capability constants leaves
        // capabilityData null and reads no entries.
        if (len > 0 && len <= Capability.values().length) {
            capabilityData = new HashMap<Capability, byte[]>();
            for (int i = 0; i < len; i++) {
                int index = in.readInt();
                // Pairs whose ordinal falls outside Capability's range are not stored.
                if (index >= 0 && index < Capability.values().length) {
                    capabilityData.put(Capability.values()[index], in.createByteArray());
                }
            }
        }
    }

    /**
     * 克隆对象
     *
     * @return DeviceInfo 浅拷贝的对象, 不支持克隆时为null
     */
    @Override
    public DeviceInfo clone() {
        DeviceInfo deviceInfo;
        try {
            // This is a shallow copy: the lists, the map and their elements are shared, so
            // changing a list through one object changes it for the other.
            deviceInfo = (DeviceInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            Log.d(TAG, "Clone not support");
            deviceInfo = null;
        }
        return deviceInfo;
    }

    /**
     * 获取设备能力列表
     *
     * @return List<Capability> 设备能力列表
     */
    public List<Capability> getCapabilityList() {
        return capabilityList;
    }

    /**
     * 获取设备连接地址列表
     *
     * @return List<ConnectAddr> 设备连接地址列表
     */
    public List<ConnectAddr> getConnectAddrs() {
        return connectAddrs;
    }

    /**
     * 获取设备标识的哈希值
     *
     * @return String 设备标识的哈希值
     */
    public String getDevIdHash() {
        return devIdHash;
    }

    /**
     * 描述一串TLV的开销. 在这里, 如果一个Parcelable对象的编送里包含了文件描述符的TLV数据, 此方法应该
     * 返回CONTENTS_FILE_DESCRIPTOR. 否则, 这个返回值是0.
     *
     * @return int 返回一串TLV的开销, 目前为0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 获取设备类型
     *
     * @return DeviceType 设备类型
     */
    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * 判断传入对象是否与当前对象相同
     *
     * @param obj 传入的比较对象
     * @return boolean true:相同, false:不同
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!(obj instanceof DeviceInfo)) {
            return false;
        }

        DeviceInfo that = (DeviceInfo) obj;
        return Objects.equals(devIdHash, that.devIdHash)
               && Objects.equals(devId, that.devId)
               && deviceType == that.deviceType
               && Objects.equals(deviceName, that.deviceName)
               && Objects.equals(connectAddrs, that.connectAddrs)
               && Objects.equals(capabilityList, that.capabilityList);
    }

    /**
     * 获取展示给用户的设备名称本体, 不带后缀
     *
     * @return String 设备名称
     */
    public String getBaseDeviceName() {
        if (deviceName == null) {
            return null;
        }
        String[] arr = deviceName.split("::");
        // "Phone::a1" and "Phone::a::b" both yield "Phone", but "a::b::c::d" and "Phone" are
        // returned whole. split drops trailing empty parts, so "Phone::" also comes back whole.
        if (arr.length == 2 || arr.length == 3) {
            return arr[0];
        }
        return deviceName;
    }

    /**
     * 生成当前对象的哈希码,规则为是当前对象的每个域生成哈希码,再组合得到当前对象的哈希码
     *
     * @return 哈希码
     */
    @Override
    public int hashCode() {
        return Objects.hash(devIdHash, devId, deviceType, deviceName, connectAddrs, capabilityList);
    }

    /**
     * 获取敏感属性的字符串, 做了脱敏处理
     *
     * @return 类型转换的字符串
     */
    @Override
    public String toString() {
        return "DeviceInfo{"
                + "mDevIdHash='" + devIdHash + '\''
                + ", mDeviceType=" + deviceType
                + ", mDeviceName='" + ((deviceName == null) ? "null" : deviceName.length()) + '\''
                + ", mConnectAddrs=" + connectAddrs
                + ", mCapabilityList=" + capabilityList
                + '}';
    }

    /**
     * 用Parcel写入序列化此对象传递此函数的指定标志.
     *
     * @param out   接收对象的parcel.其中parcel的类型是android.os.Parcel.
     * @param flags 此对象如何被编码的标志. 允许零或{@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(devIdHash);
        out.writeString(devId);
        if (deviceType == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(deviceType.getValue());
        }
        out.writeString(deviceName);
        out.writeList(connectAddrs);
        out.writeList(capabilityList);
        // Writes the entry count, then each key's ordinal followed by its bytes. HashMap iteration
        // order does not matter here, because each ordinal travels together with its data.
        if (capabilityData != null) {
            out.writeInt(capabilityData.size());
            for (Map.Entry<Capability, byte[]> entry : capabilityData.entrySet()) {
                out.writeInt(entry.getKey().ordinal());
                out.writeByteArray(entry.getValue());
            }
        } else {
            // -1 tells the reader there is no map.
            out.writeInt(-1);
        }
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
