package app.upload

import com.example.paimalink.util.FileLogger
import java.io.File

/** Told when the bytes of one upload request have been stored in the cache. */
class UploadCallback(
    val tag: String,
    val sessionId: Long,
    val bytes: ByteArray,
    val requestId: Long,
    val kind: Int,
) : (File) -> Unit {
    override fun invoke(file: File) {
        FileLogger.i(tag, "cached ${bytes.size} bytes as ${file.name}: session=$sessionId request=$requestId kind=$kind")
    }
}
