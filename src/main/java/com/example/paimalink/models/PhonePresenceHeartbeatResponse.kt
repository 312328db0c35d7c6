/*
 * Gson-mapped heartbeat reply: a success flag plus optional timing settings, each left null when
 * its JSON key is absent.
 */
package com.example.paimalink.models

import com.google.gson.annotations.SerializedName
import androidx.annotation.Keep

@Keep
data class PhonePresenceHeartbeatResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("online_timeout_seconds")
    val onlineTimeoutSeconds: Long? = null,
    @SerializedName("heartbeat_interval_seconds")
    val heartbeatIntervalSeconds: Long? = null,
    @SerializedName("stability_window_seconds")
    val stabilityWindowSeconds: Long? = null,
    @SerializedName("latency_sample_count")
    val latencySampleCount: Int? = null,
    @SerializedName("latency_warning_ms")
    val latencyWarningMs: Long? = null
)
