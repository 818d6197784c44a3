/*
 * Lists device capabilities, each with a text label that toString returns. PublishInfo,
 * SubscribeInfo and DeviceInfo parcel them by ordinal, so the order of the constants is part of
 * that encoding.
 */
package com.hihonor.hwddmp.discover;

/**
 * 设备能力枚举, 发现模块通用能力枚举, 在PublishInfo中用于设置和在DeviceInfo中携带;
 *
 */
public enum Capability {
    HEART_BEAT("HeartBeat"),

    CAST_PLUS("castPlus"),

    DVKIT("dvKit"),

    PC_COLLABORATION("pc_collaboration"),

    RESERVED1("reserved1"),

    RESERVED2("reserved2"),

    /**
     * Shares its label with PC_COLLABORATION, so only the ordinal tells the two apart.
     */
    PC_COLLABORATION2("pc_collaboration"),

    MLINK_BIND("mlink_bind"),

    MLINK_NET("mlink_net"),

    MLINK_ALL_STATUS("mlink_all_status"),

    MBB("mbb");

    public String label;

    Capability(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
