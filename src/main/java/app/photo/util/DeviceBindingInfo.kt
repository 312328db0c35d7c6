package app.photo.util

import android.os.Build

/**
 * 设备绑定信息
 */
data class DeviceBindingInfo(
    val deviceId: String,
    val modelName: String = Build.MODEL,
    val modelBrand: String = Build.BRAND,
    val osVersion: String = Build.VERSION.RELEASE
)
