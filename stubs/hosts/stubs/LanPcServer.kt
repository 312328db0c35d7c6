package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Stand-in for the LAN PC receiver program, legacy HTTP protocol (cleartext, port 18888 unless
 * given), on 127.0.0.1. It keeps what it is sent and answers from it:
 * - POST /upload_photo (multipart, part `file`): stores the photo; the copy count is the two
 *   digits after `_____` in the file name (1 when absent).
 * - POST /phone/heartbeat (JSON device_id, model, latency_ms): records the phone, answers the rules.
 * - GET /: a probe; answers how many photos it holds.
 * - POST /add_to_print (form photo_number): queues a reprint; the name must end in a two-digit
 *   copy count, else 400 with {"detail": ...}.
 * stop() and start() take it off and back on the network.
 */
class LanPcServer(val port: Int = 18888) {
    data class Photo(val fileName: String, val copies: Int, val bytes: ByteArray)
    data class Reprint(val photoName: String, val copies: Int)

    val photos = CopyOnWriteArrayList<Photo>()
    val reprints = CopyOnWriteArrayList<Reprint>()
    val heartbeats = CopyOnWriteArrayList<Map<String, Any?>>()
    private var server: HttpServer? = null
    private val gson = Gson()

    @Synchronized
    fun start(): LanPcServer {
        if (server != null) return this
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex -> ex.use { handle(it) } }
            start()
        }
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        when {
            ex.requestMethod == "POST" && path == "/upload_photo" -> {
                val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
                val boundary = type.substringAfter("boundary=", "").trim('"')
                val part = if (boundary.isEmpty()) null else filePart(body, boundary)
                if (part == null) return reply(ex, 400, """{"detail":"no file part"}""")
                val copies = Regex("_____(\\d{2})").find(part.first)?.groupValues?.get(1)?.toInt() ?: 1
                photos += Photo(part.first, copies, part.second)
                reply(ex, 200, """{"success":true}""")
            }
            ex.requestMethod == "POST" && path == "/phone/heartbeat" -> {
                @Suppress("UNCHECKED_CAST")
                val beat = gson.fromJson(String(body), Map::class.java) as Map<String, Any?>?
                if (beat?.get("device_id") == null) return reply(ex, 400, """{"detail":"device_id required"}""")
                heartbeats += beat
                reply(ex, 200, """{"success":true,"heartbeat_interval_seconds":1,"online_timeout_seconds":15,""" +
                    """"stability_window_seconds":10,"latency_sample_count":${heartbeats.size},"latency_warning_ms":500}""")
            }
            ex.requestMethod == "GET" && path == "/" -> reply(ex, 200, """{"photos":${photos.size}}""")
            ex.requestMethod == "POST" && path == "/add_to_print" -> {
                val form = String(body).split('&').associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
                val number = form["photo_number"].orEmpty()
                if (number.length < 3 || !number.takeLast(2).all { it in '0'..'9' }) {
                    return reply(ex, 400, """{"detail":"照片编号格式错误: $number"}""")
                }
                reprints += Reprint(number.dropLast(2), number.takeLast(2).toInt())
                reply(ex, 200, "")
            }
            else -> reply(ex, 404, """{"detail":"not found"}""")
        }
    }

    /** The name and bytes of the multipart part named `file`. */
    private fun filePart(body: ByteArray, boundary: String): Pair<String, ByteArray>? {
        val text = String(body, Charsets.ISO_8859_1) // one char per byte, so indexes are byte offsets
        for (section in text.split("--$boundary")) {
            val headerEnd = section.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = section.substring(0, headerEnd)
            if (!headers.contains("name=\"file\"")) continue
            val name = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val content = section.substring(headerEnd + 4).removeSuffix("\r\n")
            return name to content.toByteArray(Charsets.ISO_8859_1)
        }
        return null
    }

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
