package com.example.paimalink.model

import com.google.gson.annotations.SerializedName

/**
 * 更新检查接口的响应：code 为 200 表示成功，data 为最新版本（无更新时可为空）。
 */
data class UpdateCheckResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: UpdateCheckData? = null
) {
    fun isSuccess(): Boolean = code == 200
}

data class UpdateCheckData(
    @SerializedName("versionName")
    val versionName: String? = null,
    @SerializedName("versionCode")
    val versionCode: Int? = null,
    @SerializedName("forceUpdate")
    val forceUpdate: Boolean? = null,
    @SerializedName("fileSize")
    val fileSize: Long = 0,
    @SerializedName("downloadUrl")
    val downloadUrl: String? = null,
    @SerializedName("updateDesc")
    val updateDesc: String? = null,
    @SerializedName("enableSync")
    val enableSync: Boolean? = null,
    @SerializedName("syncCosUrl")
    val syncCosUrl: String? = null,
    @SerializedName("fileMd5")
    val fileMd5: String? = null,
    @SerializedName("extendData")
    val extendData: Map<String, Any>? = null
)
