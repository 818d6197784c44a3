/*
 * Enumerates connection types, each with a lowercase label that toString returns. ConnectAddr
 * parcels the type by ordinal, so earlier wire values stay the same only if new constants go after
 * the existing ones.
 */
package com.hihonor.hwddmp.discover;

/**
 * 连接方式枚举, 按照发现的连接方式支持的连接方式进行的枚举, 包括:  p2p、lan、ble、br、coap、magiclink_ap、magiclink_coap、magiclink_ble
 *
 */
public enum ConnectType {

    /**
     * 该连接指为p2p连接
     */
    P2P("p2p"),

    /**
     * 该连接指为lan连接
     */
    LAN("lan"),

    /**
     * 该连接指为ble连接
     */
    BLE("ble"),

    /**
     * 该连接指为br连接
     */
    BR("br"),

    /**
     * 该连接指为coap连接
     */
    COAP("coap"),

    /**
     * 该连接指为magiclink_ap
     */
    MAGICLINK_AP("magiclink_ap"),

    /**
     * 该连接指为mqtt连接
     */
    MQTT("mqtt"),

    /**
     * 该连接指为magiclink_coap连接
     */
    MAGICLINK_COAP("magiclink_coap"),

    /**
     * 该连接指为magiclink_ble连接
     */
    MAGICLINK_BLE("magiclink_ble"),

    /**
     * 该连接指为magiclink_ble_proxy连接
     */
    MAGICLINK_BLE_PROXY("magiclink_ble_proxy"),

    /**
     * 该连接指为magicring_ble_proxy连接
     */
    MAGICRING_BLE_PROXY("magicring_ble_proxy"),

    /**
     * 该连接指为error
     */
    ERROR("error");

    public String label;

    ConnectType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Returns the label rather than the constant name, so MAGICLINK_BLE_PROXY prints as
        // magiclink_ble_proxy.
        return label;
    }
}
