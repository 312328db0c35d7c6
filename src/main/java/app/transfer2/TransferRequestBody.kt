/*
 * A fixed in-memory request body. For DELETE it always sends no content type and zero bytes,
 * whatever was passed in; for other methods, an unparsable type gives a null media type.
 */
package app.transfer2

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class TransferRequestBody(
    method: String,
    contentType: String,
    bytes: ByteArray,
) : RequestBody() {
    private val contentType = if (method == "DELETE") null else contentType.toMediaTypeOrNull()
    private val content = if (method == "DELETE") ByteArray(0) else bytes

    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = content.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        sink.write(content)
    }
}
