package com.example.paimalink.model

import com.google.gson.annotations.SerializedName

/**
 * 更新日志响应数据类
 */
data class UpdateLogResponse(
    @SerializedName("version")
    val version: String,           // 版本号
    
    @SerializedName("version_code")
    val versionCode: Int,          // 版本代码
    
    @SerializedName("update_time")
    val updateTime: String,        // 更新时间
    
    @SerializedName("changelog")
    val changelog: String,         // 更新日志内容
    
    @SerializedName("changes")
    val changes: List<String> = emptyList()  // 更新内容列表（可选）
)
