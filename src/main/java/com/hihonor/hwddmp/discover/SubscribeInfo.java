/*
 * Holds the settings for subscribing to discovery and carries them across a Parcel. They are an
 * id, mode, medium, frequency and capability filter, plus two flags for same-account discovery and
 * for waking the remote side. The id goes first, then the four enums as ordinals with -1 for null,
 * then the two flags as 1 or 0. The Parcel constructor reads them back in that exact order.
 */
package com.hihonor.hwddmp.discover;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 订阅的设备信息, 包括: 订阅ID、发现模式、发现交互介质、发现交互频率、发现能力设置、是否是订阅同帐号发现、 是否是唤醒远端启动发现
 *
 */
@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public class SubscribeInfo implements Parcelable {
    /**
     * 订阅ID
     */
    public int subscribeId;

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
     * 订阅同帐号发现 -> true 订阅所有发现 -> false
     */
    public boolean sameAccount;

    /**
     * 唤醒远端启动发现 -> true 不唤醒远端启动发现 -> false
     */
    public boolean wakeRemote;

    /**
     * 是否仅发现具有某个Capability的设备
     */
    public Capability capability;

    public SubscribeInfo() {
    }

    public SubscribeInfo(Parcel in) {
        this.subscribeId = in.readInt();
        // An ordinal outside an enum's range, including the -1 written for null, leaves that field
        // null.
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
        // Capability is read before the two flags because writeToParcel writes it before them,
        // even though the fields are declared in the other order.
        ordinal = in.readInt();
        if (ordinal >= 0 && ordinal < Capability.values().length) {
            this.capability = Capability.values()[ordinal];
        }
        // Only 1 reads as true; 0 or any other int gives false.
        this.sameAccount = (in.readInt() == 1);
        this.wakeRemote = (in.readInt() == 1);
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
        return "SubscribeInfo{"
                + "mSubscribeId=" + subscribeId
                + ", mDiscoverMode=" + discoverMode
                + ", mMedium=" + medium
                + ", mFreq=" + freq
                + ", mIsSameAccount=" + sameAccount
                + ", mIsWakeRemote=" + wakeRemote
                + ", mCapability=" + capability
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
        dest.writeInt(this.subscribeId);
        // Enums travel as ordinals, so both sides must share the same constant order; for example,
        // ExchangeMedium.COAP travels as 2.
        dest.writeInt((this.discoverMode == null) ? -1 : this.discoverMode.ordinal());
        dest.writeInt((this.medium == null) ? -1 : this.medium.ordinal());
        dest.writeInt((this.freq == null) ? -1 : this.freq.ordinal());
        dest.writeInt((this.capability == null) ? -1 : this.capability.ordinal());
        // The flags are written as ints, 1 or 0, which the reader decodes with its == 1 test.
        dest.writeInt(this.sameAccount ? 1 : 0);
        dest.writeInt(this.wakeRemote ? 1 : 0);
    }

    /**
     * Parcel readers call createFromParcel to rebuild an instance; newArray only allocates an
     * empty array of the given size.
     */
    public static final Creator<SubscribeInfo> CREATOR = new Creator<SubscribeInfo>() {
        @Override
        public SubscribeInfo createFromParcel(Parcel in) {
            return new SubscribeInfo(in);
        }

        @Override
        public SubscribeInfo[] newArray(int size) {
            return new SubscribeInfo[size];
        }
    };
}
