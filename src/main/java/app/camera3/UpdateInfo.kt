package app.camera3

/**
 * 更新检查得到的新版本信息。
 */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val description: String,
    val downloadUrl: String,
    val fileMd5: String,
    val fileSize: Long,
    val isForce: Boolean,
    val syncUrl: String,
    val enableSync: Boolean,
    val extendData: Map<String, Any>
)

/**
 * 更新检查接口的请求参数（取自 update_config.json）。
 */
data class UpdateCheckParams(
    val productId: String,
    val platform: String,
    val appId: String,
    val packageName: String,
    val channel: String,
    val signToken: String
)
