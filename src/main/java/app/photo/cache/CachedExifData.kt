package app.photo.cache

/**
 * 缓存的EXIF数据
 */
data class CachedExifData(
    val captureDate: String,
    // 方向信息，1表示正向（标准方向）
    val orientation: Int = 1
)
