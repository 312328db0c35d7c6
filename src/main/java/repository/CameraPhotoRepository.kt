package repository

import android.content.Context
import app.camera.cache.PhotoIdentity
import app.transfer3.PhotoCacheManager
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * The phone's photo cache (filesDir/photo_cache, "<key>.jpg" beside "<key>.meta.json") as the
 * pending-upload store reads it when a task's own copy is gone: the cached names, each one's
 * recorded source, and its bytes.
 */
class CameraPhotoRepository private constructor(private val cache: PhotoCacheManager) {
    /** A cached photo as its meta file records it. */
    class Entry(
        val importedRef: PhotoIdentity?,
        val bufferSessionId: Long,
        val bufferSequence: Long,
        val objectHandle: Long,
        val variantIndex: Int,
        val originalName: String,
        val modifiedTime: Long,
        val fileSize: Long,
    )

    val rootDir: File get() = cache.directory

    /** File names ("<key>.jpg") of the cached originals. */
    fun allNames(): List<String> =
        rootDir.listFiles().orEmpty().filter { it.isFile && it.name.endsWith(".jpg") }.map { it.name }

    /** The entry of [name], or null when it has no readable meta file. */
    fun entryFor(name: String): Entry? {
        val meta = cache.getMetadata(name.removeSuffix(".jpg")) ?: return null
        return Entry(
            importedRef = meta.identity,
            bufferSessionId = meta.cameraSessionId,
            bufferSequence = meta.sourceGeneration,
            objectHandle = meta.objectHandle,
            variantIndex = 0,
            originalName = meta.mtpSourceFilename ?: meta.filename,
            modifiedTime = meta.captureDate,
            fileSize = meta.size,
        )
    }

    /** An imported photo's verified copy at its content version, or null. */
    fun bytesFor(ref: PhotoIdentity): ByteArray? = cache.findCachedFile(ref)?.readBytes()

    /**
     * The bytes stored under [name]. Only the JPEG original is kept here, so [includeRaw] adds
     * nothing; [strict] refuses a file whose length differs from the recorded size.
     */
    fun loadBytes(name: String, entry: Entry, includeRaw: Boolean, strict: Boolean): ByteArray? {
        val file = File(rootDir, name)
        if (!file.isFile) return null
        if (strict && entry.fileSize > 0L && file.length() != entry.fileSize) return null
        return file.readBytes()
    }

    companion object {
        @Volatile
        private var instance: CameraPhotoRepository? = null

        fun get(context: Context): CameraPhotoRepository = instance ?: synchronized(this) {
            instance ?: CameraPhotoRepository(PhotoCacheManager(context)).also { instance = it }
        }
    }
}

/** SHA-256 of the rest of the stream (read to its end). */
fun InputStream.sha256Digest(): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(16384)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    return digest.digest()
}
