package com.hihonor.hwddmp.discover;

/**
 * 交换信息频率枚举, 定义交换信息的频率级别;
 */
public enum ExchangeFreq {
    /**
     * 低频
     */
    LOW(0),
    /**
     * 中频
     */
    MID(1),
    /**
     * 高频
     */
    HIGH(2),
    /**
     * 很高频
     */
    VERY_HIGH(3),
    /**
     * 超高频
     */
    SUPER_HIGH(4);

    /**
     * 频率枚举对应的数值
     */
    public int value;

    /**
     * Parcels send the ordinal, not value. The two coincide only while the constants keep their
     * 0..4 order.
     */
    ExchangeFreq(int value) {
        this.value = value;
    }
}
