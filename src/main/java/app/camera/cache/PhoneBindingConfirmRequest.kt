package app.camera.cache

import com.google.gson.annotations.SerializedName

/** Confirms a claim: the challenge answered with this phone's key (ECDSA over the nonce). */
data class PhoneBindingConfirmRequest(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("operation_id") val operationId: String,
    @SerializedName("challenge_id") val challengeId: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("signature") val signature: String
)
