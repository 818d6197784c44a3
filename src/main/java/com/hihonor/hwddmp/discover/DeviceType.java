package com.hihonor.hwddmp.discover;

/**
 * 设备类型枚举, 在DeviceInfo中携带. Parcels carry the one-byte value.
 *
 */
public enum DeviceType {
    /**
     * 手机
     */
    PHONE((byte) 1),

    /**
     * 平板
     */
    PAD((byte) 2),

    /**
     * 笔记本
     */
    PC((byte) 3),

    /**
     * 折叠屏
     */
    FOLD_PHONE((byte) 4);

    public byte value;

    DeviceType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * @param value one-byte type value
     * @return the type with that value, or null for a value no type has
     */
    public static DeviceType fromValue(byte value) {
        for (DeviceType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
