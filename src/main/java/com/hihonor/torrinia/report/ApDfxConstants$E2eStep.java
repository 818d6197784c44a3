package com.hihonor.torrinia.report;

public enum ApDfxConstants$E2eStep {

    /**
     * The value string equals the constant name. The steps are listed in flow order.
     */
    INIT("INIT"),
    PREPARE_CONNECT("PREPARE_CONNECT"),
    CONNECTING("CONNECTING"),
    LAUNCH_CAST("LAUNCH_CAST"),
    END("END");

    public String value;

    ApDfxConstants$E2eStep(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
