package app.camera.sony

/**
 * Sony 相机 USB 连接模式（机身菜单设置或会话中识别出的模式）。
 */
enum class ConnectMode {
    UNKNOWN,
    STANDARD_PTP,
    PTP,
    MTP,
    PTP_MTP,
    SWITCHABLE_PTP_MTP,
    SWITCHABLE_MTP,
    ALL_IMAGE_MTP,
}
