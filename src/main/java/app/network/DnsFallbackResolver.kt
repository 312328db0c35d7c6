/*
 * Resolves hostnames for OkHttp, returning the IPv4 addresses when any exist and otherwise all
 * results. For the cloud API host, a failed or empty lookup returns a fixed fallback address and
 * marks a fallback episode in NetworkHolder's shared flags. A successful lookup clears that mark,
 * as does five minutes' age. The real lookup runs on every call either way.
 */
package app.network

import com.example.paimalink.util.FileLogger
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

class DnsFallbackResolver : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val now = System.currentTimeMillis()
        // 300_000 ms is five minutes; clearing the flag lets the next failure log again and
        // restart the timestamp.
        if (NetworkHolder.ipFallbackActive && now - NetworkHolder.ipFallbackSince > 300_000) {
            NetworkHolder.ipFallbackActive = false
            FileLogger.i("RetrofitClient", "DNS 降级恢复探测：尝试重新解析 api.service.example")
        }
        if (hostname == "api.service.example") {
            val remoteAddresses = try {
                InetAddress.getAllByName(hostname).toList()
            } catch (e: Exception) {
                null
            }
            if (!remoteAddresses.isNullOrEmpty()) {
                if (NetworkHolder.ipFallbackActive) {
                    NetworkHolder.ipFallbackActive = false
                    FileLogger.i("RetrofitClient", "DNS 恢复：api.service.example 解析成功，关闭 IP 降级")
                }
                val ipv4 = remoteAddresses.filterIsInstance<Inet4Address>()
                return if (ipv4.isNotEmpty()) ipv4 else remoteAddresses
            }
            if (!NetworkHolder.ipFallbackActive) {
                NetworkHolder.ipFallbackActive = true
                NetworkHolder.ipFallbackSince = System.currentTimeMillis()
                FileLogger.w("RetrofitClient", "DNS 解析失败，启用 IP 降级: api.service.example -> 203.0.113.10")
            }
            return listOf(InetAddress.getByName("203.0.113.10"))
        }
        val remoteAddresses = try {
            InetAddress.getAllByName(hostname).toList()
        } catch (e: NullPointerException) {
            throw UnknownHostException("Broken system behaviour for dns lookup of $hostname").apply {
                initCause(e)
            }
        }
        val ipv4 = remoteAddresses.filterIsInstance<Inet4Address>()
        return if (ipv4.isNotEmpty()) ipv4 else remoteAddresses
    }
}
