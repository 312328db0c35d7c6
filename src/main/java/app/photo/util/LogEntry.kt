package app.photo.util

/**
 * 单条日志条目
 */
data class LogEntry(
    val timestampMs: Long,
    val level: Int,
    val tag: String,
    val message: String,
    val throwable: Throwable? = null
)
