/*
 * Keeps an in-memory index of cached photos, grouped by lowercased filename stem, and uses it to
 * decide whether an incoming MTP photo is already cached or to write a missing original into a
 * matching cache entry. rebuildIndex scans the cache directory's meta files and feeds each one to
 * addToIndex, while clearIndex empties the index. isDuplicate and backfillOriginal look up
 * candidates by the same normalized key, then narrow them by full filename, storage id, capture
 * second and size.
 */
package app.mtp.importer

import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import app.camera.PhotoInfo
import app.transfer3.PhotoCacheManager
import com.example.paimalink.util.FileLogger
import java.io.IOException
import java.util.Arrays
import app.helpers.CommonUtils

/**
 * MTP 去重检查
 *
 * 负责判断某张 MTP 照片是否已在缓存中存在且内容一致。
 */
internal class PhotoDuplicateChecker(
    private val photoCacheManager: PhotoCacheManager
) {

    /**
     * The outer key is the normalized stem and the inner key is the cache key, so adding the same
     * cache key again replaces its entry instead of duplicating it.
     */
    private val index = mutableMapOf<String, MutableMap<String, CachedPhoto>>()

    private var indexed = false

    fun isDuplicate(photoInfo: PhotoInfo, photoDateMs: Long, mainBytes: ByteArray?): Boolean {
        val filename = photoInfo.filename
        val key = normalizeKey(filename)
        val candidates = index[key] ?: return false
        // The non-null check only runs when the byte comparison is reached, and that happens only
        // when mainBytes is non-null.
        val expectedBytes = lazy { checkNotNull(mainBytes) }
        return candidates.values.any { candidate ->
            val cachedPhoto = candidate.key
            // Metadata is reread from the cache manager rather than taken from the indexed copy,
            // and a candidate with no metadata is rejected.
            val metadata = photoCacheManager.getMetadata(cachedPhoto, true) ?: return@any false
            val cachedDate = metadata.captureDate
            val cachedFilename = metadata.mtpSourceFilename ?: metadata.filename
            // A shared stem is not enough: "IMG_1.JPG" and "img_1.raw" both index as "img_1", but
            // their full names differ, so the candidate is rejected.
            if (!cachedFilename.equals(filename, ignoreCase = true)) {
                false
            } else if (metadata.storageId != 0 && photoInfo.storageId != 0 && metadata.storageId != photoInfo.storageId) {
                false
            } else if (photoDateMs > 0 && cachedDate > 0 && cachedDate / 1000 != photoDateMs / 1000) {
                false
            } else {
                // Uses the downloaded byte count when bytes are given, otherwise the size the
                // photo declares.
                val actualSize = mainBytes?.size?.toLong() ?: photoInfo.size
                if (actualSize <= 0) {
                    false
                } else {
                    val file = photoCacheManager.getCachedFile(cachedPhoto, actualSize) ?: return@any false
                    if (mainBytes == null) {
                        // Without bytes, a match also requires both dates to be known and to fall
                        // in the same second, which is stricter than the earlier date check.
                        photoDateMs > 0 && cachedDate > 0 && cachedDate / 1000 == photoDateMs / 1000
                    } else {
                        try {
                            // Compares the whole cached file against the downloaded bytes, reading
                            // the entire file into memory.
                            file.inputStream().use { input ->
                                Arrays.equals(expectedBytes.value, input.readBytes())
                            }
                        } catch (e: IOException) {
                            // A read failure counts as "not a duplicate" for this candidate.
                            FileLogger.w("PhotoDuplicateChecker", "无法读取去重候选: $cachedPhoto", e)
                            false
                        }
                    }
                }
            }
        }
    }

    fun addToIndex(key: String, metadata: PhotoMetadata) {
        // The index key comes from the MTP source name, then the stored filename, then the cache
        // key itself when the filename is blank.
        val normalizedKey = normalizeKey(
            metadata.mtpSourceFilename
                ?: metadata.filename.ifBlank { key }
        )
        index.getOrPut(normalizedKey) { mutableMapOf() }[key] = CachedPhoto(key, metadata)
    }

    fun clearIndex() {
        index.clear()
        indexed = false
        com.example.paimalink.util.FileLogger.d("PhotoDuplicateChecker", "索引已清除")
    }

    /** Indexes every cached photo that has a meta file. */
    fun rebuildIndex() {
        // A null listing is treated as an empty directory.
        val files = photoCacheManager.directory.listFiles().orEmpty()
        for (file in files) {
            if (!file.name.endsWith(META_SUFFIX)) continue
            // The cache key is the meta file's name without the suffix.
            val key = file.name.removeSuffix(META_SUFFIX)
            photoCacheManager.getMetadata(key)?.let { addToIndex(key, it) }
        }
        indexed = true
        FileLogger.d("PhotoDuplicateChecker", "索引已重建: ${count()} 张")
    }

    fun count(): Int = index.values.sumOf { it.size }

    /**
     * Returns a grid item when the original was written into a unique matching entry, returns null
     * when there is no such entry or nothing was written, and throws IOException when the write
     * reports failure.
     */
    suspend fun backfillOriginal(photoInfo: PhotoInfo, photoDateMs: Long, mainBytes: ByteArray): GridPhotoItem? {
        if (photoDateMs <= 0) return null
        val declaredSize = photoInfo.size
        // The declared size must equal the downloaded byte count.
        if (declaredSize <= 0 || declaredSize != mainBytes.size.toLong()) return null
        val normalizedKey = normalizeKey(photoInfo.filename)
        val candidates = index[normalizedKey] ?: return null
        // Zero matches or more than one match both give null.
        val target = (candidates.values
            .filter {
                val metadata = it.metadata
                val cachedFilename = metadata.mtpSourceFilename ?: metadata.filename
                cachedFilename.equals(photoInfo.filename, ignoreCase = true) &&
                    (metadata.storageId == 0 || photoInfo.storageId == 0 || metadata.storageId == photoInfo.storageId) &&
                    metadata.size == photoInfo.size &&
                    metadata.captureDate > 0 &&
                    metadata.captureDate / 1000 == photoDateMs / 1000
            }).singleOrNull() ?: return null
        // Entries that already have an identity are skipped.
        if (target.metadata.identity != null) return null
        val key = target.key
        val metadata = target.metadata
        // An existing file of the recorded size means there is nothing to fill in.
        val result = if (photoCacheManager.getCachedFile(key, metadata.size) != null) {
            return null
        } else if (!photoCacheManager.hasEntry(key)) {
            return null
        } else {
            photoCacheManager.writeOriginal(key, metadata, mainBytes)
        }
        return when (result) {
            PhotoCacheManager.ImportResult.NotImported -> null
            PhotoCacheManager.ImportResult.Imported -> {
                // The update is emitted, and an item returned, only if the reread metadata still
                // matches the metadata used for the write.
                photoCacheManager.getMetadata(key, true)?.takeIf { CommonUtils.isSameMetadata(it, metadata) }?.let { cached ->
                    photoCacheManager.photoUpdates.emit(key)
                    FileLogger.i("PhotoDuplicateChecker", "MTP 已补齐原图: ${target.key}")
                    GridPhotoItem(
                        objectHandle = cached.objectHandle,
                        filename = cached.filename,
                        rating = cached.rating,
                        captureDate = cached.captureDate,
                        downloadTime = cached.downloadTime,
                        storageId = cached.storageId,
                        sizeBytes = cached.size,
                        identity = cached.identity,
                        restoredCacheKey = target.key
                    )
                }
            }
            PhotoCacheManager.ImportResult.Failed -> throw java.io.IOException("原图缓存写入失败: ${photoInfo.filename}")
        }
    }

    private companion object {
        const val META_SUFFIX = ".meta.json"

        /**
         * For example, "DSC_0001.JPG " becomes "dsc_0001"; a name with no dot keeps its full text.
         */
        fun normalizeKey(filename: String): String =
            filename.substringBeforeLast('.').lowercase().trim()
    }
}
