package app.net

import java.net.InetSocketAddress
import java.net.Socket

object NetworkUtils {
    /** A raw TCP connect to host:port within timeoutMs; true when something accepts it. */
    fun isPortReachable(host: String, port: Int, timeoutMs: Int = 1500): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        true
    } catch (e: Exception) {
        false
    }
}
