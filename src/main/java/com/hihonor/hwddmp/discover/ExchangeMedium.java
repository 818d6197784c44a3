/*
 * Enumerates data exchange media, each with a label that toString returns. PublishInfo and
 * SubscribeInfo parcel the medium by ordinal, so the order of the constants is part of that
 * encoding.
 */
package com.hihonor.hwddmp.discover;

/**
 * 信息交换模式枚举, 发现模块通用数据交互模式枚举, 在PublishInfo和SubscribeInfo中用于设置
 *
 */
public enum ExchangeMedium {

    /**
     * 自动
     */
    AUTO("auto"),

    /**
     * ble
     */
    BLE("ble"),

    /**
     * coap
     */
    COAP("coap"),

    /**
     * usb
     */
    USB("usb"),

    /**
     * MAGICLINK_AP
     */
    MAGICLINK_AP("magiclink_ap"),

    /**
     * MAGICLINK_COAP
     */
    MAGICLINK_COAP("magiclink_coap"),

    /**
     * bt
     */
    BT("bt"),

    /**
     * MAGICLINK_BLE
     */
    MAGICLINK_BLE("magiclink_BLE");

    /**
     * MAGICLINK_BLE's label keeps the uppercase BLE as written.
     */
    public String label;

    ExchangeMedium(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
