/*
 * Keeps a per-case disk copy of each upload task's photo bytes, and otherwise finds those bytes in
 * the photo repository. savePendingPhoto writes a header (the int 1, display and original names,
 * content version, length and SHA-256 hex) plus the bytes to a temp file, syncs it and renames it
 * to the path from cacheFileFor. loadPhoto reads that file first and checks every header field
 * against the task. If there is no such file, it searches the repository by digest, by imported
 * reference or by buffer key. Both record the verified digest in task.payloadSha256, which later
 * loads and matchesBytes compare against.
 */
package app.photo.cache

import android.content.Context
import app.camera.cache.CameraPhotoKey
import app.camera.cache.PhotoIdentity
import app.camera.cache.PhotoKeyUtils
import com.example.paimalink.util.FileLogger
import repository.CameraPhotoRepository
import repository.sha256Digest
import app.camera3.UploadTask
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.util.UUID

class PhotoCacheManager(
    private val context: Context,
    private val caseId: String
) {

    /**
     * Per-case subdirectory of the app cache, created only by savePendingPhoto.
     */
    private val pendingUploadDir: File by lazy {
        File(context.cacheDir, "pending_uploads/$caseId")
    }

    private val repository: CameraPhotoRepository by lazy {
        CameraPhotoRepository.get(context)
    }

    /**
     * Returns null when no bytes can be found. It throws IOException when the pending file exists
     * but fails any check, so a damaged or stale copy is reported rather than replaced by
     * repository bytes.
     */
    fun loadPhoto(
        task: UploadTask
    ): ByteArray? {
        val taskId = task.photoId
        val taskVersion = task.contentVersion

        val taskName = task.originalName
        val pendingFile = cacheFileFor(task)
        if (pendingFile.isFile) {
            try {
                // Reads must follow savePendingPhoto's write order exactly, and any mismatch with
                // the task throws.
                DataInputStream(BufferedInputStream(pendingFile.inputStream(), 8192)).use { input ->
                    if (input.readInt() != 1) throw IOException("待传照片身份不匹配，请重新导入")
                    val displayName = input.readUTF()
                    if (displayName != task.displayName) throw IOException("待传照片身份不匹配，请重新导入")
                    val originalName = input.readUTF()
                    if (originalName != taskName) throw IOException("待传照片身份不匹配，请重新导入")
                    val version = input.readLong()
                    if (version != taskVersion) throw IOException("待传照片身份不匹配，请重新导入")
                    val size = input.readInt()
                    val sha = input.readUTF()
                    val expectedSha = task.payloadSha256
                    if (expectedSha != null && expectedSha != sha) throw IOException("待传照片与入队原图不一致")
                    // Rejects a bad length before allocating: for example, size 5000 stored in a
                    // 3000-byte file is refused here.
                    if (size <= 0 || size > pendingFile.length()) throw IOException("待传照片副本不完整，请重新导入")
                    val bytes = ByteArray(size)
                    input.readFully(bytes)
                    // Extra bytes after the payload, or a digest mismatch, both mean the file is
                    // not what was written.
                    if (
                        input.read() != -1 ||
                            sha256Hex(bytes) != sha
                    ) throw IOException("待传照片副本校验失败，请重新导入")
                    task.payloadSha256 = sha
                    return bytes
                }
            } catch (error: EOFException) {
                // A truncated file makes readInt, readUTF or readFully throw EOFException, which
                // is rewrapped as an incomplete copy.
                throw IOException("待传照片副本不完整，请重新导入", error)
            }
        }
        // Only operation ids with the sony-buffer: prefix act as buffer keys; any other id becomes
        // null.
        val automaticKey = task.automaticOperationId
            ?.takeIf { it.startsWith("sony-buffer:") }
        val expectedSha = task.payloadSha256
        // With no photo id but a known digest, candidates are repository files whose base-name
        // stem matches the task's original name, ignoring case, followed by every file under
        // .conflicts. The first whose content hashes to the digest is returned, and null if none
        // does.
        if (taskId == null && expectedSha != null) {
            val expectedBaseName = PhotoKeyUtils.baseNameStem(taskName)
            for (file in repository.allNames().asSequence().mapNotNull { name ->
                File(repository.rootDir, name).takeIf {
                    PhotoKeyUtils.baseNameStem(name).equals(expectedBaseName, ignoreCase = true)
                }
            } +
                File(repository.rootDir, ".conflicts").walkTopDown()
                    .filter { it.isFile }
            ) {
                val bytes = try {
                    file.inputStream().use { input ->
                        if (input.channel.size() <= 0) return@use null
                        val sha = input.sha256Digest().joinToString("") { "%02x".format(it) }
                        if (sha != expectedSha) return@use null
                        // Rewinds to position 0 so readBytes returns the whole file after it was
                        // hashed.
                        input.channel.position(0)
                        input.readBytes()
                    }
                } catch (error: IOException) {
                    // A read failure skips only this candidate.
                    FileLogger.w(
                        "PhotoCacheManager", "读取待传原图候选失败: ${error.message}"
                    )
                    null
                }
                if (bytes != null) return bytes
            }
            return null
        }
        // Reached only with a photo id or without a digest; with neither an id nor a buffer key
        // there is nothing to match on.
        if (taskId == null && automaticKey == null) {
            throw IOException("旧任务缺少照片身份，请重新选择照片后传输")
        }
        // With a photo id, an entry matches on its imported reference's id and content version.
        // Otherwise it must be a non-imported buffer entry (positive session and sequence, the
        // fixed handle, variant 0) whose session and sequence form the key, e.g. sony-buffer:3:7
        // matches only session 3, sequence 7. Its storage name must also equal the key rebuilt
        // from its own fields.
        val activeEntries = buildList {
            repository.allNames().forEach { name ->
                val entry = repository.entryFor(name) ?: return@forEach
                val matches = when {
                    taskId != null -> entry.importedRef.let { ref ->
                        ref != null &&
                            ref.photoId == taskId &&
                            ref.contentVersion == taskVersion
                    }
                    else -> entry.bufferSessionId > 0 &&
                        entry.bufferSequence > 0 &&
                        entry.objectHandle == 0xFFFFC001L &&
                        entry.variantIndex == 0 &&
                        entry.importedRef == null &&
                        automaticKey == "sony-buffer:${entry.bufferSessionId}:${entry.bufferSequence}" &&
                        name == PhotoIdentity.toStorageKey(
                            CameraPhotoKey(
                                entry.bufferSessionId,
                                0,
                                entry.objectHandle,
                                entry.bufferSequence,
                                null
                            ),
                            entry.originalName,
                            entry.modifiedTime,
                        )
                }
                if (matches) add(name to entry)
            }
        }
        for ((stableKey, entry) in activeEntries) {
            val importedRef = entry.importedRef
            // Imported entries are read by reference; others are loaded strictly, without raw
            // data.
            val bytes = if (importedRef != null) {
                repository.bytesFor(importedRef)
            } else {
                repository.loadBytes(stableKey, entry, includeRaw = false, strict = true)
            }
            // With a digest, any non-empty bytes go on to the hash check; without one, the size
            // must equal fileSize unless fileSize is 0 or less.
            if (bytes != null && bytes.isNotEmpty() &&
                (expectedSha != null ||
                    entry.fileSize <= 0 || bytes.size.toLong() == entry.fileSize)
            ) {
                if (expectedSha != null) {
                    // A hash mismatch moves on to the next matching entry.
                    if (sha256Hex(bytes) != expectedSha) continue
                }
                return bytes
            }
            // 没有校验值时只尝试第一个匹配项
            if (expectedSha == null) break
        }
        return null
    }

    /**
     * 保存待传照片的原图：先写入临时文件并同步到磁盘，再重命名为缓存文件。
     */
    fun savePendingPhoto(
        task: UploadTask
    ) {
        if (task.photoData.isEmpty()) throw IllegalArgumentException("照片数据为空，请重新导入")
        if (!pendingUploadDir.isDirectory && !pendingUploadDir.mkdirs()) {
            throw IOException("无法保存待传照片，请检查手机存储")
        }
        val expectedSpace = task.photoData.size.toLong().coerceAtLeast(0L)
        // A 3 MiB photo needs 3 MiB plus a 200 MiB reserve free; a photo under 1 MiB needs only a
        // 20 MiB reserve beyond its size.
        val reserveSpace = if (expectedSpace >= 1048576L) 209715200L else 20971520L
        if (pendingUploadDir.usableSpace - expectedSpace < reserveSpace) {
            throw IOException("手机存储空间不足，无法保存待传照片，请释放空间后重试")
        }
        val target = cacheFileFor(task)
        // A random temp name per call means the cache file itself is replaced only by the rename.
        val tempFile = File(
            pendingUploadDir, "${target.name}.${UUID.randomUUID()}.tmp"
        )
        val expectedSha = sha256Hex(task.photoData)
        val payloadSha = task.payloadSha256
        // A task whose digest differs from its current bytes is refused before anything is
        // written.
        if (payloadSha != null && payloadSha != expectedSha) {
            throw IOException("待传照片与入队原图不一致")
        }
        try {
            // fd.sync forces the data to disk before the rename makes the file visible under its
            // cache name.
            tempFile.outputStream().use { fileOut ->
                return@use DataOutputStream(fileOut).apply {
                    writeInt(1)
                    writeUTF(task.displayName)
                    writeUTF(task.originalName)
                    writeLong(task.contentVersion)
                    writeInt(task.photoData.size)
                    writeUTF(expectedSha)
                    write(task.photoData)
                    flush()
                }.also { fileOut.fd.sync() }
            }
            // renameTo reports failure by returning false rather than throwing, and the task's
            // digest is set only after the file is in place.
            if (!tempFile.renameTo(target)) throw IOException("保存待传照片失败，请检查手机存储")
            task.payloadSha256 = expectedSha
        } finally {
            // Also runs on success: after the rename the temp name no longer exists, so this only
            // removes leftovers from failed saves.
            tempFile.delete()
        }
    }

    /**
     * 待传照片的缓存文件，文件名为任务ID的SHA-256加 .photo 后缀。
     */
    fun cacheFileFor(task: UploadTask): File {
        // Hashing the task id gives a fixed-length, filename-safe name, so one task always maps to
        // the same file.
        return File(
            pendingUploadDir,
            "${sha256Hex(task.id.toByteArray(Charsets.UTF_8))}.photo"
        )
    }

    fun deleteCacheFile(task: UploadTask) {
        // The boolean result of delete is ignored, so a missing file is not an error.
        cacheFileFor(task).delete()
    }
companion object {
        /**
         * Lowercase hex with two digits per byte (64 characters), the same form stored in headers
         * and in payloadSha256.
         */
        fun sha256Hex(bytes: ByteArray): String =
            java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
                "%02x".format(it)
            }

        /**
         * 任务带有照片字节时逐字节比较；否则有SHA-256时比较摘要；都没有时返回 [fallback]。
         */
        fun matchesBytes(
            task: UploadTask,
            freshPhotoData: ByteArray,
            fallback: Boolean
        ): Boolean {
            val taskBytes = task.photoData
            // An empty array counts as no bytes, so the digest or fallback decides instead.
            if (taskBytes.isNotEmpty()) return taskBytes.contentEquals(freshPhotoData)
            val expectedSha = task.payloadSha256
            return if (expectedSha != null) {
                sha256Hex(freshPhotoData) == expectedSha
            } else fallback
        }
    }
}
