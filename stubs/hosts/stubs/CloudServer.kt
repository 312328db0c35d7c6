package stubs

// Stand-in for the cloud API server (host api.service.example, reached through NetworkHolder.apiBaseUrl).
// A small HTTP server on 127.0.0.1 (port 0 = any free port). It keeps what the app sends and answers
// from it. Endpoint groups are functions that register their contexts (see DeviceEndpoints.kt);
// later groups are added the same way.

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class CloudServer(port: Int = 0) : AutoCloseable {
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** A multipart upload as received: its text fields, and the files of the zip it carried. */
    data class LogUpload(val fields: Map<String, String>, val fileName: String?, val zipEntries: Map<String, ByteArray>)

    val phoneReports = CopyOnWriteArrayList<JsonObject>()
    val cameraReports = CopyOnWriteArrayList<JsonObject>()
    val logUploads = CopyOnWriteArrayList<LogUpload>()

    /** HTTP status the log endpoint answers with; anything but 200 refuses and stores nothing. */
    @Volatile var logUploadStatus = 200

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        deviceEndpoints()
        server.start()
    }

    override fun close() = server.stop(0)

    fun readJson(exchange: HttpExchange): JsonObject =
        JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject

    fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
