package app.camera.session

/**
 * 相机某项能力是否存在；未探测前为 UNKNOWN。
 */
enum class CameraCapability {
    UNKNOWN,
    PRESENT,
    ABSENT,
}
