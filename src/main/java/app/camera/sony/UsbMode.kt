package app.camera.sony

/**
 * Sony 子模式控制器当前所处的 USB 协议模式。
 */
enum class UsbMode {
    PTP,
    MTP,
    TRANSITIONING,
}
