package app.camera3

/**
 * 上传偏好设置
 */
data class CloudUploadPrefs(
    val defaultGalleryId: String?,
    val defaultGalleryName: String?,
    val usbAutoUploadToCloud: Boolean,
    val wifiOnly: Boolean,
    val compressionLevel: Int,
)
