/*
 * Lists the online types and passes each through a Parcel as its ordinal int, so the writer and
 * the reader must share the same constant order.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

public enum OnlineType implements Parcelable {
    AP_ONLINE,

    COAP_ONLINE,

    MQTT_ONLINE,

    BLE_ONLINE,

    WIFI_ONLINE,

    BR_ONLINE,

    MQTT_THIRD_ONLINE ;

    public static final Creator<OnlineType> CREATOR = new Creator<OnlineType>() {
        @Override
        public OnlineType createFromParcel(Parcel source) {
            int type = source.readInt();

            // An unknown or corrupt int, such as -1 or 7, is read as AP_ONLINE instead of
            // throwing.
            if (type < 0 || type >= OnlineType.values().length) {
                return OnlineType.AP_ONLINE;
            }

            return OnlineType.values()[type];
        }

        @Override
        public OnlineType[] newArray(int size) {
            return new OnlineType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The wire value is the ordinal, so inserting or reordering constants changes it.
        dest.writeInt(this.ordinal());
    }
}
