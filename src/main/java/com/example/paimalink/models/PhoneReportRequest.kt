package com.example.paimalink.models

import com.google.gson.annotations.SerializedName
import androidx.annotation.Keep

/**
 * 手机型号提交请求
 */
@Keep  // Release 构建不混淆
data class PhoneReportRequest(
    @SerializedName("model_code")
    val modelCode: String,
    @SerializedName("model_name")
    val modelName: String,
    @SerializedName("model_brand")
    val modelBrand: String,
    @SerializedName("os_type")
    val osType: String? = "Android",
    @SerializedName("os_version")
    val osVersion: String? = null
)
