package app.booth

/** Where the booth takes its photos from. */
enum class CameraSource(val label: String) {
    DEVICE_FRONT("前置摄像头"),
    PTP("USB 相机"),
}
