package app.camera.cache

import com.google.gson.annotations.SerializedName

data class PhoneTokenRefreshRequest(
    @SerializedName("binding_id") val bindingId: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("refresh_token") val refreshToken: String
)
