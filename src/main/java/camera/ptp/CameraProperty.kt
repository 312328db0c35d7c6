package camera.ptp

/**
 * 可在拍摄面板上读写的相机属性。
 */
enum class CameraProperty {
    APERTURE,
    SHUTTER_SPEED,
    ISO,
    EXPOSURE_COMPENSATION,
    WHITE_BALANCE,
    COLOR_TEMPERATURE,
    AF_MODE,
    AE_MODE,
    DRIVE_MODE,
    IMAGE_QUALITY,
    IMAGE_SIZE,
    METERING_MODE,
    BATTERY_LEVEL,
}
