/*
 * Describes one connection endpoint as a connect type, an address string and a port, and carries
 * it across a Parcel. The type travels as its enum ordinal, with -1 for null, and the address and
 * port follow; the Parcel constructor reads them back in that order. equals and hashCode cover all
 * three fields, while toString shows only the type.
 */
package com.hihonor.hwddmp.discover;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * 连接地址描述, 包括: 连接类型和地址信息
 *
 */
@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public class ConnectAddr implements Parcelable {
    /**
     * 连接类型
     */
    public ConnectType connectType;

    /**
     * 地址信息
     */
    public String address;

    /**
     * port
     */
    public int port;

    public ConnectAddr(Parcel in) {
        // An ordinal outside ConnectType's range, such as the -1 written for null, leaves
        // connectType null.
        int ordinal = in.readInt();
        if (ordinal >= 0 && ordinal < ConnectType.values().length) {
            this.connectType = ConnectType.values()[ordinal];
        }
        this.address = in.readString();
        this.port = in.readInt();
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
        // Ordinal encoding ties the wire value to ConnectType's constant order, so reordering that
        // enum changes what the reader gets back.
        dest.writeInt((this.connectType == null) ? -1 : this.connectType.ordinal());
        dest.writeString(this.address);
        dest.writeInt(this.port);
    }

    public static final Creator<ConnectAddr> CREATOR = new Creator<ConnectAddr>() {
        @Override
        public ConnectAddr createFromParcel(Parcel in) {
            return new ConnectAddr(in);
        }

        @Override
        public ConnectAddr[] newArray(int size) {
            return new ConnectAddr[size];
        }
    };

    /**
     * 判断传入对象是否与当前对象相同
     *
     * @param obj 传入的比较对象
     * @return boolean true:相同, false:不同
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!(obj instanceof ConnectAddr)) {
            return false;
        }

        ConnectAddr connectAddr = (ConnectAddr) obj;
        // The port is compared as an int and the type by identity, which holds for enum constants.
        // The address goes through Objects.equals, so two null addresses match.
        return port == connectAddr.port && connectType == connectAddr.connectType
                && Objects.equals(address, connectAddr.address);
    }

    /**
     * 生成当前对象的哈希码,规则为是当前对象的每个域生成哈希码,再组合得到当前对象的哈希码
     *
     * @return 哈希码
     */
    @Override
    public int hashCode() {
        return Objects.hash(connectType, address, port);
    }

    /**
     * 获取敏感属性的字符串, 做了脱敏处理
     *
     * @return 类型转换的字符串
     */
    @Override
    public String toString() {
        // Leaves the address and port out of the text.
        return "ConnectAddr{"
                + "mConnectType=" + connectType
                + '}';
    }
}
