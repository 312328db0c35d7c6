/*
 * Gson request body for a phone binding challenge, with each property serialized under its
 * snake_case JSON key, such as session_id.
 */
package app.camera.cache

import com.google.gson.annotations.SerializedName

data class PhoneBindingChallengeRequest(
    @SerializedName("purpose") val purpose: String,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("operation_id") val operationId: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_public_key") val devicePublicKey: String,
    @SerializedName("qr_secret") val qrSecret: String
)
