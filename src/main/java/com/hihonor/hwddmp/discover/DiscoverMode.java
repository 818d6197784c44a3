package com.hihonor.hwddmp.discover;

/**
 * 发现模式枚举, 发现模块通用发现模式枚举, 在PublishInfo和SubscribeInfo中用于设置
 *
 */

public enum DiscoverMode {
    /**
     * 被动模式: 仅被发现模式
     */
    PASSIVE((byte) 0x55),

    /**
     * 主动模式: 主动发现模式
     */
    ACTIVE((byte) 0xAA);

    /**
     * Parcels carry the ordinal (0 or 1), not this byte value.
     */
    public byte value;

    DiscoverMode(byte value) {
        this.value = value;
    }
}
