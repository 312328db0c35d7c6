/*
 * Builds a map from each camera storage id to that storage's photo list. The storages are listed
 * one at a time, each on the IO dispatcher, and each list is deduplicated and sorted before it
 * goes into the map.
 */
package app.camera2

import app.camera.PhotoInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the photo list of every camera storage, keyed by storage id.
 */
internal class ThumbnailMapLoader(private val holder: MtpSession) {
    suspend fun load(): Map<Int, List<PhotoInfo>> {
        val storageIds = holder.host.libraryManager.storages.map { it.storageId }
        // Duplicate storage ids are dropped first, so no storage is listed twice.
        return storageIds.distinct().associateWith { storageId ->
            val photos = withContext(Dispatchers.IO) {
                holder.host.libraryManager.listPhotos(storageId, null)
            }
            // Duplicates by handle are removed and the rest are ordered newest-handle-first, e.g.
            // handles 3, 7, 5 become 7, 5, 3.
            photos
                .distinctBy { it.handle }
                .sortedWith(compareByDescending<PhotoInfo> { it.handle }.thenBy { holder.sortKey(it) })
        }
    }
}
