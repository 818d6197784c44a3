/*
 * Carries the id of a registered service as the single string in its parcel. CREATOR rebuilds it
 * through the public Parcel constructor.
 */
package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注册数据类。
 */
public class RegisterInfo implements Parcelable {
    public static final Parcelable.Creator<RegisterInfo> CREATOR = new Parcelable.Creator<RegisterInfo>() {
        @Override
        public RegisterInfo createFromParcel(Parcel source) {
            return new RegisterInfo(source);
        }

        @Override
        public RegisterInfo[] newArray(int size) {
            return new RegisterInfo[size];
        }
    };
    public final String serviceId;

    public RegisterInfo(Parcel in) {
        // The parcel must hold this one string at its current read position. serviceId is final
        // and is set only here.
        this.serviceId = in.readString();
    }

    /**
     * 获取服务id。
     *
     * @return String
     */
    public String getServiceId() {
        return serviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serviceId);
    }
}
