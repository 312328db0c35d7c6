/*
 * Builds an OkHttp multipart body from three byte arrays that are already prepared, using a
 * caller-supplied boundary and content length.
 */
package app.camera3

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

// region 手写 multipart RequestBody
// writeTo 依次写出 preamble + data + epilogue，contentLength 显式给定，
// data 按 64KB 分块写出并报告进度（上限 0.99）。
internal class MultipartFormBody(
    private val boundary: String,
    private val contentLength: Long,
    private val preamble: ByteArray,
    private val data: ByteArray,
    private val epilogue: ByteArray,
    private val onProgress: ((Float) -> Unit)?,
) : RequestBody() {
    override fun contentType(): MediaType = "multipart/form-data; boundary=$boundary".toMediaType()

    override fun contentLength(): Long = contentLength

    override fun writeTo(sink: BufferedSink) {
        sink.write(preamble)
        var written = preamble.size
        // Progress divides by the whole declared length, so the preamble counts as already sent.
        // For example, a 100-byte preamble with 150000 bytes of data and a length of 150200
        // reports about 0.437 after the first 65536-byte block.
        val totalForProgress = contentLength.toInt()
        val blockSize = 64 * 1024
        val out = sink.outputStream()
        var pos = 0
        while (pos < data.size) {
            val len = minOf(blockSize, data.size - pos)
            out.write(data, pos, len)
            pos += len
            written += len
            // The cap keeps progress below 1 while the epilogue is still unwritten. A callback is
            // made once per block and never after the epilogue.
            onProgress?.invoke((written.toFloat() / totalForProgress).coerceAtMost(0.99f))
        }
        sink.write(epilogue)
    }
}
// endregion
