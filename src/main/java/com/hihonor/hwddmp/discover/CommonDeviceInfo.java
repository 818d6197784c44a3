/*
 * Holds a hash identifier and a display name and carries them across a Parcel. writeToParcel
 * writes the two strings, and the Parcel constructor, reached through CREATOR, reads them back in
 * the same order.
 */
package com.hihonor.hwddmp.discover;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 无需密钥就可以获取到的设备信息, 返回给上层应用
 *
 */
public class CommonDeviceInfo implements Parcelable {
    /**
     * 设备唯一标识
     */
    public String hashId;

    /**
     * 设备展示名称
     */
    public String displayName;

    /**
     * Reads hashId before displayName to match writeToParcel; if either side changes its order,
     * the two values come back swapped.
     */
    public CommonDeviceInfo(Parcel in) {
        hashId = in.readString();
        displayName = in.readString();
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
     * 用Parcel写入序列化此对象传递此函数的指定标志.
     *
     * @param dest  接收对象的parcel.其中parcel的类型是android.os.Parcel.
     * @param flags 此对象如何被编码的标志. 允许零或{@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hashId);
        dest.writeString(displayName);
    }

    /**
     * Parcel readers call createFromParcel to rebuild an instance; newArray only allocates an
     * empty array of the given size.
     */
    public static final Creator<CommonDeviceInfo> CREATOR = new Creator<CommonDeviceInfo>() {
        @Override
        public CommonDeviceInfo createFromParcel(Parcel in) {
            return new CommonDeviceInfo(in);
        }

        @Override
        public CommonDeviceInfo[] newArray(int size) {
            return new CommonDeviceInfo[size];
        }
    };
}
