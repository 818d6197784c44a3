/*
 * Holds one changed object: the service id, the object id and the object itself as a generic
 * Parcelable. It can only be built from a parcel through CREATOR. writeToParcel writes the same
 * three fields in the same order.
 */
package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceChangedInfo<T extends Parcelable> implements Parcelable {
    public static final Creator<DeviceChangedInfo> CREATOR = new Creator<DeviceChangedInfo>() {
        @Override
        @SuppressWarnings("unchecked")
        public DeviceChangedInfo createFromParcel(Parcel source) {
            return new DeviceChangedInfo(source);
        }

        @Override
        public DeviceChangedInfo[] newArray(int size) {
            return new DeviceChangedInfo[size];
        }
    };

    public final String serviceId;
    public final String objId;
    public final T obj;

    /**
     * Being private, this constructor is the only way to create an instance, so all three final
     * fields are set once here from the parcel.
     */
    private DeviceChangedInfo(Parcel parcel) {
        this.serviceId = parcel.readString();
        this.objId = parcel.readString();
        // This class's loader resolves the class name that writeParcelable stored for the object.
        this.obj = parcel.readParcelable(getClass().getClassLoader());
    }

    public String getServiceId() {
        return serviceId;
    }

    public T getObj() {
        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "DeviceChangedInfo{" +
            "serviceId='" + serviceId + '\'' +
            ", objId='" + objId + '\'' +
            ", obj=" + obj +
            '}';
    }

    /**
     * Flattens this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serviceId);
        dest.writeString(objId);
        // Unlike DeviceChangeNotification, which always passes 0, this passes the caller's flags
        // on to the nested object.
        dest.writeParcelable(obj, flags);
    }
}
