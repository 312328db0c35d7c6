/*
 * Gson-serialized heartbeat body carrying the phone's device id, model and a latency measured in
 * milliseconds.
 */
package com.example.paimalink.models

import com.google.gson.annotations.SerializedName
import androidx.annotation.Keep

@Keep
data class PhonePresenceHeartbeatRequest(
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("latency_ms")
    val latencyMs: Long
)
