package app.camera.sony

/**
 * Sony 机身在 USB 上呈现的身份：遥控拍摄（PTP）或标准 MTP，未判定前为 UNDETERMINED。
 */
enum class UsbPersonality {
    UNDETERMINED,
    REMOTE_CONTROL,
    STANDARD_MTP,
}
