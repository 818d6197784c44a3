package ota.listener;

import com.hihonor.devicemanager.ota.DeviceVersion;

/**
 * OtaUpdateListener
 *
 * 设备更新监听
 *
 */
public interface OtaUpdateListener {
    /**
     * 发现新版本时的通知
     *
     * @param deviceVersion 设备版本信息
     */
    void onNewVersionFound(DeviceVersion deviceVersion);

    /**
     * 检测结果的通知
     *
     * @param operateCode 检测结果
     */
    void onCheckResult(int operateCode);

    /**
     * 下载结果的通知
     *
     * @param operateCode 下载操作结果
     */
    void onDownloadResult(int operateCode);

    /**
     * 新版本下载完毕的通知
     *
     * @param deviceVersion 设备版本信息
     */
    void onVersionDownloaded(DeviceVersion deviceVersion);

    /**
     * 升级结果的通知
     *
     * @param operateCode 操作结果
     */
    void onUpgradeResult(int operateCode);

    /**
     * 安装结果的通知
     *
     * @param operateCode 操作结果
     */
    void onInstallResult(int operateCode);
}
