package app.transfer2

/**
 * Why a secure (v2) transfer step failed: the text shown to the user, whether a retry may help,
 * and a rank used to keep the most significant reason across several endpoints.
 */
enum class TransferError(val message: String, val isRetryable: Boolean, val priority: Int) {
    NO_ROUTE("未找到通往电脑的局域网路由，请确认手机与电脑在同一网络", true, 0),
    SOURCE_BIND("无法绑定本机局域网地址，请检查 Wi-Fi 连接", true, 1),
    ROUTE_CONFLICT("本机存在多个相同网段的网络，请关闭其中一个后重试", false, 2),
    CONNECT("无法连接电脑，请检查电脑接收状态和 18889 端口", true, 3),
    TIMEOUT("连接电脑超时，请稍后重试", true, 4),
    TLS("安全连接建立失败", true, 5),
    RECEIVER_UNAVAILABLE("电脑接收端暂不可用，请稍后重试", true, 6),
    BOOTSTRAP("读取电脑安全信息失败，请重新扫码", false, 7),
    IDENTITY("电脑身份校验失败，请确认扫描的是本机电脑的二维码", false, 8),
    PAIRING("配对失败，请重新扫码", false, 9),
    APPROVAL_TIMEOUT("等待电脑确认超时，请重新扫码", false, 10),
    APPROVAL_REJECTED("电脑已拒绝这台手机", false, 11),
    NOT_PAIRED("这台手机尚未与电脑配对，请重新扫码", false, 12),
    QR_EXPIRED("二维码已过期，请刷新电脑上的二维码后重新扫码", false, 13),
    QR_VERSION("二维码版本不受支持，请更新 App 或电脑端", false, 14),
    TRUST_CONFIG("安全传输信任配置尚未启用，请更新 App", false, 15);

    val userMessage: String get() = message

    /** A failure of the connection itself: the pooled connections of that route are dropped. */
    val resetsConnection: Boolean get() = this == CONNECT || this == TIMEOUT || this == TLS || this == IDENTITY
}
