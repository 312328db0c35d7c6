package app.camera.cache

import com.google.gson.annotations.SerializedName

/** This phone's binding as kept in prefs binding_data (the access token is kept apart, encrypted). */
data class PhoneCredential(
    @SerializedName("binding_id") val bindingId: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("account_name") val accountName: String? = null
)
