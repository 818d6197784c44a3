package com.hihonor.torrinia.report;

public enum ApDfxConstants$LocalType {

    /**
     * 投屏.
     */
    SOURCE("1"),

    /**
     * 被投屏.
     */
    SINK("2");

    public String value;

    ApDfxConstants$LocalType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
