package com.hihonor.torrinia.report;

public enum ApDfxConstants$BusinessType {

    /**
     * Each value string equals its constant name. Renaming a constant does not change the reported
     * value.
     */
    UNKNOWN("UNKNOWN"),

    PHONE_PC_COLLABORATION("PHONE_PC_COLLABORATION"),
    /**
     * 手机镜像到pad.
     */
    PHONE_PAD_COLLABORATION("PHONE_PAD_COLLABORATION"),
    /**
     * pc镜像到pad.
     */
    PC_PAD_ACCOMPANYING("PC_PAD_ACCOMPANYING");
    public String value;

    ApDfxConstants$BusinessType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
