/*
 * Gson request body holding session_id and qr_secret.
 */
package app.camera.cache

import com.google.gson.annotations.SerializedName

data class PhoneBindingContextRequest(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("qr_secret") val qrSecret: String
)
