/*
 * Gson-serialized record of a known server for a Wi-Fi SSID, with timing, a success count and an
 * optional protocol.
 */
package app.camera.cache

import com.google.gson.annotations.SerializedName

data class ServerConnectionCache(
    @SerializedName("wifi_ssid") val wifiSsid: String,
    @SerializedName("server_ip") val serverIp: String,
    @SerializedName("last_connected_time") val lastConnectedTime: Long,
    @SerializedName("last_verified_time") val lastVerifiedTime: Long,
    @SerializedName("success_count") val successCount: Int,
    @SerializedName("protocol") val protocol: Int? = null
) {
    /**
     * A null protocol counts as not two.
     */
    fun isProtocolTwo(): Boolean = protocol == 2

    fun isRecentlyVerified(): Boolean {
        // 7 × 24 × 3600 × 1000 = 604,800,000 ms.
        val oneWeekMs = 7 * 24 * 3600 * 1000L
        return System.currentTimeMillis() - lastVerifiedTime < oneWeekMs
    }

    fun matchesSsid(ssid: String): Boolean {
        // The placeholder SSID never matches, even if it is stored.
        if (ssid == "未连接WiFi") return false
        return wifiSsid == ssid
    }
}
