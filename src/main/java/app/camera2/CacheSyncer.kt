/*
 * Caches each non-video photo of a visible camera page in three steps: isolate any legacy entry,
 * store a thumbnail if one is missing, then write metadata merged with the values already cached.
 * A failure at any step adds the photo's key to a set that starts from the page's failed thumbnail
 * keys, and is reported to errorHandler. That set replaces failedKeys once the page is done.
 * matchesContent compares two photos' cached files.
 */
package app.camera2

import android.media.ExifInterface
import app.camera.sony.PtpException
import app.camera.cache.CameraPhotoKey
import app.camera.cache.PhotoMetadata
import app.camera.cache.CacheFileNames
import app.camera.GalleryCacheReference
import app.transfer3.PhotoCacheManager
import com.example.paimalink.util.FileLogger
import java.util.Locale

/**
 * clock supplies the download time for entries that have none cached. errorHandler gets each
 * per-photo failure and ignores it by default.
 */
internal class CacheSyncer(
    internal val photoCacheManager: PhotoCacheManager,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val errorHandler: (CameraPhotoKey, Throwable) -> Unit = { _, _ -> },
) {
    // Keys from the most recent syncCache call only, because each call rebuilds the set instead of
    // adding to the previous one.
    var failedKeys: Set<CameraPhotoKey> = emptySet()
        private set

    fun syncCache(page: CameraVisiblePage) {
        val nextFailed = page.failedThumbnailKeys.toMutableSet()
        page.page.photos.forEach { photo ->
            val key = photo.key
            val filename = photo.filename
            val captureTimestamp = photo.captureTimestamp
            // A null mime type counts as a photo. Videos are skipped, so they are failed only if
            // the page already listed them.
            if (photo.mimeType?.startsWith("video/") != true) {
                val cacheName = CacheFileNames.cacheFileName(filename, captureTimestamp)
                // For example "DSC0001.JPG" is looked up as "dsc0001". A name with no dot is used
                // whole.
                val isolated = isolateLegacy(
                    photo,
                    filename.substringBeforeLast('.', filename).lowercase(Locale.ROOT) in page.uniqueLegacyNames
                )
                // When isolation fails, no thumbnail or metadata is written for that photo.
                if (!isolated) {
                    nextFailed += key
                    errorHandler(key, PtpException("无法隔离旧缓存: $cacheName"))
                    return@forEach
                }
                // This is read before any write, so the merge below uses the values cached before
                // this sync.
                val existing = photoCacheManager.getMetadata(cacheName)
                // A failed thumbnail write is logged, but metadata is still written.
                page.thumbnails[key]?.let { bytes ->
                    if (!photoCacheManager.hasLegacyFallback(cacheName) &&
                        !photoCacheManager.hasThumbnailMarker(cacheName) &&
                        !photoCacheManager.putThumbnail(cacheName, null, bytes)
                    ) {
                        nextFailed += key
                        errorHandler(key, PtpException("缩略图解码或写入失败: $cacheName").also { exception ->
                            FileLogger.w(
                                "SonyGalleryCache",
                                exception.message.orEmpty()
                            )
                        })
                    }
                }
                // A positive page value wins, then the cached value, then a default. For example
                // captureTimestamp 0 keeps a cached captureDate, or gives 0 if nothing is cached.
                // Rating, doNotPrint and orientation come only from the cache.
                if (!photoCacheManager.writeMetadata(
                        cacheName,
                        PhotoMetadata(
                            filename = filename,
                            captureDate = captureTimestamp.takeIf { it > 0L } ?: existing?.captureDate ?: 0L,
                            downloadTime = existing?.downloadTime?.takeIf { it > 0L } ?: clock(),
                            rating = existing?.rating ?: 0,
                            doNotPrint = existing?.doNotPrint ?: false,
                            objectHandle = key.objectHandle,
                            size = photo.sizeBytes.takeIf { it > 0L } ?: existing?.size ?: 0L,
                            exifOrientation = existing?.exifOrientation ?: ExifInterface.ORIENTATION_NORMAL,
                            cacheSchemaVersion = 2,
                            cameraSessionId = key.cameraSessionId,
                            storageId = key.storageId,
                            sourceGeneration = key.sourceGeneration,
                        ),
                    )
                ) {
                    nextFailed += key
                    errorHandler(key, PtpException("照片元数据写入失败: $cacheName"))
                }
            }
        }
        failedKeys = nextFailed
    }

    /** True when both photos have a cached copy and the two copies hold the same bytes. */
    fun matchesContent(photo: CameraPhotoDescriptor, other: CameraPhotoDescriptor): Boolean {
        val file = photoCacheManager.getCachedFile(CacheFileNames.cacheFileName(photo.filename, photo.captureTimestamp)) ?: return false
        val otherFile = photoCacheManager.getCachedFile(CacheFileNames.cacheFileName(other.filename, other.captureTimestamp)) ?: return false
        // Lengths are compared before both files are read fully into memory.
        return file == otherFile || (file.length() == otherFile.length() && file.readBytes().contentEquals(otherFile.readBytes()))
    }

    /** Moves a legacy cache entry of [photo] under its current key; false when that fails. */
    fun isolateLegacy(photo: CameraPhotoDescriptor, uniqueName: Boolean): Boolean =
        GalleryCacheReference(2, this, CacheSyncer::class.java, "isolateLegacy", "isolateLegacy", 0, 4)
            .invoke(photo, uniqueName) as Boolean

}
