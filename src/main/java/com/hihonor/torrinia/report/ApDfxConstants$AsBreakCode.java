package com.hihonor.torrinia.report;

/**
 * 0 means setup success, -1 means unknown, and link breaks use -4010 to -4060 in steps of 10.
 */
public enum ApDfxConstants$AsBreakCode {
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

    ApDfxConstants$AsBreakCode(int statusCode) {
        this.code = statusCode;
    }

    /**
     * Returns the same value as the public code field.
     */
    public int getCode() {
        return code;
    }
}
