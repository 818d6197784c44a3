package com.hihonor.torrinia.report;

/**
 * Codes run from 1 to 4, and no constant uses 0.
 */
public enum ApDfxConstants$DeviceType {

    /**
     * 手机
     */
    PHONE(1),
    /**
     * 平板
     */
    PAD(2),
    /**
     * 笔记本
     */
    PC(3),
    /**
     * 折叠屏
     */
    FOLD_PHONE(4);

    public int code;

    ApDfxConstants$DeviceType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
