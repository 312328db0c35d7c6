package app.mtp.importer

/**
 * DeleteResult - 删除操作结果
 */
data class DeleteResult(
    /** 是否删除成功 */
    val success: Boolean,

    /** 操作消息 */
    val message: String,

    /** 是否需要退出预览 */
    val shouldExitPreview: Boolean
)
