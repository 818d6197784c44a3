/*
 * Carries a request to watch devices across a Binder call: a service name, a device id, a binder
 * for the watcher and an int mode. The Parcel constructor and writeToParcel handle the same four
 * fields in the same order (two strings, a strong binder, then an int). CREATOR rebuilds instances
 * from that layout.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备观察请求类。
 */
public class DeviceWatchRequest implements Parcelable {
    public static final Creator<DeviceWatchRequest> CREATOR = new Creator<DeviceWatchRequest>() {
        @Override
        public DeviceWatchRequest createFromParcel(Parcel source) {
            return new DeviceWatchRequest(source);
        }

        @Override
        public DeviceWatchRequest[] newArray(int size) {
            return new DeviceWatchRequest[size];
        }
    };
    /**
     * 服务标识
     */
    public String serviceName;
    /**
     * 设备标识
     */
    public String deviceId;
    public IBinder watchBinder;
    public int mode;

    /**
     * A null parcel leaves every field at its default (null strings, null binder, mode 0) instead
     * of throwing.
     */
    public DeviceWatchRequest(Parcel parcel) {
        if (parcel != null) {
            serviceName = parcel.readString();
            deviceId = parcel.readString();
            // The watcher travels as a strong binder, so the receiving side gets an IBinder it can
            // call back through.
            watchBinder = parcel.readStrongBinder();
            mode = parcel.readInt();
        }
    }

    /**
     * 设备观察请求类。
     *
     * @param serviceName 服务标识
     * @param watchBinder 观察者对象
     * @param mode 观察者类型
     */
    public DeviceWatchRequest(String serviceName, IBinder watchBinder, int mode) {
        this.serviceName = serviceName;
        // The three-argument constructor never takes a device id, so such a request is written to
        // the parcel with a null device id.
        deviceId = null;
        this.watchBinder = watchBinder;
        this.mode = mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null destination is skipped. Otherwise the fields go out in exactly the order the
        // Parcel constructor reads them, so the two must change together.
        if (out != null) {
            out.writeString(serviceName);
            out.writeString(deviceId);
            out.writeStrongBinder(watchBinder);
            out.writeInt(mode);
        }
    }
}
