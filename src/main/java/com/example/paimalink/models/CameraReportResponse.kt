package com.example.paimalink.models

import com.google.gson.annotations.SerializedName
import androidx.annotation.Keep

/**
 * 相机型号提交响应
 */
@Keep  // Release 构建不混淆
data class CameraReportResponse(
    @SerializedName("message")
    val message: String,
    @SerializedName("model_brand")
    val modelBrand: String,
    @SerializedName("model_code")
    val modelCode: String,
    @SerializedName("action")
    val action: String
)
