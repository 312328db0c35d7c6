@file:JvmMultifileClass
@file:JvmName("ItemListKt")

package app.camera.cache

import com.example.paimalink.util.FileLogger
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Writes [size] bytes of [source] to [file] through a temporary file that then takes its place (a shorter stream
 * fails with IOException and leaves [file] as it was); [name] and [mimeType] go to the log. Gives the [algorithm]
 * digest of the bytes written, in hex.
 */
suspend fun writeStream(
    source: InputStream,
    file: File,
    size: Long,
    name: String,
    mimeType: String,
    algorithm: String,
): String = withContext(Dispatchers.IO) {
    val destination = File(file.parentFile, file.name + ".tmp")
    val digest = MessageDigest.getInstance(algorithm)
    try {
        var written = 0L
        destination.outputStream().use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (written < size) {
                ensureActive()
                val read = source.read(buffer, 0, minOf(buffer.size.toLong(), size - written).toInt())
                if (read < 0) throw IOException("$name: 流提前结束 ($written/$size)")
                stream.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                written += read
            }
        }
        if (!destination.renameTo(file)) {
            destination.copyTo(file, overwrite = true)
            destination.delete()
        }
        FileLogger.d("ItemList", "已写入 $name ($mimeType, $written 字节)")
        digest.digest().joinToString("") { "%02x".format(it) }
    } finally {
        destination.delete()
    }
}
