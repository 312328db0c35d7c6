package app.service

import app.upload.UploadCallback
import java.io.File
import kotlinx.coroutines.Deferred

/** The local file cache behind uploads; usable once [ready] answers true. */
class CacheService(val cache: FileCache, private val ready: Deferred<Boolean>) {

    suspend fun awaitReady(): Boolean = ready.await()

    /** Files kept under [dir] by name. */
    class FileCache(val dir: File) {
        fun putFile(name: String, bytes: ByteArray, callback: UploadCallback) {
            val file = File(dir, name)
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            callback(file)
        }
    }
}
