/*
 * Enumerates result codes, each with a numeric code and a message string. A constant crosses a
 * Parcel as its ordinal, not its code, while codeMap gives the lookup from code to constant.
 * Because the wire value is the declaration position, reordering or inserting constants changes
 * the number that each later constant is sent as.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The enum Error code.
 */
public enum ErrorCode implements Parcelable {
    SUCCESS(0, "SUCCESS"),// 0 成功
    FAIL(1, "FAIL"),//1 失败
    INVALID_ARGUMENT(2, "INVALID_ARGUMENT"),//2 无效的参数
    PERMISSION_DENIED(3, "PERMISSION_DENIED"),//3 权限被拒绝
    ALREADY_REGISTERED(4, "ALREADY_REGISTERED"),//4 已经注册过了

    /**
     * 5 无设备连接
     */
    NO_DEVICE_CONNECTED_ERROR(5, "NO_DEVICE_CONNECTED_ERROR"),
    CALLBACK_NOT_REGISTERED(6, "CALLBACK_NOT_REGISTERED"),//6 回调没注册
    REMOTE_EXCEPTION(7, "REMOTE_EXCEPTION"),//7 远程异常
    NO_DEVICE_EXCEPTION(8, "NO_DEVICE_EXCEPTION"),//8 无设备异常
    NOT_INITIALIZED(9, "NOT_INITIALIZED"),//9 未初始化
    HTTPS_NOT_INITIALIZED(10, "HTTPS_NOT_INITIALIZED"),//10 https未初始化
    NETWORK_ERROR(11, "NETWORK_ERROR"),//11 网络错误
    IO_EXCEPTION(12, "IO_EXCEPTION"),//12 IOException 的错误码
    JSON_EXCEPTION(13, "JSON_EXCEPTION"),//13 json解析错误
    DUPLICATED_DEV_NAME(14, "DUPLICATED_DEV_NAME"),//14 重名
    DATABASE_EXCEPTION(15, "DATABASE_EXCEPTION"),//15 数据库操作错误
    HTTPS_ERROR(16, "HTTPS_ERROR"),//16 https错误
    NO_DEVICE_ONLINE_ERROR(17, "NO_DEVICE_ONLINE_ERROR"),//17 无可用的在线设备

    /**
     * 18 功能不支持
     */
    UNSUPPORT_ERROR(18, "UNSUPPORT_ERROR"),
    COMMUNICATION_ERROR(19, "COMMUNICATION_ERROR"),//19 设备间通信失败
    COMMUNICATION_PROTOCOL_ERROR(20, "COMMUNICATION_PROTOCOL_ERROR"),//20 设备间通信协议错误
    HANDLER_NOT_EXIST_ERROR(21, "HANDLER_NOT_EXIST_ERROR"),//21 处理器不存在
    TIMEOUT(22, "TIMEOUT"),//22 超时
    RUN_TIME_ERROR(23, "RUN_TIME_ERROR"),//23 运行时异常
    OUTDATED_DEVICE_EXCEPTION(24, "OUTDATED_DEVICE_EXCEPTION"),//24 过时设备异常
    /**
     * Code 29 follows 24 because codes 25 to 28 are declared at the end, so from here codes and
     * ordinals no longer match: this constant has ordinal 25.
     */
    INVALID_DATA_TYPE_ERROR(29, "INVALID_DATA_TYPE_ERROR"),//29 数据类型无效


    /**
     * 30 对端设备不支持
     */
    PEER_DEV_MODEL_UNSUPPORTED(30, "PEER_DEV_MODEL_UNSUPPORTED"),

    /**
     * 31 本端设备机型不支持
     */
    LOCAL_DEV_MODEL_UNSUPPORTED(31, "LOCAL_DEV_MODEL_UNSUPPORTED"),

    /**
     * 48 设备不允许控制
     */
    DEVICE_NOT_ALLOW_CONTROL_ERROR(48, "DEVICE_NOT_ALLOW_CONTROL_ERROR"),

    /**
     * 49 不允许在主线程调用
     */
    NOT_ALLOW_IN_MAIN_THREAD_ERROR(49, "NOT_ALLOW_IN_MAIN_THREAD_ERROR"),


    /**
     * Unlike the other constants, its message differs from its name.
     */
    BLE_CONNECTION_LOST(50, "BLE_CONNECTION_LOST_ERROR"),  // bluetooth connection lost
    NO_PRODUCT_MODEL(51, "NO_PRODUCT_MODEL"),  // no product model

    UNKNOWN_ERROR(100, "UNKNOWN_ERROR"),//100 未知错误
    RT_OVERDUE(201011, "RT_OVERDUE"),

    AT_INVALID(201013, "AT_INVALID"),

    /**
     * 撤销授权失败
     */
    CANCEL_GRANT_FAILURE(202003, "CANCEL_GRANT_FAILURE"),

    /**
     * This is the only negative code; codeMap still keys it at -1, and Parcel sends its ordinal,
     * 36.
     */
    SERVICE_NOT_CONNECT(-1, "SERVICE_NOT_CONNECT"),  //服务未连接

    //OTA升级、检查相关错误码
    OTA_NOT_UPGRADABLE_TOO_LARGE(1001, "OTA_NOT_UPGRADABLE_TOO_LARGE"),  //OTA固件文件过大
    OTA_NOT_UPGRADABLE_ILLEGAL(1002, "OTA_NOT_UPGRADABLE_ILLEGAL"),  //OTA固件文件非法
    /**
     * 当前设备电量不足
     */
    OTA_NOT_UPGRADABLE_LOW_POWER(1003, "OTA_NOT_UPGRADABLE_LOW_POWER"),
    /**
     * 固件异常
     */
    OTA_NOT_UPGRADABLE_FIRMWARE_EXCEPTION(1004, "OTA_NOT_UPGRADABLE_FIRMWARE_EXCEPTION"),

    /**
     * 自己作为ST设备注册错误
     */
    SELF_REGISTER_AS_ST_DEV_ERROR(3001, "SELF_REGISTER_AS_ST_DEV_ERROR"),

    /**
     * 自己作为ST设备注销错误
     */
    SELF_UNREGISTER_FROM_ST_DEV_ERROR(3002, "SELF_UNREGISTER_FROM_ST_DEV_ERROR"),

    /**
     * 自己作为主机注册错误
     */
    SELF_REGISTER_AS_MASTER_DEV_ERROR(3003, "SELF_REGISTER_AS_MASTER_DEV_ERROR"),

    /**
     * 自己作为主机注销错误
     */
    SELF_UNREGISTER_FROM_MASTER_DEV_ERROR(3004, "SELF_UNREGISTER_FROM_MASTER_DEV_ERROR"),

    /**
     * Mqtt链接失败
     */
    MQTT_CONNECT_ERROR(3005, "MQTT_CONNECT_ERROR"),

    /**
     * 不需要DFX
     */
    NO_NEED_DFX(3006, "NO_NEED_DFX"),
    /**
     * Declared near the end, so it is sent as ordinal 47 although its code is 25.
     */
    OPEN_SESSION_ERROR(25, "OPEN_SESSION_ERROR"),//25 打开数据通道失败
    SEND_MESSAGE_FAIL(26, "SEND_MESSAGE_FAIL"),//26 消息发送失败
    CLOSE_SESSION_ERROR(27, "CLOSE_SESSION_ERROR"),//27 关闭数据通道失败
    CHANNEL_IS_NULL_ERROR(28, "CHANNEL_IS_NULL_ERROR")//28 通道内容为空
    ;

    /**
     * code
     */
    public int code;
    /**
     * message
     */
    public String message;

    /**
     * All 51 codes are distinct, so no put overwrites another and the map holds one entry per
     * constant.
     */
    public final static Map<Integer, ErrorCode> codeMap = new HashMap<>();

    static {
        for (ErrorCode item : ErrorCode.values()) {
            codeMap.put(item.code, item);
        }

    }

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the position, for example TIMEOUT as 22 and AT_INVALID as 34, never the code.
        dest.writeInt(ordinal());
    }

    public static final Creator<ErrorCode> CREATOR = new Creator<ErrorCode>() {
        @Override
        public ErrorCode createFromParcel(Parcel in) {
            int ordinal = in.readInt();
            // There are 51 constants, so any ordinal of 51 or more decodes as UNKNOWN_ERROR
            // instead of indexing past the array.
            if (ordinal >= ErrorCode.values().length) {
                return UNKNOWN_ERROR;
            }
            return values()[ordinal];
        }

        @Override
        public ErrorCode[] newArray(int size) {
            return new ErrorCode[size];
        }
    };
}
