package app.camera.cache

/**
 * 单张照片的状态
 */
data class PhotoSyncState(
    val isLoading: Boolean = false,  // true=加载中, false=加载完成
    val isSynced: Boolean = false,  // 是否已上传
    val hasError: Boolean = false,  // 是否有错误
    val photoIdentifier: String? = null, // 照片标识符
    val errorReason: String? = null // 错误原因
)
