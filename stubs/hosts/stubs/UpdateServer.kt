package stubs

// Stand-in for the app update server named in assets/update_config.json (versionCheckUrl, downloadUrl).
// It answers the version check from the version it holds and serves the APK bytes it is given, with
// their real MD5. It keeps the query of every check it receives.

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

class UpdateServer(port: Int = 0, checkPath: String = "/api/app/check_update") : AutoCloseable {
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    @Volatile var versionName = "1.0.0"
    @Volatile var versionCode = 1
    @Volatile var description = ""
    @Volatile var apk = ByteArray(0)

    val checks = CopyOnWriteArrayList<Map<String, String>>()

    /** While set, a check waits for it before answering (a slow network). */
    @Volatile var holdChecks: java.util.concurrent.CountDownLatch? = null

    val downloadUrl: String get() = "http://127.0.0.1:${server.address.port}/download/paimalink.apk"

    init {
        server.createContext(checkPath) { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            checks.add(query)
            holdChecks?.await()
            val md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) }
            val body = Gson().toJson(mapOf(
                "code" to 200, "message" to "ok",
                "data" to mapOf(
                    "versionName" to versionName, "versionCode" to versionCode, "forceUpdate" to false,
                    "fileSize" to apk.size, "downloadUrl" to downloadUrl, "updateDesc" to description,
                    "enableSync" to false, "fileMd5" to md5,
                ),
            )).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.createContext("/download/") { ex ->
            ex.sendResponseHeaders(200, apk.size.toLong())
            ex.responseBody.use { it.write(apk) }
        }
        server.start()
    }

    override fun close() { holdChecks?.countDown(); server.stop(0) }
}
