package app.camera.cache

import com.google.gson.annotations.SerializedName

data class IntegrityProofRequest(
    @SerializedName("challenge_id") val challengeId: String,
    @SerializedName("proof") val proof: String
)
