package app.mtp.importer

/**
 * 清除缓存操作的结果
 */
data class ClearCacheResult(
    val deletedCount: Int,
    val message: String
)
