package com.hihonor.torrinia.report;

/**
 * The value string equals the constant name for both results.
 */
public enum ApDfxConstants$E2eResult {
    /**
     * 投屏失败链路.
     */
    FAIL("FAIL"),
    /**
     * 投屏成功链路.
     */
    SUCCESS("SUCCESS");

    public String value;

    ApDfxConstants$E2eResult(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
