/*
 * Checks whether a cached server connection still works, and saves it again when it does.
 * quickConnect takes the secure path when the cache is protocol two or the host is paired. That
 * path notifies the receiver within 15 seconds and saves cache type 2 with the current Wi-Fi name.
 * Otherwise it probes port 18888 through verify, wrapped in retry(2, 300L), and saves type 1. A
 * null result means the connection is back; any other result is the text to show the user.
 */
package app.camera3

import app.camera.cache.ServerConnectionCache
import app.net.NetworkUtils
import app.photo.util.DiagnosticUtil
import app.transfer2.FailureException
import app.transfer2.TransferV2Client
import app.util.retry
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class ServerVerifyCoroutine(
    private val connection: ServerConnectionCache,
    private val manager: ServerConnectionCacheManager) {

    /**
     * The blocking port probe runs on the IO dispatcher, and a warning is logged only when the
     * host can't be reached; attempt appears only in that log line.
     */
    suspend fun verify(attempt: Int): Boolean {
        val host = connection.serverIp
        return withContext(Dispatchers.IO) {
            NetworkUtils.isPortReachable(host, 18888)
        }.also { isReachable ->
            if (!isReachable) {
                FileLogger.w(
                    "ServerConnectionCacheManager",
                    "服务器校验第$attempt/2 次未通过: ${connection.serverIp}"
                )
            }
        }
    }

    // Returns null when the connection is restored, otherwise a message for the user.
    suspend fun quickConnect(): String? {
        val notRestoredMessage = "连接未恢复，请检查电脑网络后重试"
        var useSecure = connection.isProtocolTwo()
        try {
            // isPaired is called only when the cache is not already protocol two, because ||
            // short-circuits. If isPaired throws, the generic catch still sees the earlier value
            // of useSecure.
            useSecure = useSecure || TransferV2Client.isPaired(manager.context, connection.serverIp)
            if (useSecure) {
                // withTimeoutOrNull gives null once 15000 ms pass, so connected is true only when
                // notifyReceiver returned in time.
                val connected = withTimeoutOrNull(15000L) {
                    TransferV2Client.notifyReceiver(manager.context, connection.serverIp)
                    true
                }
                if (connected != true) {
                    return "连接电脑的安全传输服务超时，请检查电脑接收状态和 18889 端口"
                }
                var wifiName: String? = DiagnosticUtil.getWifiSsid(manager.context)
                // This one getWifiSsid value is turned into null, so the saved cache gets an empty
                // string instead.
                if (wifiName == "未连接WiFi") {
                    wifiName = null
                }
                manager.saveConnectionCache(2, wifiName ?: "", connection.serverIp)
                return null
            }
            FileLogger.i(
                "ServerConnectionCacheManager",
                "验证缓存服务器: ${connection.serverIp}:18888"
            )
            val verified = retry(2, 300L) { attempt -> verify(attempt) }
            if (verified) {
                FileLogger.i(
                    "ServerConnectionCacheManager",
                    "服务器验证成功: ${connection.serverIp}"
                )
                // The plain path saves the cached wifiSsid again rather than reading the current
                // network name.
                manager.saveConnectionCache(1, connection.wifiSsid, connection.serverIp)
            } else {
                FileLogger.w(
                    "ServerConnectionCacheManager",
                    "服务器验证失败: ${connection.serverIp}"
                )
            }
            return if (verified) null else notRestoredMessage
        } catch (e: CancellationException) {
            throw e
        } catch (e: FailureException) {
            val error = e.failure
            FileLogger.w(
                "ServerConnectionCacheManager",
                "stage=quick_connect, failure=$error"
            )
            // A FailureException hands its failure's message straight back as the user text.
            return error.message
        } catch (e: Exception) {
            FileLogger.w(
                "ServerConnectionCacheManager",
                "stage=quick_connect, failure=" + e.javaClass.simpleName
            )
            // Any other error gives a pairing message if the secure path was chosen, and the
            // generic not-restored text otherwise.
            return if (useSecure) "安全配对记录不可用，请重新扫码" else notRestoredMessage
        }
    }
}
