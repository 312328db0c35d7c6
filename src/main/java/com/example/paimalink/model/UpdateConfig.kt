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
    val checkUpdateInterval: Long = 86400000L  // 检查更新间隔（毫秒，默认24小时）
)
