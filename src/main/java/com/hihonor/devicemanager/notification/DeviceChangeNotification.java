/*
 * Delivers one device change event over Binder: the service id and object id it concerns, a
 * DeviceChangeType saying what changed, and a generic Parcelable payload. The parcel holds two
 * strings followed by the change type and the payload. Both of those are written with
 * writeParcelable, which records their class names, so reading them back needs a class loader.
 * DeviceChangeType puts only its ordinal on the wire, so sender and receiver must agree on the
 * order of its constants.
 */
package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备变化通知信息类。
 */
public class DeviceChangeNotification<T extends Parcelable> implements Parcelable {
    public static final Creator<DeviceChangeNotification> CREATOR =
        new Creator<DeviceChangeNotification>() {
            @Override
            public DeviceChangeNotification createFromParcel(Parcel source) {
                return new DeviceChangeNotification<>(source);
            }

            @Override
            public DeviceChangeNotification[] newArray(int size) {
                return new DeviceChangeNotification[size];
            }
        };
    public String serviceId;
    public String objId;
    public DeviceChangeType changeType;
    public T payload;

    /**
     * Leaves every field null, for the sender to fill in before writing the notification to a
     * parcel.
     */
    public DeviceChangeNotification() {
    }

    public DeviceChangeNotification(Parcel in) {
        this.serviceId = in.readString();
        this.objId = in.readString();
        // This class's own loader resolves the class names of both the change type and the
        // payload.
        this.changeType = in.readParcelable(getClass().getClassLoader());
        this.payload = in.readParcelable(getClass().getClassLoader());
    }

    /**
     * 获取设备变化通知类型。
     *
     * @return DeviceChangeType
     */
    public DeviceChangeType getChangeType() {
        return changeType;
    }

    /**
     * 获取对象id。
     *
     * @return String
     */
    public String getObjId() {
        return objId;
    }

    /**
     * 获取服务id。
     *
     * @return String
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * 获取变化数据。
     *
     * @return T
     */
    public T getPayload() {
        return payload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceId);
        dest.writeString(objId);
        dest.writeParcelable(changeType, 0);
        // The payload is written as whatever Parcelable it holds, and it is read back as the same
        // class.
        dest.writeParcelable(payload, 0);
    }

    public enum DeviceChangeType implements Parcelable {
        /**
         * 设备变化类型。
         */
        DeviceOnlineStatusChange, DeviceRegisterChange, DeviceUnregisterChange,
        DeviceProfileChange, ServiceReady, LocalDeviceNodeIdChange, DeviceOtaStatusChanged,
        DeviceOtaDownloadTimeoutChanged, DeviceOtaNewVersionChanged,
        DeviceOtaMCUNewVersionChanged, DeviceOtaAutoSwitchChanged, DeviceOtaProgressChanged,
        DeviceNameChanged, DeviceStatusChanged, DeviceCharacteristicChange;

        public static final Creator<DeviceChangeType> CREATOR = new Creator<DeviceChangeType>() {
            @Override
            public DeviceChangeType createFromParcel(Parcel source) {
                // Example: an ordinal of 4 maps to ServiceReady. A negative value, or one at or
                // beyond the 15 constants, yields null rather than an exception, so changeType can
                // be null after reading.
                int type = source.readInt();
                if (type < 0 || type >= DeviceChangeType.values().length) {
                    return null;
                } else {
                    return DeviceChangeType.values()[type];
                }
            }

            @Override
            public DeviceChangeType[] newArray(int size) {
                return new DeviceChangeType[size];
            }
        };

        DeviceChangeType() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal goes on the wire. Inserting a constant in the middle of the list
            // shifts the meaning of every later value for any reader that uses the old order.
            dest.writeInt(this.ordinal());
        }
    }
}
