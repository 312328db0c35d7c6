package com.example.paimalink.model

import com.google.gson.annotations.SerializedName

/**
 * 更新配置数据类
 */
data class UpdateConfig(
    @SerializedName("versionCheckUrl")
    val versionCheckUrl: String,    // 版本检测API地址（用于检查更新）
    
    @SerializedName("updateLogUrl")
    val updateLogUrl: String,       // 更新日志API地址
    
    @SerializedName("downloadUrl")
    val downloadUrl: String,        // 安装包下载地址
    
    @SerializedName("checkUpdateOnStartup")
    val checkUpdateOnStartup: Boolean = true,  // 是否在应用启动时检查更新
    
    @SerializedName("forceUpdate")
    val forceUpdate: Boolean = false,          // 是否强制更新
    
    @SerializedName("checkUpdateInterval")
    val checkUpdateInterval: Long = 86400000L,  // 检查更新间隔（毫秒，默认24小时）

    // 更新检查接口的参数与签名密钥
    @SerializedName("productId")
    val productId: String = "",
    @SerializedName("platform")
    val platform: String = "android",
    @SerializedName("appId")
    val appId: String = "",
    @SerializedName("packageName")
    val packageName: String = "",
    @SerializedName("channel")
    val channel: String = "",
    @SerializedName("signToken")
    val signToken: String = "",
    @SerializedName("versionCode")
    val versionCode: Int = 0        // 当前安装包的版本号，服务器版本更高时提示更新
)
