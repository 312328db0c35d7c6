package stubs

// Cloud API stand-in, device group: phone and camera model reports and the log archive upload
// (DeviceApiService). Reports are kept as sent; the log zip is unpacked and its files kept.

import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

fun CloudServer.deviceEndpoints() {
    server.createContext("/api/public/phones/report") { ex ->
        val report = readJson(ex)
        phoneReports.add(report)
        respond(ex, 200, JsonObject().apply {
            addProperty("message", "phone ${report.get("model_code")?.asString} recorded")
            addProperty("action", if (phoneReports.count { it.get("model_code") == report.get("model_code") } > 1) "updated" else "created")
        }.toString())
    }
    server.createContext("/api/public/cameras/report") { ex ->
        val report = readJson(ex)
        cameraReports.add(report)
        respond(ex, 200, JsonObject().apply {
            addProperty("message", "camera recorded")
            addProperty("model_brand", report.get("model_brand")?.asString)
            addProperty("model_code", report.get("model_code")?.asString)
            addProperty("action", if (cameraReports.count { it.get("model_code") == report.get("model_code") } > 1) "updated" else "created")
        }.toString())
    }
    server.createContext("/api/public/pmplink_log") { ex ->
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val parts = parseMultipart(ex.requestBody.readBytes(), boundary)
        if (logUploadStatus != 200) {
            respond(ex, logUploadStatus, """{"message":"upload refused"}""")
            return@createContext
        }
        val fields = parts.filter { it.fileName == null }.associate { it.name to it.body.toString(Charsets.UTF_8) }
        val file = parts.firstOrNull { it.fileName != null }
        val entries = mutableMapOf<String, ByteArray>()
        if (file != null) ZipInputStream(ByteArrayInputStream(file.body)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
        }
        logUploads.add(CloudServer.LogUpload(fields, file?.fileName, entries))
        respond(ex, 200, """{"message":"received ${entries.size} files"}""")
    }
}

class MultipartPart(val name: String, val fileName: String?, val body: ByteArray)

/** Splits a multipart/form-data body at its boundary lines into named parts. */
fun parseMultipart(data: ByteArray, boundary: String): List<MultipartPart> {
    val text = String(data, Charsets.ISO_8859_1)
    return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.map { raw ->
        val part = raw.removePrefix("\r\n")
        val head = part.substringBefore("\r\n\r\n")
        val body = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val disposition = head.lines().first { it.startsWith("Content-Disposition", ignoreCase = true) }
        val name = Regex("""\bname="([^"]*)"""").find(disposition)!!.groupValues[1]
        val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        MultipartPart(name, fileName, body.toByteArray(Charsets.ISO_8859_1))
    }
}
