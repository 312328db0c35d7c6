package com.example.paimalink.models

import com.google.gson.annotations.SerializedName
import androidx.annotation.Keep

/**
 * 手机型号提交响应
 */
@Keep
data class PhoneReportResponse(
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("action")
    val action: String? = null
)
