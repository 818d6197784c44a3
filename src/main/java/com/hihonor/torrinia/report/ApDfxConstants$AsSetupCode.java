package com.hihonor.torrinia.report;

/**
 * 0 means success, and setup failures run from -11010 to -11110 in steps of 10. Keep new codes
 * distinct from these.
 */
public enum ApDfxConstants$AsSetupCode {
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

    ApDfxConstants$AsSetupCode(int statusCode) {
        this.code = statusCode;
    }

    /**
     * Returns the same value as the public code field.
     */
    public int getCode() {
        return code;
    }
}
