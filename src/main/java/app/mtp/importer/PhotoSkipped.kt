/*
 * Reports a photo skipped during import, with its position and optional total.
 */
package app.mtp.importer

data class PhotoSkipped(
    /** 文件名 */
    val filename: String,

    /** 跳过原因 */
    val reason: String,

    /** 当前进度 */
    val currentIndex: Int,

    /** 总数（可选） */
    val totalPhotos: Int = -1
) : CacheResult()
