package app.photo.util

/**
 * 日志日期信息
 */
data class LogDateInfo(
    val date: String,
    val fileCount: Int,
    val totalSize: Long
)
