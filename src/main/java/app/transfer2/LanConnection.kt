/*
 * Sends HTTPS requests to one private IPv4 host on a fixed port, pinning the server key and
 * binding sockets to the current LAN route. Each sendRequest checks the path, gets a client from
 * resolveClient, then suspends until TransferCallback resumes it with a Reply. resolveClient asks
 * the selector for a route and keeps one OkHttpClient, with its own connection pool, for that
 * route. A failure is mapped to a TransferError stage, may evict the route's pool, is logged when
 * the stage changes, and is rethrown as FailureException. The trust manager, hostname verifier and
 * resolver all receive this connection, and its lock guards selection, cached and lastStage.
 */
package app.transfer2

import android.content.Context
import android.net.ConnectivityManager
import app.photo.util.DiagnosticUtil
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Proxy
import java.net.SocketException
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.TrustManager

class LanConnection(context: Context, internal val host: String, key: String) {
    private val selector =
        ReferenceInvoker(ConnectivityHelper(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager), 0)
    internal var selection: TransferLanSelection? = null
    /**
     * Decoded once here; PinnedTrustManager compares the SHA-256 of the server's encoded public
     * key against these bytes.
     */
    internal val key = DiagnosticUtil.decodeUrlSafeBase64(key, 32)
    internal val address: Inet4Address
    /**
     * Base configuration; in this file it is only copied through newBuilder and never called
     * directly.
     */
    private val client: OkHttpClient
    /**
     * Client for the current route; null before the first resolve and after resetConnections.
     */
    private var cached: OkHttpClient? = null
    /**
     * Last failure stage that was logged; a successful reply clears it so that the next failure of
     * any stage is logged again.
     */
    private var lastStage: TransferError? = null

    init {
        val parsed = TokenVerifier.run {
            require(isPrivateIpv4(host)) { "LAN_ADDRESS_REQUIRED" }
            // Each dotted part becomes a signed byte, so 192 becomes -64, which getByAddress reads
            // back as 192.
            host.split(".").map { it.toInt().toByte() }.toByteArray()
        }
        address = InetAddress.getByAddress(parsed) as Inet4Address

        // Created after key and address are set, because it is handed this connection and reads
        // its key.
        val trustManager = PinnedTrustManager(this)
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trustManager), null)
        }
        client = OkHttpClient.Builder().apply {
            sslSocketFactory(sslContext.socketFactory, trustManager)
            hostnameVerifier(PinnedHostnameVerifier(this@LanConnection))
            dns(ConfigHostResolver(this@LanConnection))
            // No proxy, redirects or silent retries; callTimeout caps the whole call at 25 seconds
            // across connect, write and read.
            proxy(Proxy.NO_PROXY)
            followRedirects(false)
            followSslRedirects(false)
            retryOnConnectionFailure(false)
            connectTimeout(5, TimeUnit.SECONDS)
            writeTimeout(15, TimeUnit.SECONDS)
            readTimeout(15, TimeUnit.SECONDS)
            callTimeout(25, TimeUnit.SECONDS)
        }.build()
    }

    @Synchronized
    internal fun resolveClient(): OkHttpClient {
        val selected = selector.invoke(address) as TransferLanSelection
        val route = selected.route
        // Routes are compared with equals. A changed or lost route evicts the old pool before the
        // null check, so a route that vanished leaves no cached client behind.
        if (route != selection?.route) resetConnections()
        selection = selected
        if (route == null) {
            throw FailureException(
                if (selected.conflict) TransferError.ROUTE_CONFLICT else TransferError.NO_ROUTE,
            )
        }
        // The route is unchanged since the last resolve, so the existing client and its pool are
        // reused.
        cached?.let { return it }
        // Each route gets its own pool, bound to the route's network.
        val current = client.newBuilder()
            .connectionPool(okhttp3.ConnectionPool())
            .socketFactory(route.socketFactory2)
            .build()
        cached = current
        FileLogger.d(
            "TransferV2Connection",
            "route=${route.dns}, candidates=${selected.candidateCount}, prefix=${route.prefix}",
        )
        return current
    }

    /**
     * Not synchronized itself; both callers in this file run it while holding the instance lock.
     */
    internal fun resetConnections() {
        cached?.connectionPool?.evictAll()
        cached = null
    }

    internal suspend fun sendRequest(
        method: String,
        path: String,
        body: ByteArray = ByteArray(0),
        contentType: String = "",
        headers: Map<String, String> = emptyMap(),
    ) = withContext(Dispatchers.IO) {
        // Example: /api/v2/transfer/items passes, while a path with a query string or a dot fails
        // the character check.
        require(path.startsWith("/api/v2/transfer/") && PATH_VALIDATOR.matcher(path).matches()) { "PATH_INVALID" }
        val request = okhttp3.Request.Builder()
        request.url("https://$host:$PORT$path")
        // Asks for an unencoded body, because TransferCallback rejects any other Content-Encoding.
        request.header("Accept-Encoding", "identity")
        for ((name, value) in headers) request.header(name, value)
        // GET is sent without a body; every other method uses TransferRequestBody.
        val requestBody = if (method == "GET") null else {
            TransferRequestBody(method, contentType, body)
        }
        val started = System.nanoTime()
        // Remembers which client this attempt used, so a failure evicts only that client's pool.
        var resolved: OkHttpClient? = null
        return@withContext try {
            val current = resolveClient()
            resolved = current
            request.method(method, requestBody)
            val call = current.newCall(request.build())
            (suspendCancellableCoroutine<Any?> { continuation ->
                continuation.invokeOnCancellation(CompletionHandler(call, 0))
                call.enqueue(TransferCallback(continuation, 0))
            } as Reply).also {
                synchronized(this@LanConnection) { lastStage = null }
            }
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws the cancellation instead of reporting a
            // stage.
            currentCoroutineContext().ensureActive()
            // Classify the failure by the exception and, for TLS errors, by its cause chain.
            val causes = generateSequence<Throwable>(error) { it.cause }.toList()
            // Example: a handshake whose causes include the TLS_PIN_MISMATCH CertificateException
            // maps to IDENTITY, a plain ConnectException maps to CONNECT, and a
            // SocketTimeoutException maps to TIMEOUT.
            val stage = when {
                error is FailureException -> error.failure
                error is InterruptedIOException -> TransferError.TIMEOUT
                error !is SSLException -> TransferError.CONNECT
                error is SSLPeerUnverifiedException -> TransferError.IDENTITY
                causes.any { it is CertificateException } -> TransferError.IDENTITY
                causes.any { it is InterruptedIOException } -> TransferError.TIMEOUT
                causes.any { it is SocketException || it is EOFException } -> TransferError.CONNECT
                else -> TransferError.TLS
            }
            if (stage.resetsConnection) {
                resolved?.let { failed ->
                    synchronized(this@LanConnection) {
                        // Evicts only if the failed client is still the cached one, so a newer
                        // route's pool survives.
                        if (failed === cached) resetConnections()
                    }
                }
            }
            // Only log when the failure stage changes.
            synchronized(this@LanConnection) {
                if (stage != lastStage) {
                    lastStage = stage
                    val current = selection?.route
                    FileLogger.w(
                        "TransferV2Connection",
                        "stage=$stage, route=${current?.dns}, candidates=${selection?.candidateCount ?: 0}, elapsedMs=${TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)}",
                    )
                }
            }
            throw FailureException(stage, started)
        }
    }

    companion object {
        private const val PORT = 18889
        /**
         * Must match the whole path: only slashes, letters, digits, underscore and hyphen.
         */
        private val PATH_VALIDATOR = Pattern.compile("[/A-Za-z0-9_-]+")
    }
}
