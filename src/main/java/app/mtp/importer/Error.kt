package app.mtp.importer

/**
 * Error - 错误
 */
data class Error(
    /** 错误消息 */
    val message: String,

    /** 异常对象 */
    val exception: Exception? = null
) : CacheResult()
