package app.mtp.importer

/**
 * ErrorResult - 错误
 */
data class ErrorResult(
    /** 错误消息 */
    val message: String,

    /** 异常对象 */
    val exception: Exception? = null
) : CacheResult()
