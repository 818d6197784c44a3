/*
 * Holds the settings for publishing a device for discovery and carries them across a Parcel: an
 * id, mode, medium, frequency, capability and caller bytes. writeToParcel writes the id, then each
 * enum as its ordinal or -1 when null, then the bytes. The Parcel constructor reads the same
 * sequence, so both must change together.
 */
package com.hihonor.hwddmp.discover;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设置的设备信息, 包括: 被发现目标的ID、发现模式、发布介质、发起频率、用户携带的数据
 *
 */
@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public class PublishInfo implements Parcelable {
    /**
     * 发布ID
     */
    public int publishId;

    /**
     * 发现模式
     */
    public DiscoverMode discoverMode;

    /**
     * 数据交换介质
     */
    public ExchangeMedium medium;

    /**
     * 数据交换频率
     */
    public ExchangeFreq freq;

    /**
     * 设备能力
     */
    public Capability capability;

    /**
     * 用户携带数据
     */
    public byte[] custData;

    public PublishInfo() {
    }

    public PublishInfo(Parcel in) {
        this.publishId = in.readInt();
        // Each enum read accepts only ordinals inside that enum's range. A -1, or an ordinal
        // beyond the receiver's constants, leaves the field null.
        int ordinal = in.readInt();
        if (ordinal >= 0 && ordinal < DiscoverMode.values().length) {
            this.discoverMode = DiscoverMode.values()[ordinal];
        }
        ordinal = in.readInt();
        if (ordinal >= 0 && ordinal < ExchangeMedium.values().length) {
            this.medium = ExchangeMedium.values()[ordinal];
        }
        ordinal = in.readInt();
        if (ordinal >= 0 && ordinal < ExchangeFreq.values().length) {
            this.freq = ExchangeFreq.values()[ordinal];
        }
        ordinal = in.readInt();
        if (ordinal >= 0 && ordinal < Capability.values().length) {
            this.capability = Capability.values()[ordinal];
        }
        // Parcel.createByteArray returns null when writeByteArray was given null, so a null
        // custData stays null after the round trip.
        this.custData = in.createByteArray();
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
     * 获取敏感属性的字符串, 做了脱敏处理
     *
     * @return 类型转换的字符串
     */
    @Override
    public String toString() {
        return "PublishInfo{"
                + "mPublishId=" + publishId
                + ", mDiscoverMode=" + discoverMode
                + ", mMedium=" + medium
                + ", mFreq=" + freq
                + ", mCapability=" + capability
                + ", mCustData=" + custData
                + '}';
    }

    /**
     * 用Parcel写入序列化此对象传递此函数的指定标志.
     *
     * @param dest  接收对象的parcel.其中parcel的类型是android.os.Parcel
     * @param flags 此对象如何被编码的标志. 允许零或{@link #PARCELABLE_WRITE_RETURN_VALUE}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.publishId);
        // DiscoverMode is sent by ordinal, not by its byte value; for example, ACTIVE travels as
        // 1.
        dest.writeInt((this.discoverMode == null) ? -1 : this.discoverMode.ordinal());
        dest.writeInt((this.medium == null) ? -1 : this.medium.ordinal());
        // freq also goes by ordinal. For ExchangeFreq, the ordinals equal each constant's value
        // field, so HIGH is 2 either way.
        dest.writeInt((this.freq == null) ? -1 : this.freq.ordinal());
        dest.writeInt((this.capability == null) ? -1 : this.capability.ordinal());
        dest.writeByteArray(this.custData);
    }

    public static final Creator<PublishInfo> CREATOR = new Creator<PublishInfo>() {
        @Override
        public PublishInfo createFromParcel(Parcel in) {
            return new PublishInfo(in);
        }

        @Override
        public PublishInfo[] newArray(int size) {
            return new PublishInfo[size];
        }
    };
}
