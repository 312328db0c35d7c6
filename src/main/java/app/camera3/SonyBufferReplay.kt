package app.camera3

import app.camera.cache.GridPhotoItem
import com.example.paimalink.util.FileLogger
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.UUID

class SonyBufferReplay(private val bufferDir: File) {
    val process: String = PROCESS_ID
    private val headFile = File(bufferDir, ".sony-buffer-head")

    /**
     * Returns null when the file is absent, has another version, fails the checks or is
     * unreadable. Fields must be read in the order writeHead writes them.
     */
    fun readHead(): BufferCard? {
        if (!headFile.isFile) return null
        return try {
            DataInputStream(headFile.inputStream().buffered()).use { input ->
                if (input.readInt() != HEAD_VERSION) return null
                val displayName = input.readUTF()
                val firstStoredAt = input.readLong()
                val deviceId = input.readUTF()
                val version = input.readLong()
                val resourceId = input.readUTF()
                val size = input.readLong()
                val modifiedAt = input.readLong()
                val objectHandle = input.readLong()
                val ptpSessionId = input.readLong()
                val transactionId = input.readLong()
                val sha256 = ByteArray(32)
                input.readFully(sha256)
                // A zero or negative timestamp, handle or session id rejects the record. So does
                // any byte after the 32-byte digest.
                if (
                    firstStoredAt <= 0 || objectHandle <= 0 ||
                    ptpSessionId <= 0 || input.read() != -1
                ) return null
                BufferCard(
                    displayName,
                    firstStoredAt,
                    deviceId,
                    version,
                    GridPhotoItem(
                        storageId = 0xFFFFC001L.toInt(),
                        filename = resourceId,
                        sizeBytes = size,
                        captureDate = modifiedAt,
                        objectHandle = objectHandle,
                        livePtpSessionId = ptpSessionId,
                        liveCanonSessionId = transactionId,
                    ),
                    sha256,
                )
            }
        } catch (_: IOException) {
            // A truncated file surfaces here as an EOFException and is treated the same as a
            // missing one.
            FileLogger.w(TAG, "缓冲补读记录不可读，按新照片处理")
            null
        }
    }

    fun clearHead() {
        if (headFile.exists() && !headFile.delete()) {
            FileLogger.w(TAG, "清除缓冲补读记录失败")
        }
    }

    /**
     * card.sha256 must be exactly 32 bytes, because readHead reads back that many and then expects
     * end of file.
     */
    fun writeHead(card: BufferCard) {
        if (!bufferDir.isDirectory && !bufferDir.mkdirs()) throw IOException("无法创建缓存目录")
        val next = File(bufferDir, ".sony-buffer-head.tmp")
        try {
            next.outputStream().use { raw ->
                DataOutputStream(raw.buffered()).use { output ->
                    output.writeInt(HEAD_VERSION)
                    output.writeUTF(card.displayName)
                    output.writeLong(card.firstStoredAtEpochMillis)
                    output.writeUTF(card.deviceId)
                    output.writeLong(card.newVersionToken)
                    val item = card.item
                    output.writeUTF(item.filename)
                    output.writeLong(item.sizeBytes)
                    output.writeLong(item.captureDate)
                    output.writeLong(item.objectHandle)
                    output.writeLong(item.livePtpSessionId)
                    output.writeLong(item.liveCanonSessionId)
                    output.write(card.sha256)
                    output.flush()
                    // Synced to disk before the rename, so the head file is only ever replaced by
                    // a complete record.
                    raw.fd.sync()
                }
            }
            // The atomic replace means readers see either the old record or the new one, never a
            // partial file.
            Files.move(
                next.toPath(), headFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temp file is gone and this does nothing. After a failure
            // it removes the partial file.
            next.delete()
        }
    }

    companion object {
        private const val TAG = "SonyBufferReplay"
        /**
         * readHead rejects any other value, so changing the layout needs a new number.
         */
        private const val HEAD_VERSION = 1

        /**
         * A new random value each time the class is loaded, so it differs between process runs.
         */
        val PROCESS_ID: String = UUID.randomUUID().toString()
        val HEX_ID_PATTERN = Regex("[0-9a-fA-F]{32}")
        val EXIF_DATE_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuu:MM:dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT)
    }
}
