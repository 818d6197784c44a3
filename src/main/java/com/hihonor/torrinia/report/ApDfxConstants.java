/*
 * Holds the constant sets used for event reporting, each an enum whose constants carry the number
 * or string that goes into a report. Break and setup results are negative codes, 0 on success.
 * Device types are small integers. Business types, failure types, results and steps are strings
 * equal to the constant names. The local role is a digit string. The constants hold no state
 * beyond their values and are read through their getters.
 */
package com.hihonor.torrinia.report;

/**
 * 打点上报常量
 */
public final class ApDfxConstants {
    /**
     * Codes for a session that broke after setup. Failures step by ten in the -4010 to -4060 band,
     * 0 means success and -1 means the cause is unknown.
     */
    public enum AsBreakCode {
        /**
         * unknown error.
         */
        UNKNOWN_ERROR(-1),
        /**
         * 协议协商成功.
         */
        SETUP_SUCESS(0),
        /**
         * RTSP协商&信令通道断链.
         */
        RTSP_CHANNEL_BREAK(-4010),
        /**
         * 媒体传输通道断链.
         */
        MEDIA_CHANNEL_BREAK(-4020),
        /**
         * 管控通道断链.
         */
        RMTCTRL_CHANNEL_BREAK(-4030),
        /**
         * 编码错误（包括创建编码器、编码过程中错误）.
         */
        ENCODE_CHANNEL_BREAK(-4040),
        /**
         * 解码错误（包括创建解码器、解码过程中错误）.
         */
        DECODE_CHANNEL_BREAK(-4050),
        /**
         * 接收到对端的TEARDOWN消息.
         */
        RECEIVE_TEARDOWN(-4060);

        public int code;

        /**
         * The code is stored as given and getCode returns it unchanged, so the reported number is
         * exactly the declared one.
         */
        AsBreakCode(int statusCode) {
            this.code = statusCode;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes for a session that failed before it was set up, stepping by ten in the -11010 to
     * -11110 band. The bands do not overlap with AsBreakCode, so the number alone tells a setup
     * failure from a break. RECEIVE_TEARDOWN, for example, is -11110 here but -4060 there.
     */
    public enum AsSetupCode {
        /**
         * 协议协商成功.
         */
        SETUP_SUCESS(0),
        /**
         * RTSP协商&信令通道建链失败.
         */
        RTSP_CONNECT_FAILED(-11010),
        /**
         * RTSP协商失败.
         */
        RTSP_NEGO_FAILED(-11020),
        /**
         * 媒体传输通道建链失败.
         */
        MEDIA_CONNECT_FAILED(-11030),
        /**
         * 管控通道建链失败.
         */
        RMTCTRL_CONNECT_FAILED(-11040),
        /**
         * 创建编码错误.
         */
        CREATE_ENCODE_FAILED(-11050),
        /**
         * 创建Display失败.
         */
        CREATE_DISPLAY_FAILED(-11060),
        /**
         * 创建解码错误.
         */
        CREATE_DECODE_FAILED(-11070),
        /**
         * 视频通道未连接.
         */
        VIDEO_CHANNEL_UNCONNECT(-11080),
        /**
         * 管控通道未连接.
         */
        RMTCTRL_CONNECT_UNCONNECT(-11090),
        /**
         * 未收到视频流.
         */
        UNRECEIVE_VIDEO_STREAM(-11100),
        /**
         * 接收到对端的TEARDOWN消息.
         */
        RECEIVE_TEARDOWN(-11110);

        public int code;

        AsSetupCode(int statusCode) {
            this.code = statusCode;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Each value string equals the constant's name, so getValue gives the same text as name().
     */
    public enum BusinessType {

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

        BusinessType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

    }

    /**
     * Integer codes 1 to 4, the same numbers the discover DeviceType carries as bytes.
     */
    public enum DeviceType {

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

        DeviceType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

    /**
     * As in BusinessType, each value string equals the constant's name.
     */
    public enum E2eFailType {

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

        E2eFailType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

    }

    /**
     * Two outcomes only, reported as the strings FAIL and SUCCESS.
     */
    public enum E2eResult {
        /**
         * 投屏失败链路.
         */
        FAIL("FAIL"),
        /**
         * 投屏成功链路.
         */
        SUCCESS("SUCCESS");

        public String value;

        E2eResult(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

    }

    /**
     * Declared from INIT to END, so ordinal() and values() follow this order.
     */
    public enum E2eStep {

        INIT("INIT"),
        PREPARE_CONNECT("PREPARE_CONNECT"),
        CONNECTING("CONNECTING"),
        LAUNCH_CAST("LAUNCH_CAST"),
        END("END");

        public String value;

        E2eStep(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

    }

    /**
     * Unlike the other string enums, the values are the digit strings "1" and "2" rather than the
     * names, so getValue differs from name().
     */
    public enum LocalType {

        /**
         * 投屏.
         */
        SOURCE("1"),

        /**
         * 被投屏.
         */
        SINK("2");

        public String value;

        LocalType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

    }
}
