/*
 * Adds photos that are in the photo cache but in neither the cache listing nor the grid to the
 * grid state, loading each one's metadata off the main thread. merge reads the cache timestamps
 * and picks out those orphan identities. It then walks them, checking the session generation again
 * around each suspension, so a stale session stops the walk. Loaded items are buffered and handed
 * to mergePhotoLists and refreshLumixGalleryItems in batches, and progress text goes to
 * progressState along the way. loadCachedGridPhoto turns one cache entry's metadata into a grid
 * item.
 */
package app.transfer3

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.camera.cache.FilenameIdentity
import app.camera.cache.GridPhotoItem
import app.camera3.CacheInfo
import app.camera3.GalleryReadAttempt
import app.camera3.StorageLoadingUseCase
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class CacheMergeJob(
    private val repository: PhotoCacheManager,
    private val cacheInfo: CacheInfo,
    private val sessionChecker: GalleryReadAttempt,
    private val session: UsbCameraSession,
    private val photoSource: StorageLoadingUseCase,
    private val photoListState: MutableState<List<GridPhotoItem>>,
    private val generation: MutableIntState,
    private val progressState: MutableState<String>,
) {
    suspend fun merge() {
        var lastProgressLogTime = 0L
        // A failed timestamp read becomes an empty map, which ends the merge at the completion
        // log; cancellation is rethrown so the coroutine still stops.
        val cacheTimestamps = try {
            withContext(Dispatchers.IO) { repository.getPhotoTimestamps() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            FileLogger.e("TransferActivity", "获取缓存照片映射失败", error)
            emptyMap()
        }
        // Missing items are cache keys that are not in cacheInfo.items and not already in the
        // grid; for example, keys {A, B, C}, items {A} and grid {B} give [C].
        val missingCachedItems = run {
            val cachedIdentities = cacheInfo.items.mapTo(mutableSetOf()) { FilenameIdentity(it) }
            val orphanIdentities = cacheTimestamps.keys - cachedIdentities
            if (orphanIdentities.isNotEmpty()) {
                val currentIdentities = photoListState.value.mapTo(mutableSetOf()) { FilenameIdentity(it) }
                orphanIdentities.filter { it !in currentIdentities }
            } else {
                emptyList()
            }
        }

        if (missingCachedItems.isEmpty()) {
            val finalCount = photoListState.value.size
            FileLogger.i("TransferActivity", "✅ 缓存照片合并完成，九宫格共${finalCount}张照片")
            return
        }

        FileLogger.i("TransferActivity", "正在合并 ${missingCachedItems.size} 张缓存照片到九宫格")
        var mergeBuffer = mutableListOf<GridPhotoItem>()
        missingCachedItems.forEachIndexed { index, filename ->
            if (!sessionChecker.matches(generation.intValue, session)) return

            val total = missingCachedItems.size
            val text = "合并缓存 ${index + 1}/$total"
            val now = System.currentTimeMillis()
            // Progress text is throttled to one update per 120 ms, except for the last item.
            if (isEveryTwelfthFrame(text) || now - lastProgressLogTime >= 120L || index == missingCachedItems.lastIndex) {
                progressState.value = text
                lastProgressLogTime = now
            }

            val item = withContext(Dispatchers.IO) { loadCachedGridPhoto(photoSource, filename) }
            // Checked again because the session may have changed while the metadata load was
            // suspended.
            if (!sessionChecker.matches(generation.intValue, session)) return

            if (item != null) mergeBuffer.add(item)
            // Only items that loaded count toward the batch of 12; with 30 missing items that all
            // load, flushes happen after indices 11, 23 and 29.
            if (mergeBuffer.size >= 12 || index == missingCachedItems.lastIndex) {
                if (mergeBuffer.isNotEmpty()) {
                    refreshLumixGalleryItems(
                        camera = session,
                        galleryItems = photoListState,
                        items = photoSource.mergePhotoLists(photoListState.value, mergeBuffer.toList()),
                    )
                    mergeBuffer = mutableListOf()
                }
                // Pauses 16 ms at each flush point, including the last index when nothing was
                // buffered.
                delay(16)
            }
        }
        val finalCount = photoListState.value.size
        FileLogger.i("TransferActivity", "✅ 缓存照片合并完成，九宫格共${finalCount}张照片")
    }
}

/** The grid item of a cached photo, read from its cache entry's metadata; null when it has none. */
internal fun loadCachedGridPhoto(photoSource: StorageLoadingUseCase, identity: FilenameIdentity): GridPhotoItem? {
    // Identities without a cache key, and keys with no stored metadata, give null, which merge
    // skips.
    val key = identity.cacheKey ?: return null
    val meta = photoSource.photoCache.getMetadata(key) ?: return null
    return GridPhotoItem(
        objectHandle = meta.objectHandle,
        filename = meta.mtpSourceFilename ?: meta.filename,
        rating = meta.rating,
        doNotPrint = meta.doNotPrint,
        captureDate = meta.captureDate,
        downloadTime = meta.downloadTime,
        storageId = meta.storageId,
        cameraSessionId = meta.cameraSessionId,
        sourceGeneration = meta.sourceGeneration,
        sizeBytes = meta.size,
        identity = meta.identity,
        restoredCacheKey = key,
    )
}
