package com.hihonor.torrinia.report;

public enum ApDfxConstants$E2eFailType {

    /**
     * Each value string equals its constant name. The reported text stays fixed even if a constant
     * is renamed.
     */
    UNKNOWN("UNKNOWN"),
    /**
     * 用户主动取消.
     */
    USER_CANCEL("USER_CANCEL"),

    /**
     * 业务内部失败.
     */
    BUSINESS_INNER("BUSINESS_INNER"),

    /**
     * MagicLink失败.
     */
    MAGIC_LINK("MAGIC_LINK"),

    /**
     * 媒体状态失败.
     */
    MEDIA_STATUS("MEDIA_STATUS"),

    /**
     * 近场失败.
     */
    CLOSE_RANGE("CLOSE_RANGE"),

    /**
     * 控制中心失败.
     */
    CONTROL_CENTER("CONTROL_CENTER"),

    /**
     * 不支持.
     */
    UNSUPPORTED("UNSUPPORTED"),

    /**
     * 其他.
     */
    OTHERS("OTHERS");
    public String value;

    ApDfxConstants$E2eFailType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
