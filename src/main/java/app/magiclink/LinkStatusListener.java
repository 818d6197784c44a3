package app.magiclink;

/**
 * Receives link status changes that MagicLinkManager forwards after filtering out duplicates.
 */
public interface LinkStatusListener {
    /**
     * 事件回调
     *
     * @param statusType 状态类型
     * @param statusInfo 状态信息
     * @param sessionName session名称
     * @param code 事件码
     */
    void onLinkStatusChange(int statusType, int statusInfo, String sessionName, int code);
}
