/*
 * Keeps the camera photo gallery as a StateFlow and merges pages fetched from the camera with
 * shots captured live, so that one photo shows up as one entry. The locked entry points
 * (startLoading, loadMore, reset, loadLocked, refreshItem) take the mutex. Loading fetches a page
 * and its thumbnails through api, passes the page to cacheSyncer.syncCache, and then applyPage
 * folds each photo into the list through resolveWithDefaults. That method finds the entry an item
 * belongs to, by key or by isSameEntry plus content checks, and pairs a persistent camera entry
 * with its in-memory copy by recording the link in verifiedBufferKey. applyPage and addEntry read
 * state and then write a copy without locking, so they rely on the caller holding the mutex, as
 * the shown callers do.
 */
package app.camera2

import app.camera.cache.CameraPhotoKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

internal class LibraryRepository(
    private val api: CameraSource,
    private val scope: CoroutineScope,
    private val cacheSyncer: CacheSyncer,
) {

    private val mutex = Mutex()
    /**
     * Supplies sourceGeneration numbers for in-memory captures. It starts at 0, so the first
     * number handed out is 1 and never the 0 that addEntry treats as unassigned.
     */
    private val idCounter = AtomicLong(0)
    private val state = MutableStateFlow(CameraGalleryState())
    val uiState: StateFlow<CameraGalleryState> = state.asStateFlow()
    /**
     * Estimated photo count taken from the last getAvailability call. When it is set, it overrides
     * the page-based totals in loadPage and fetchPage.
     */
    private var remoteCount: Int? = null

    suspend fun resolveWithDefaults(
        current: List<CameraGalleryItem>,
        incoming: CameraGalleryItem,
        prepend: Boolean,
        pagePhotos: List<CameraPhotoDescriptor> = emptyList(),
        onMerged: (CameraPhotoDescriptor) -> Unit = {},
    ): List<CameraGalleryItem> {
        // An exact match is either the same key or an entry whose already-linked buffer key equals
        // the incoming key.
        val exactIndex = current.indexOfFirst {
            it.descriptor.key == incoming.descriptor.key || it.verifiedBufferKey == incoming.descriptor.key
        }
        // Without an exact key match, fall back to the single entry that describes the same photo.
        val index = if (exactIndex >= 0) exactIndex else current.indices.singleOrNull { candidateIndex ->
            val candidate = current[candidateIndex]
            val candidatePhoto = candidate.descriptor
            val incomingPhoto = incoming.descriptor
            if (!isSameEntry(candidatePhoto, incomingPhoto)) {
                false
            } else {
                // Two persistent entries pair without a content check unless the candidate is
                // already linked, in which case the content must match. A mixed pair is refused
                // when the candidate is already linked. Otherwise verifyNoConflicts decides.
                val bothPersistent = candidatePhoto.persistent && incomingPhoto.persistent
                when {
                    bothPersistent && candidate.verifiedBufferKey == null -> true
                    bothPersistent -> withContext(Dispatchers.IO) {
                        cacheSyncer.matchesContent(candidatePhoto, incomingPhoto)
                    }
                    candidate.verifiedBufferKey != null -> false
                    else -> verifyNoConflicts(incoming, current, pagePhotos, candidatePhoto)
                }
            }
        } ?: -1
        // Reached when no key matches and either zero or several entries pass the checks, because
        // singleOrNull yields null in both cases, so an ambiguous item is added as new. Live shots
        // go on top and page photos go at the end.
        if (index < 0) {
            if (prepend) return listOf(incoming) + current
            return current + incoming
        }
        val existing = current[index]
        // A live (non-persistent) entry that belongs to the same photo is folded into the persistent one.
        val companion = if (exactIndex < 0 || !incoming.descriptor.persistent
            || !existing.descriptor.persistent || existing.verifiedBufferKey != null
        ) {
            null
        } else {
            // The companion is searched for only after an exact match where both descriptors are
            // persistent and the existing entry is unlinked. It must be a unique live entry that
            // passes verifyNoConflicts.
            current.singleOrNull {
                !it.descriptor.persistent && isSameEntry(it.descriptor, incoming.descriptor)
                    && verifyNoConflicts(incoming, current, pagePhotos, it.descriptor)
            }
        }
        val incomingPhoto = incoming.descriptor
        val existingPhoto = existing.descriptor
        // The persistent descriptor wins. If the existing entry is live and the incoming one is
        // persistent, the result is incoming. If the existing entry is persistent and the incoming
        // one is live, the result is existing. When both have the same persistence, the incoming
        // descriptor replaces the old one.
        val descriptor = if (incomingPhoto.persistent || !existingPhoto.persistent) incomingPhoto else existingPhoto
        // Link precedence is an existing link, then the companion's key, then the key of whichever
        // side of a mixed pair is live.
        val linkedKey = existing.verifiedBufferKey ?: companion?.descriptor?.key ?: when {
            !existingPhoto.persistent && incomingPhoto.persistent -> existingPhoto.key
            existingPhoto.persistent && !incomingPhoto.persistent -> incomingPhoto.key
            else -> null
        }
        // The existing entry's fields take priority and the companion only fills gaps. For
        // example, an existing rating of 0 and a companion rating of 3 give 3.
        val merged = existing.copy(
            descriptor = descriptor,
            realtime = existing.realtime || incoming.realtime || companion != null,
            rating = existing.rating.takeIf { it != 0 } ?: companion?.rating ?: 0,
            isDownloaded = existing.isDownloaded || companion?.isDownloaded == true,
            localPath = existing.localPath ?: companion?.localPath,
            verifiedBufferKey = linkedKey,
        )
        // addEntry uses this to return the persistent descriptor when a live shot has merged into
        // a camera entry.
        onMerged(descriptor)
        val updated = current.toMutableList()
        updated[index] = merged
        if (companion != null) {
            // Removes the first element equal to the companion, so the folded live entry
            // disappears from the list.
            updated.remove(companion)
        }
        return updated
    }

    /**
     * Returns true only when the candidate's content matches the incoming item and no other photo
     * with a different key and the same persistence as incoming is also the same entry with
     * matching content. This keeps a live/persistent pairing unambiguous.
     */
    suspend fun verifyNoConflicts(
        incoming: CameraGalleryItem,
        current: List<CameraGalleryItem>,
        pagePhotos: List<CameraPhotoDescriptor>,
        candidate: CameraPhotoDescriptor,
    ): Boolean {
        val incomingPhoto = incoming.descriptor
        if (!withContext(Dispatchers.IO) { cacheSyncer.matchesContent(candidate, incomingPhoto) }) return false
        // Linked entries are left out because they are already paired; page photos are added, and
        // the list is deduplicated by key.
        val others = (current.asSequence().filter { it.verifiedBufferKey == null }.map { it.descriptor } + pagePhotos.asSequence())
            .distinctBy { it.key }
        for (other in others) {
            if (other.key != incomingPhoto.key && other.persistent == incomingPhoto.persistent
                && isSameEntry(candidate, other)
                && withContext(Dispatchers.IO) { cacheSyncer.matchesContent(candidate, other) }
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Two persistent photos must share storage and handle. Within one session that is enough;
     * across sessions the check also needs an equal filename (ignoring case), an equal positive
     * size, and both timestamps positive and within the window, for example 10000 and 11500 ms,
     * which are 1500 apart. Two live photos never match.
     */
    private fun isSameEntry(photo: CameraPhotoDescriptor, dup: CameraPhotoDescriptor): Boolean {
        if (photo.persistent && dup.persistent) {
            if (photo.key.storageId != dup.key.storageId
                || photo.key.objectHandle != dup.key.objectHandle) {
                return false
            }
            if (photo.key.cameraSessionId != dup.key.cameraSessionId) {
                return photo.filename.equals(dup.filename, ignoreCase = true)
                    && photo.sizeBytes > 0
                    && photo.sizeBytes == dup.sizeBytes
                    && photo.captureTimestamp > 0
                    && dup.captureTimestamp > 0
                    && abs(photo.captureTimestamp - dup.captureTimestamp) <= DUPLICATE_TIME_WINDOW_MS
            }
            return true
        }
        if (!photo.persistent && !dup.persistent) return false
        if (!photo.filename.equals(dup.filename, ignoreCase = true)) return false
        // For a mixed pair, a storage id or size of 0 counts as unknown and is not compared.
        if (photo.key.storageId != 0 && dup.key.storageId != 0
            && photo.key.storageId != dup.key.storageId) {
            return false
        }
        if (photo.sizeBytes > 0 && dup.sizeBytes > 0 && photo.sizeBytes != dup.sizeBytes) {
            return false
        }
        // Known timestamps decide the result outright. Without them, the live side must carry the
        // in-memory handle.
        if (photo.captureTimestamp > 0 && dup.captureTimestamp > 0) {
            return abs(photo.captureTimestamp - dup.captureTimestamp) <= DUPLICATE_TIME_WINDOW_MS
        }
        val liveItem = if (photo.persistent) dup else photo
        return liveItem.key.objectHandle == IN_MEMORY_OBJECT_HANDLE
    }

    /**
     * Builds the first CameraGalleryItem argument from all four key parts joined by colons, so
     * keys that differ only in generation still give distinct strings.
     */
    private fun formatKey(key: CameraPhotoKey): String =
        "${key.cameraSessionId}:${key.storageId}:${key.objectHandle}:${key.sourceGeneration}"

    /**
     * Runs addEntry under the mutex, so a live shot cannot interleave with a page load.
     */
    suspend fun loadLocked(event: RealtimeShot): CameraPhotoDescriptor = mutex.withLock {
        addEntry(event)
    }

    /**
     * Every photo is resolved against the growing list, with the whole page passed as pagePhotos
     * for conflict checks.
     */
    suspend fun applyPage(page: CameraVisiblePage, initial: Boolean) {
        val photoPage = page.page
        val current = state.value
        // An initial load keeps only the entries captured live.
        var items = if (!initial) current.items else current.items.filter { it.realtime }
        for (photo in photoPage.photos) {
            val item = CameraGalleryItem(formatKey(photo.key), photo, false)
            items = resolveWithDefaults(items, item, false, photoPage.photos)
        }
        // Thumbnails that failed on this page or earlier in cacheSyncer are dropped.
        val thumbnails = page.thumbnails.filter { (key, _) ->
            key !in page.failedThumbnailKeys && key !in cacheSyncer.failedKeys
        }
        // partial starts over on an initial load and stays true across later pages once any page
        // was partial.
        state.value = current.copy(
            phase = LibraryStatus.READY,
            items = items,
            cursor = photoPage.nextCursor,
            hasMore = photoPage.hasMore,
            totalObjectCount = page.totalObjectCount,
            lastPageKeys = photoPage.photos.map { it.key },
            thumbnails = thumbnails,
            error = null,
            partial = (if (initial) false else current.partial) || page.partial,
            failedThumbnailKeys = page.failedThumbnailKeys + cacheSyncer.failedKeys,
        )
    }

    suspend fun reset() {
        mutex.withLock {
            state.value = CameraGalleryState()
        }
    }

    suspend fun addEntry(event: RealtimeShot): CameraPhotoDescriptor {
        var photo = event.descriptor
        val key = photo.key
        // In-memory captures all share one handle, so each gets its own generation number.
        if (key.objectHandle == IN_MEMORY_OBJECT_HANDLE && key.sourceGeneration == 0L) {
            // The entry is forced to non-persistent, so it always counts as a live entry.
            photo = photo.copy(key = key.copy(sourceGeneration = idCounter.incrementAndGet()), persistent = false)
        }
        val current = state.value
        val item = CameraGalleryItem(formatKey(photo.key), photo, true)
        var merged = photo
        val items = resolveWithDefaults(current.items, item, true, onMerged = { merged = it })
        state.value = current.copy(items = items)
        return merged
    }

    /**
     * The total falls back to this page's size when no remote estimate exists.
     */
    suspend fun loadPage(startIndex: Int): CameraVisiblePage {
        val page = api.fetchPage(startIndex).page
        val thumbnails = fetchCovers(page.photos)
        return CameraVisiblePage(page, thumbnails, remoteCount ?: page.photos.size)
    }

    suspend fun fetchPage(request: CameraPageCursor): CameraVisiblePage {
        val page = api.fetchDirectoryPage(request, DEFAULT_PAGE_SIZE).page
        val thumbnails = fetchCovers(page.photos)
        // Without an estimate, the total grows by the page size, so 30 known plus a page of 30
        // gives 60.
        return CameraVisiblePage(page, thumbnails, remoteCount ?: (state.value.totalObjectCount + page.photos.size))
    }

    suspend fun startLoading(startIndex: Int) {
        mutex.withLock {
            // A new state drops the cursor, thumbnails and errors, but keeps entries captured
            // live.
            state.value = CameraGalleryState(
                phase = LibraryStatus.DISCOVERING_CAPABILITIES,
                items = state.value.items.filter { it.realtime },
            )
            try {
                val capabilities = api.getAvailability()
                val access = capabilities.capability
                remoteCount = capabilities.estimatedPhotoCount
                // An unavailable library ends loading with an error state and hasMore false,
                // without fetching a page.
                if (access == LibraryAccess.UNAVAILABLE) {
                    state.value = state.value.copy(
                        phase = LibraryStatus.LIBRARY_UNAVAILABLE,
                        hasMore = false,
                        error = CameraTransportException(0),
                    )
                    return@withLock
                }
                state.value = state.value.copy(
                    phase = if (access == LibraryAccess.REQUIRES_MODE_TRANSITION) {
                        LibraryStatus.SWITCHING_TO_LIBRARY
                    } else {
                        LibraryStatus.LOADING_INITIAL_LIBRARY
                    },
                    error = null,
                )
                // A start index of 0 or below is raised to 1.
                val page = loadPage(startIndex.coerceAtLeast(1))
                cacheSyncer.syncCache(page)
                applyPage(page, true)
            } catch (ce: CancellationException) {
                // Rethrown so that cancelling the coroutine is not reported as a recoverable
                // error.
                throw ce
            } catch (e: CameraTransportException) {
                setError(e)
            } catch (e: Exception) {
                setError(CameraTransportException(e))
            }
        }
    }

    /**
     * Fetches thumbnails one after another. A null or empty result leaves that photo out of the
     * map.
     */
    suspend fun fetchCovers(photos: ArrayList<CameraPhotoDescriptor>): Map<CameraPhotoKey, ByteArray> = buildMap {
        for (photo in photos) {
            val bytes = api.getThumbnail(photo.key)?.takeIf { it.isNotEmpty() }
            if (bytes != null) {
                put(photo.key, bytes)
            }
        }
    }

    suspend fun loadMore() {
        mutex.withLock {
            val current = state.value
            val cursor = current.cursor
            // Nothing happens without a cursor, when no more pages exist, or while a load is
            // already marked in progress.
            if (cursor == null || !current.hasMore) return@withLock
            if (current.phase == LibraryStatus.LOADING_MORE) return@withLock
            state.value = current.copy(phase = LibraryStatus.LOADING_MORE, error = null)
            try {
                val page = fetchPage(cursor)
                cacheSyncer.syncCache(page)
                applyPage(page, false)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: CameraTransportException) {
                setError(e)
            } catch (e: Exception) {
                setError(CameraTransportException(e))
            }
        }
    }

    private fun setError(error: CameraTransportException) {
        // Items and the cursor are kept, so a later loadMore can retry from the same cursor.
        state.value = state.value.copy(phase = LibraryStatus.RECOVERABLE_ERROR, error = error)
    }

    /**
     * Returns the buffer key linked to a persistent entry, creating the link now when a unique
     * live companion exists. Otherwise it returns null.
     */
    suspend fun refreshItem(key: CameraPhotoKey): CameraPhotoKey? = mutex.withLock {
        val current = state.value
        val item = current.items.firstOrNull { it.descriptor.key == key && it.descriptor.persistent }
            ?: return@withLock null
        item.verifiedBufferKey?.let { return@withLock it }
        // The item is in the list, so the exact match finds the item itself and only the companion
        // step can add a link.
        val items = resolveWithDefaults(current.items, item, false)
        // If no link results, the state is left unchanged.
        val linkedKey = items.first { it.descriptor.key == key }.verifiedBufferKey ?: return@withLock null
        state.value = current.copy(items = items)
        linkedKey
    }

    companion object {
        /**
         * Maximum capture time difference, in milliseconds, for two descriptors to count as one
         * photo.
         */
        private const val DUPLICATE_TIME_WINDOW_MS = 2000L
        private const val DEFAULT_PAGE_SIZE = 30

        // Object handle the camera reports for a capture held only in memory.
        private const val IN_MEMORY_OBJECT_HANDLE = 0xFFFFC001L
    }
}
