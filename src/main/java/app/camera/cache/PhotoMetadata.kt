/*
 * Holds the cached record for one downloaded photo: its filename, times, rating and print flag. It
 * also keeps MTP source fields used to match it back to a camera object.
 */
package app.camera.cache

/**
 * Defaults mark unknown source data: objectHandle -1, size 0 and storageId 0. CanonOriginalSource
 * treats storageId 0 as matching any storage.
 */
data class PhotoMetadata(
    val filename: String,
    val captureDate: Long,          // 拍摄时间戳（毫秒）
    val downloadTime: Long,         // 下载时间戳
    val rating: Int = 0,            // 评分
    val doNotPrint: Boolean = false, // 不打印标记
    val objectHandle: Long = -1L,   // MTP Object Handle
    val size: Long = 0L,            // 文件大小（用于 size+time 匹配）
    val exifOrientation: Int = 1,   // EXIF Orientation 值（1-8）
    val cacheSchemaVersion: Int = 1,
    val cameraSessionId: Long = 0L,
    val storageId: Int = 0,
    val sourceGeneration: Long = 0L,
    val identity: PhotoIdentity? = null,
    val mtpSourceFilename: String? = null,
    val lumixCameraEvidence: String? = null,
    val canonCameraEvidence: String? = null,
)
