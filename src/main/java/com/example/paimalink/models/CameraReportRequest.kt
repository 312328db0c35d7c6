package com.example.paimalink.models

import com.google.gson.annotations.SerializedName
import androidx.annotation.Keep

/**
 * 相机型号提交请求
 */
@Keep  // Release 构建不混淆
data class CameraReportRequest(
    @SerializedName("model_code")
    val modelCode: String,
    @SerializedName("model_name")
    val modelName: String,
    @SerializedName("model_brand")
    val modelBrand: String,
    @SerializedName("firmware_version")
    val firmwareVersion: String? = null,
    @SerializedName("support_read_tf_card")
    val supportReadTfCard: SupportType? = SupportType.UNKNOWN,
    @SerializedName("support_ftp")
    val supportFtp: SupportType? = SupportType.UNKNOWN,
    @SerializedName("support_upload_on_shot")
    val supportUploadOnShot: SupportType? = SupportType.UNKNOWN
)
