package app.transfer3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import app.camera.cache.CacheFileNames
import app.camera2.CameraPhotoDescriptor
import app.camera.cache.FilenameIdentity
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoIdentity
import app.camera.cache.PhotoMetadata
import app.photo.util.PhotoUtils
import app.transfer.DiskCache
import com.example.paimalink.util.FileLogger
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The phone-side photo cache in filesDir/photo_cache: each photo is "<key>.jpg" with a
 * "<key>.meta.json" beside it (and "<key>.thumb.webp" once a thumbnail is made); writes go through
 * "*.tmp" files. Entries keyed "v3_<photoId>" live in the manifest store in the same directory.
 */
class PhotoCacheManager(context: Context) {
    val directory: File = File(context.applicationContext.filesDir, "photo_cache")

    private val manifests by lazy { DiskCache(directory) }

    fun manifestStore(): DiskCache = manifests

    private fun jpgFile(key: String) = File(directory, "$key.jpg")
    private fun metaFile(key: String) = File(directory, "$key.meta.json")

    /** The cached original, or null when missing, empty, or of another size than [expectedSize]. */
    @JvmOverloads
    fun getCachedFile(key: String, expectedSize: Long? = null): File? {
        val file = jpgFile(key)
        if (!file.isFile || file.length() <= 0L) return null
        if (expectedSize != null && expectedSize > 0L && file.length() != expectedSize) return null
        return file
    }

    fun findSavedFile(savedName: String, expectedSize: Long?): File? =
        getCachedFile(savedName.removeSuffix(".jpg"), expectedSize)

    fun findCachedFile(identity: PhotoIdentity): File? =
        runCatching { manifests.getVerifiedFile(identity.toStorageKey(), identity.contentVersion) }.getOrNull()

    fun removeCachedFile(key: String) {
        synchronized(lock) {
            jpgFile(key).delete()
            metaFile(key).delete()
            File(directory, "$key.thumb.webp").delete()
        }
        bumpRevision(key)
    }

    /**
     * Copies [source] in as "<key>.jpg" with its meta file. Returns the cached file, or null when
     * nothing was cached (empty source, failed copy).
     */
    fun addToCache(source: File, key: String, metadata: () -> PhotoMetadata): File? {
        if (!source.isFile || source.length() <= 0L) return null
        return try {
            synchronized(lock) {
                if (!directory.isDirectory && !directory.mkdirs()) return null
                val target = jpgFile(key)
                val tmp = File(directory, "$key.jpg.tmp")
                try {
                    source.copyTo(tmp, overwrite = true)
                    if (!tmp.renameTo(target)) return null
                } finally {
                    tmp.delete()
                }
                if (!writeMetaFile(metaFile(key), buildMetaJson(metadata()).toString())) {
                    target.delete()
                    return null
                }
                target
            }.also { bumpRevision(key) }
        } catch (e: Exception) {
            FileLogger.e("PhotoCacheManager", "写入缓存失败: $key", e)
            null
        }
    }

    /** Stores downloaded [data] as the original of [key] (see [addToCache]); null when nothing was cached. */
    fun writeFullImage(key: String, data: ByteArray, metadata: () -> PhotoMetadata): File? {
        val part = File(directory, "$key.part")
        return try {
            directory.mkdirs()
            part.writeBytes(data)
            addToCache(part, key, metadata)
        } catch (e: Exception) {
            FileLogger.e("PhotoCacheManager", "写入原图失败: $key", e)
            null
        } finally {
            part.delete()
        }
    }

    /**
     * Stores a Canon original recorded by [owner]: bytes of another size than the recorded one
     * are another object (SOURCE_MISMATCH); a failed write gives WRITE_FAILED.
     */
    fun storeCanonOriginal(key: String, owner: PhotoMetadata, data: ByteArray): CanonStoreResult = when {
        owner.size > 0L && data.size.toLong() != owner.size -> CanonStoreResult.SOURCE_MISMATCH
        writeFullImage(key, data) { owner } == null -> CanonStoreResult.WRITE_FAILED
        else -> CanonStoreResult.STORED
    }

    /** Stores [rating] in the metadata cached under [key]; false when there is none or the write fails. */
    fun markRating(rating: Int, key: String): Boolean =
        getMetadata(key)?.let { writeMetadata(key, it.copy(rating = rating)) } ?: false

    private fun thumbFile(key: String) = File(directory, "$key.thumb.webp")

    /** Thumbnails being written now, so a second loader waits instead of downloading again. */
    private val pendingThumbnails = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    /** The cached "<key>.thumb.webp" decoded, else a thumbnail decoded from the cached original; null when neither is cached. */
    fun getThumbnail(key: String): Bitmap? =
        thumbFile(key).takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.absolutePath) }
            ?: getCachedFile(key)?.let { PhotoUtils.decodeThumbnailFromFile(it, null) }

    fun hasPendingThumbnail(key: String): Boolean = pendingThumbnails.containsKey(key)

    /** Under [lock], waits for the pending write of [key]'s thumbnail, then runs [block]. */
    suspend fun awaitThumbnail(key: String, lock: Mutex, block: () -> Unit) {
        lock.withLock {
            pendingThumbnails[key]?.await()
            block()
        }
    }

    /**
     * Decodes [bytes] to a small thumbnail ([orientation], or the EXIF one when null) and writes it
     * as "<key>.thumb.webp". False when the bytes don't decode or the write fails.
     */
    fun putThumbnail(key: String, orientation: Int?, bytes: ByteArray): Boolean {
        val pending = CompletableDeferred<Unit>()
        pendingThumbnails[key] = pending
        return try {
            val bitmap = PhotoUtils.decodeThumbnail(bytes, orientation ?: PhotoUtils.readExifOrientation(bytes))
                ?: return false
            directory.mkdirs()
            val tmp = File(directory, "$key.thumb.webp.tmp")
            val written = tmp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.WEBP, 90, it) } &&
                tmp.renameTo(thumbFile(key))
            tmp.delete()
            if (written) bumpRevision(key)
            written
        } catch (e: Exception) {
            FileLogger.e("PhotoCacheManager", "写入缩略图失败: $key", e)
            false
        } finally {
            pendingThumbnails.remove(key, pending)
            pending.complete(Unit)
        }
    }

    /** The cache holds a jpg or a meta file under [key]. */
    fun hasEntry(key: String): Boolean = jpgFile(key).isFile || metaFile(key).isFile

    /** A cached original stands under [key], so its thumbnail can be decoded from it. */
    fun hasLegacyFallback(key: String): Boolean = jpgFile(key).isFile

    /** A thumbnail is already cached under [key]. */
    fun hasThumbnailMarker(key: String): Boolean = thumbFile(key).isFile

    /** Writes [metadata] as "<key>.meta.json"; false when the write fails. */
    fun writeMetadata(key: String, metadata: PhotoMetadata): Boolean =
        synchronized(lock) { writeMetaFile(metaFile(key), buildMetaJson(metadata).toString()) }
            .also { if (it) events.tryEmit(metadata) }

    /** Metadata written for a cached photo, for screens that show it. */
    val events = MutableSharedFlow<PhotoMetadata>(extraBufferCapacity = 64)

    /** Keys whose cached original was written in after the photo was listed. */
    val photoUpdates = MutableSharedFlow<String>(extraBufferCapacity = 64)

    enum class ImportResult { Imported, NotImported, Failed }

    /** Writes [bytes] as the original under [key] with [metadata]; empty bytes import nothing. */
    fun writeOriginal(key: String, metadata: PhotoMetadata, bytes: ByteArray): ImportResult {
        if (bytes.isEmpty()) return ImportResult.NotImported
        val source = File(directory, "$key.src.tmp")
        return try {
            directory.mkdirs()
            source.writeBytes(bytes)
            if (addToCache(source, key) { metadata } != null) ImportResult.Imported else ImportResult.Failed
        } catch (e: Exception) {
            FileLogger.e("PhotoCacheManager", "写入原图失败: $key", e)
            ImportResult.Failed
        } finally {
            source.delete()
        }
    }

    /**
     * Reads "<key>.meta.json". With [create], a cached jpg without a meta file gets one built from
     * the file (EXIF capture time, else its modification time).
     */
    @JvmOverloads
    fun getMetadata(key: String, create: Boolean = false): PhotoMetadata? {
        val meta = metaFile(key)
        if (meta.isFile) {
            return runCatching { parseMetaJson(JSONObject(meta.readText())) }.getOrNull()
        }
        if (!create) return null
        val jpg = getCachedFile(key) ?: return null
        val captured = PhotoUtils.readCaptureTimeFromFile(jpg.absolutePath)
        val metadata = PhotoMetadata(
            filename = "$key.jpg",
            captureDate = if (captured > 0L) captured else jpg.lastModified(),
            downloadTime = jpg.lastModified(),
            size = jpg.length()
        )
        synchronized(lock) {
            if (!meta.exists()) writeMetaFile(meta, buildMetaJson(metadata).toString())
        }
        return metadata
    }

    /** Removes every cached photo with its meta and thumbnail files; returns how many photos went. */
    fun clearAll(): Int {
        val keys = directory.listFiles().orEmpty().filter { it.name.endsWith(".jpg") }.map { it.name.removeSuffix(".jpg") }
        keys.forEach { removeCachedFile(it) }
        return keys.size
    }

    /** Keys of every cached entry (by its meta file). */
    fun keys(): List<String> =
        directory.listFiles()?.map { it.name }?.filter { it.endsWith(".meta.json") }?.map { it.removeSuffix(".meta.json") }
            ?: emptyList()

    /** The cached original of [key] decoded; null when it is not cached or does not decode. */
    fun decodeBitmap(key: String): Bitmap? = getCachedFile(key)?.let { BitmapFactory.decodeFile(it.absolutePath) }

    /** Whether [desc] may be kept in this cache: a persistent camera object, or one shown in the foreground. */
    fun register(desc: CameraPhotoDescriptor, fromFg: Boolean): Boolean = desc.persistent || fromFg

    /** Moves entry [from] to [to], its metadata re-addressed to [photo]'s camera object; false when nothing moved. */
    fun migrate(from: String, to: String, photo: CameraPhotoDescriptor): Boolean {
        val source = getCachedFile(from) ?: return false
        val old = getMetadata(from) ?: return false
        val key = photo.key
        addToCache(source, to) {
            old.copy(objectHandle = key.objectHandle, cameraSessionId = key.cameraSessionId, storageId = key.storageId,
                sourceGeneration = key.sourceGeneration, identity = key.identity)
        } ?: return false
        removeCachedFile(from)
        return true
    }

    /** Capture time (ms) the entry's stored metadata holds; 0 when it has none. */
    fun timestampOf(savedName: String): Long = getMetadata(savedName.removeSuffix(".jpg"))?.captureDate ?: 0L

    /** Capture time of every cached photo that has metadata, by its camera file name. */
    fun getPhotoTimestamps(): Map<FilenameIdentity, Long> =
        directory.listFiles().orEmpty().filter { it.name.endsWith(".meta.json") }.mapNotNull { file ->
            val key = file.name.removeSuffix(".meta.json")
            getMetadata(key)?.let { FilenameIdentity(key, it) to it.captureDate }
        }.toMap()

    /** EXIF of the cached original as label/value pairs; empty when it is not cached. */
    fun readExif(savedName: String): Map<String, String> {
        val file = findSavedFile(savedName, null) ?: return emptyMap()
        return runCatching { PhotoUtils.buildExifInfo(ExifInterface(file), file.length()) }
            .getOrElse { emptyMap() }
    }

    /** Emits the entry's revision, which rises each time its files are written or removed. */
    fun observeRevision(savedName: String): Flow<Int> {
        val key = savedName.removeSuffix(".jpg")
        return revisions.map { it[key] ?: 0 }.distinctUntilChanged()
    }

    /** Emits each time [item]'s cached files (thumbnail, original) change after collection starts. */
    fun thumbnailChanges(item: GridPhotoItem): Flow<Int> =
        observeRevision(item.restoredCacheKey ?: CacheFileNames.cacheFileName(item.filename, item.captureDate)).drop(1)

    /** Writes through a temp file and renames it over [file]; false when that fails. */
    fun writeMetaFile(file: File, text: String): Boolean {
        val tmp = File(file.parentFile, "${file.name}.tmp")
        return try {
            file.parentFile?.mkdirs()
            tmp.writeText(text)
            val ok = tmp.renameTo(file)
            if (ok) bumpRevision(file.name.removeSuffix(".meta.json"))
            ok
        } catch (e: Exception) {
            FileLogger.e("PhotoCacheManager", "写入元数据失败: ${file.name}", e)
            false
        } finally {
            tmp.delete()
        }
    }

    /**
     * Cache keys are "v4_<name>_<seconds>" (CacheFileNames) or "v3_<photoId>" manifest entries.
     * Nothing in the tree describes an older key layout, so no entry is moved: this only counts
     * and logs the files that carry neither form.
     */
    fun migrateCacheKeys(scope: CoroutineScope) {
        scope.launch {
            val others = directory.listFiles().orEmpty().count {
                it.isFile && !it.name.startsWith("v4_") && !it.name.startsWith("v3_")
            }
            FileLogger.i("PhotoCacheManager", "缓存键检查完成, 非当前格式文件: $others")
        }
    }

    private fun bumpRevision(key: String) {
        revisions.update { it + (key to ((it[key] ?: 0) + 1)) }
    }

    companion object {
        /** One lock for every write of the jpg/meta files. */
        @JvmField
        val lock = Any()

        private val revisions = MutableStateFlow<Map<String, Int>>(emptyMap())

        fun buildMetaJson(metadata: PhotoMetadata): JSONObject = JSONObject().apply {
            put("filename", metadata.filename)
            put("captureDate", metadata.captureDate)
            put("downloadTime", metadata.downloadTime)
            put("rating", metadata.rating)
            put("doNotPrint", metadata.doNotPrint)
            put("objectHandle", metadata.objectHandle)
            put("size", metadata.size)
            put("exifOrientation", metadata.exifOrientation)
            put("cacheSchemaVersion", metadata.cacheSchemaVersion)
            put("cameraSessionId", metadata.cameraSessionId)
            put("storageId", metadata.storageId)
            put("sourceGeneration", metadata.sourceGeneration)
            metadata.mtpSourceFilename?.let { put("mtpSourceFilename", it) }
            metadata.lumixCameraEvidence?.let { put("lumixCameraEvidence", it) }
            metadata.canonCameraEvidence?.let { put("canonCameraEvidence", it) }
        }

        fun parseMetaJson(json: JSONObject): PhotoMetadata = PhotoMetadata(
            filename = json.getString("filename"),
            captureDate = json.optLong("captureDate"),
            downloadTime = json.optLong("downloadTime"),
            rating = json.optInt("rating"),
            doNotPrint = json.optBoolean("doNotPrint"),
            objectHandle = json.optLong("objectHandle", -1L),
            size = json.optLong("size"),
            exifOrientation = json.optInt("exifOrientation", 1),
            cacheSchemaVersion = json.optInt("cacheSchemaVersion", 1),
            cameraSessionId = json.optLong("cameraSessionId"),
            storageId = json.optInt("storageId"),
            sourceGeneration = json.optLong("sourceGeneration"),
            mtpSourceFilename = json.optString("mtpSourceFilename").ifEmpty { null },
            lumixCameraEvidence = json.optString("lumixCameraEvidence").ifEmpty { null },
            canonCameraEvidence = json.optString("canonCameraEvidence").ifEmpty { null },
        )

        /** Whether a stored meta file describes the same photo (capture time compared in seconds). */
        fun metaMatches(json: JSONObject, metadata: PhotoMetadata): Boolean {
            val stored = runCatching { parseMetaJson(json) }.getOrNull() ?: return false
            return stored.filename == metadata.filename &&
                stored.mtpSourceFilename == metadata.mtpSourceFilename &&
                stored.captureDate / 1000L == metadata.captureDate / 1000L &&
                stored.size == metadata.size &&
                stored.objectHandle == metadata.objectHandle &&
                stored.storageId == metadata.storageId
        }

        /** Whether a cached jpg with no meta file is this photo: its length must be the known size. */
        fun imageMatches(key: String, jpg: File, metadata: PhotoMetadata): Boolean {
            val ok = metadata.size > 0L && jpg.length() == metadata.size
            if (!ok) FileLogger.w("PhotoCacheManager", "缓存图片与元数据不符: $key")
            return ok
        }
    }
}

sealed interface PhotoCacheState {
    object Idle : PhotoCacheState
}

/** What [PhotoCacheManager.storeCanonOriginal] did; the image loader maps it by this order. */
enum class CanonStoreResult { STORED, SOURCE_MISMATCH, WRITE_FAILED }
