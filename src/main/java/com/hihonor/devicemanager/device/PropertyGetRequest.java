/*
 * Carries a property query or result across a Binder call. It holds a service id, per-key lists of
 * property names, per-key lists of Property objects, a device id and an int operation type. The
 * Parcel constructor reads the five fields in exactly the order writeToParcel writes them, so
 * adding or reordering a field means changing both together.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.Property;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取数据属性请求类。
 */
public class PropertyGetRequest implements Parcelable {
    public static final Creator<PropertyGetRequest> CREATOR = new Creator<PropertyGetRequest>() {
        @Override
        public PropertyGetRequest createFromParcel(Parcel source) {
            return new PropertyGetRequest(source);
        }

        @Override
        public PropertyGetRequest[] newArray(int size) {
            return new PropertyGetRequest[size];
        }
    };
    /**
     * 服务标识
     */
    public String serviceId;
    public Map<String, List<String>> propertyNames = new HashMap<>();
    public Map<String, List<Property>> properties = new HashMap<>();
    /**
     * 设备标识
     */
    public String deviceId;
    /**
     * 操作类型
     */
    public int operationType;

    public PropertyGetRequest(Parcel source) {
        this.serviceId = source.readString();
        // String lists need no class loader. The map that is read replaces the empty one created
        // at declaration.
        this.propertyNames = source.readHashMap(null);
        // 此处是指定泛型的正确用法，若不指定为Property.class的classLoader，会报错
        source.readMap(properties, Property.class.getClassLoader());
        // The device id and operation type sit after both maps in the parcel. Reading them any
        // earlier would misalign every later read.
        this.deviceId = source.readString();
        this.operationType = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceId);
        dest.writeMap(propertyNames);
        dest.writeMap(properties);
        dest.writeString(deviceId);
        dest.writeInt(operationType);
    }
}
