/*
 * Carries the settings of one session's data channel across a parcel. These are a session type, a
 * map from integer keys to integer arrays, the side, priority, channel type, state, flags,
 * enablement, device id and retry count. Attribute arrays are stored boxed in a concurrent map and
 * are unboxed again on every read and every parcel write. The Parcel constructor must read fields
 * in exactly the order writeToParcel writes them. The file descriptor is held in a field but is
 * neither written to nor read from the parcel.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import app.log.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * some attribute of data channel
 */
public class SessionAttribute implements Parcelable {
    /**
     * Limits the number of attribute entries. setAttribute refuses to add once the map holds this
     * many, and the Parcel constructor reads no entries when the written count is outside 1 to 64.
     */
    private static final int MAX_SIZE = 64;

    private static final String TAG = "SessionAttribute";

    public int sessionType;
    // session持有的文件描述符
    public ParcelFileDescriptor fd;
    // session的属性
    public ConcurrentHashMap<Integer, Integer[]> attributes;
    // 服务端或客户端
    public boolean serverSide = false;
    // 本会话数据通道优先级
    public int priority = 0;
    public int channelType = 0;
    // session所持有数据通道的状态
    public int state = 0;
    public int flags = 0;
    // session所持有数据通道是否可以使用
    public boolean enabled = false;
    public String deviceId = "";
    // 通道断开后数据总线重连的最大次数
    public int retryCount = 0;

    /**
     * The map is created here so that setAttribute and writeToParcel can use it without a null
     * check. The other fields keep their declared defaults.
     */
    public SessionAttribute(int sessionType, boolean serverSide) {
        this.sessionType = sessionType;
        this.serverSide = serverSide;
        attributes = new ConcurrentHashMap<>();
    }

    public SessionAttribute(int sessionType) {
        this(sessionType, false);
    }

    /**
     * Reads in writeToParcel's order: the type, the entry count, then each key followed by its int
     * array. After the entries come the side (as an int), priority, channel type, state, flags,
     * device id, enabled and retry count.
     */
    public SessionAttribute(Parcel in) {
        this.sessionType = in.readInt();
        int size = in.readInt();
        attributes = new ConcurrentHashMap<>();
        // A count of 0, or one above 64 such as 70, leaves the map empty and reads no key/array
        // pairs.
        if (size > 0 && size <= MAX_SIZE) {
            LogUtil.info(TAG, "SessionAttribute: size = " + size);
            for (int i = 0; i < size; i++) {
                int key = in.readInt();
                // 获取attributes的value
                int[] value = in.createIntArray();
                // An entry whose array reads back as null is skipped, so the map only ever holds
                // non-null arrays.
                if (value != null) {
                    // intArray值不为空
                    Integer[] array = new Integer[value.length];
                    for (int j = 0; j < value.length; j++) {
                        array[j] = value[j];
                    }
                    attributes.put(key, array);
                }
            }
        }
        this.setServerSide(in.readInt() != 0);
        this.setPriority(in.readInt());
        this.setChannelType(in.readInt());
        this.setState(in.readInt());
        this.setFlags(in.readInt());
        this.setDeviceId(in.readString());
        this.setEnabled(in.readBoolean());
        this.setRetryCount(in.readInt());
    }

    /**
     * Returns an unboxed copy, so a caller cannot change the stored array through it. A missing
     * key and a zero-length array both give null.
     */
    public int[] getAttribute(int key) {
        Integer[] arra = attributes.get(key);
        if (arra == null || arra.length == 0) {
            return null;
        }
        int[] attribute = new int[arra.length];
        for (int i = 0; i < arra.length; i++) {
            attribute[i] = arra[i];
        }
        return attribute;
    }

    public int getSessionType() {
        return sessionType;
    }

    public boolean isServerSide() {
        return serverSide;
    }

    /**
     * A null value is ignored. Once the map holds 64 entries every call is logged and refused,
     * including one that would only replace an existing key. The value is copied, so later changes
     * to the caller's array are not seen here.
     */
    public void setAttribute(int key, int[] value) {
        if (value == null) {
            return;
        }
        if (attributes.size() >= MAX_SIZE) {
            LogUtil.logError(TAG, "setAttribute error");
            return;
        }
        Integer[] array = new Integer[value.length];
        for (int i = 0; i < value.length; i++) {
            array[i] = value[i];
        }
        attributes.put(key, array);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(sessionType);
        parcel.writeInt(attributes.size());
        for (Map.Entry<Integer, Integer[]> entry : attributes.entrySet()) {
            // 写入attributes的条目
            parcel.writeInt(entry.getKey().intValue());
            // 写入attributes数据
            Integer[] array = entry.getValue();
            int[] value = new int[array.length];
            for (int i = 0; i < array.length; i++) {
                value[i] = array[i].intValue();
            }
            parcel.writeIntArray(value);
        }
        // The side goes out as 1 or 0 and is read back with a non-zero test. enabled uses
        // writeBoolean and readBoolean instead.
        parcel.writeInt(this.isServerSide() ? 1 : 0);
        parcel.writeInt(priority);
        parcel.writeInt(channelType);
        parcel.writeInt(state);
        parcel.writeInt(this.flags);
        parcel.writeString(deviceId);
        parcel.writeBoolean(enabled);
        parcel.writeInt(retryCount);
    }

    public static final Creator<SessionAttribute> CREATOR = new Creator<SessionAttribute>() {
        @Override
        public SessionAttribute createFromParcel(Parcel parcel) {
            return new SessionAttribute(parcel);
        }

        @Override
        public SessionAttribute[] newArray(int i) {
            return new SessionAttribute[i];
        }
    };

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setServerSide(boolean serverSide) {
        this.serverSide = serverSide;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFileDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        this.fd = parcelFileDescriptor;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
