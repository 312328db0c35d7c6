package app.camera.cache

import com.google.gson.annotations.SerializedName

/** Asks again for the credentials of a committed claim, proving the same phone key. */
data class CredentialsRecoverRequest(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("challenge_id") val challengeId: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("signature") val signature: String
)
