/*
 * Serves a camera's photo library in pages, with thumbnails, through a SonyCameraManager, and
 * every public call holds one mutex. getAvailability opens the library: it records the manager's
 * generation as sessionId and clears the folder index and item cache. The page and thumbnail calls
 * then reject any state or key from another generation, run under a 30-second operation timeout,
 * and wrap camera access in withSession. Pages come from a per-folder index that is built once per
 * opening and merged newest-first by collectItems. The index is also changed in place as entries
 * with missing names are resolved.
 */
package app.camera2

import app.camera.cache.CameraPhotoKey
import app.camera.session.SonyCameraManager
import app.camera.sony.ConnectMode
import app.camera.sony.LibraryObject
import app.camera.sony.OperationTimeout
import app.camera.sony.PtpException
import app.camera.sony.isConvertibleImage
import app.camera.sony.ReadMode
import app.camera.sony.operationTimeout
import app.camera.session.CameraManager
import java.io.IOException
import app.camera.GalleryCacheReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.coroutines.coroutineContext

class SonyContentSource(
    internal val protocol: CameraManager,
    private val transport: GalleryCacheReference
) : CameraSource {
    private val mutex = Mutex()
    /**
     * Stays -1 until getAvailability runs, so ensureOpened fails every call made before the
     * library is opened.
     */
    private var sessionId = -1L
    /**
     * Each folder's list is sorted newest-first when built; resolveItem later swaps single entries
     * without re-sorting.
     */
    private var itemsByFolder = emptyMap<Int, List<LibraryObject>>()
    /**
     * Keyed by keys that carry both generations, so entries from an earlier opening never match
     * current keys.
     */
    private val itemCache = LinkedHashMap<CameraPhotoKey, LibraryObject>()

    override suspend fun getAvailability(): CameraLibrarySnapshot = mutex.withLock {
        val manager = protocol as SonyCameraManager
        val capabilities = manager.buildCapabilities()
        sessionId = manager.generation
        itemsByFolder = emptyMap()
        itemCache.clear()
        CameraLibrarySnapshot(
            when {
                !capabilities.supportsLibrary -> LibraryAccess.UNAVAILABLE
                // Switchable cameras are still reported as usable, but their calls go through the
                // transfer-mode handling in withSession.
                capabilities.connectMode == ConnectMode.SWITCHABLE_PTP_MTP -> LibraryAccess.REQUIRES_MODE_TRANSITION
                else -> LibraryAccess.AVAILABLE
            },
            sessionId,
            emptyList(),
            null
        )
    }

    override suspend fun fetchPage(limit: Int): CameraVisiblePage = mutex.withLock {
        require(limit > 0) { "limit must be positive" }
        ensureOpened()
        withOperationTimeout {
            withSession {
                refreshFolderIndex()
                buildVisiblePage(CameraPageCursor(sessionId, emptyMap<Int, Int>()), limit)
            }
        }
    }

    override suspend fun fetchDirectoryPage(cursor: CameraPageCursor, limit: Int): CameraVisiblePage = mutex.withLock {
        require(limit > 0) { "limit must be positive" }
        ensureOpened()
        // Cursors are stamped with sessionId, so a cursor kept from before a reopen is rejected
        // here instead of indexing a different listing.
        if (cursor.sourceGeneration != sessionId) throw CameraTransportException(2)
        withOperationTimeout {
            withSession {
                refreshFolderIndex()
                buildVisiblePage(cursor, limit)
            }
        }
    }

    override suspend fun getThumbnail(key: CameraPhotoKey): ByteArray? = mutex.withLock {
        ensureOpened()
        val manager = protocol as SonyCameraManager
        // Both generations must match: a reconnect changes the manager's generation, and a reopen
        // changes sessionId.
        if (key.cameraSessionId != manager.generation || key.sourceGeneration != sessionId) {
            throw CameraTransportException(2)
        }
        withOperationTimeout {
            withSession {
                val item = findItemInfo(key) ?: throw CameraTransportException(2)
                // An empty byte array is turned into null, so callers see a single "no thumbnail"
                // case.
                manager.readObjectData(item, ReadMode.THUMBNAIL)?.takeIf { it.isNotEmpty() }
            }
        }
    }

    private fun ensureOpened() {
        check(sessionId >= 0L) { "Sony camera library must be opened first" }
        val manager = protocol as SonyCameraManager
        if (manager.generation != sessionId) throw CameraTransportException(2)
        if (!manager.buildCapabilities().supportsLibrary) throw CameraTransportException(0)
    }

    suspend fun collectItems(cursor: CameraPageCursor, limit: Int): CameraPhotoPage {
        val manager = protocol as SonyCameraManager
        // Folders that are missing from the cursor start at offset 0, which is how the first page
        // is built from an empty map.
        val offsets = itemsByFolder.keys.associateWith { cursor.offsetsByStorage[it] as Int? ?: 0 }.toMutableMap()
        val selected = ArrayList<LibraryObject>(limit)
        // Merge the per-folder lists by repeatedly taking the best remaining head
        while (selected.size < limit) {
            val heads = itemsByFolder.mapNotNull { (folder, folderItems) ->
                val index = offsets.getValue(folder)
                folderItems.getOrNull(index)?.let { Triple(folder, index, it) }
            }
            // Picks the newest head across folders. minWithOrNull keeps the first of equal heads,
            // so ties go to the earlier folder in index order. Example: heads with timestamps 500
            // and 700 give the 700 item.
            val next = heads.minWithOrNull(
                compareBy(compareByDescending<LibraryObject> { it.captureTimestamp }) { it.third }
            ) ?: break
            // The offset moves forward even when resolveItem returns null or the item is not
            // convertible, so those entries are skipped for good.
            offsets[next.first] = next.second + 1
            val item = resolveItem(next.third)
            if (item != null && item.isConvertibleImage()) {
                selected.add(item)
                // Once one item is selected and other transfers are waiting, the page is cut short
                // so the camera is freed sooner.
                if (selected.isNotEmpty() && manager.transferQueue.pendingRequests.get() > 0) break
            }
        }
        val items = selected.map { item ->
            val key = CameraPhotoKey(manager.generation, item.storageId, item.objectHandle, sessionId, null)
            itemCache[key] = item
            CameraPhotoDescriptor(
                key = key,
                filename = item.filename,
                sizeBytes = item.sizeBytes,
                captureTimestamp = item.captureTimestamp,
                mimeType = item.mimeType,
                thumbnailAvailable = item.thumbnailAvailable,
                persistent = true
            )
        }
        // More remains whenever any folder's offset is below its list size. Skipped items count as
        // consumed, so a page can hold fewer than limit items while hasMore is still true.
        val hasMore = itemsByFolder.any { (folder, folderItems) -> offsets.getValue(folder) < folderItems.size }
        val nextCursor = if (hasMore) CameraPageCursor(sessionId, offsets.toMap()) else null
        return CameraPhotoPage(ArrayList(items), nextCursor, hasMore)
    }

    suspend fun buildVisiblePage(cursor: CameraPageCursor, limit: Int): CameraVisiblePage {
        val page = collectItems(cursor, limit)
        val manager = protocol as SonyCameraManager
        val ordered = itemsByFolder.values.flatten()
        // Base names that occur only once among all listed files
        val unpairedNames: Set<String> = if (manager.rawPairingMode <= 0) {
            // A blank name means the listing is incomplete, so no name can be proven unpaired and
            // the set stays empty.
            if (ordered.any { it.filename.isBlank() }) {
                emptySet()
            } else {
                // Counts lowercased base names across every listed file, not just this page.
                // Example: "DSC01.JPG" and "DSC01.ARW" give "dsc01" a count of 2, so it is left
                // out, while a lone "DSC02.JPG" adds "dsc02".
                ordered.groupingBy { it.filename.substringBeforeLast('.', it.filename).lowercase(Locale.ROOT) }
                    .eachCount()
                    .filterValues { it == 1 }
                    .keys
            }
        } else {
            emptySet()
        }
        val failedKeys = LinkedHashSet<CameraPhotoKey>()
        val thumbnails = buildMap<CameraPhotoKey, ByteArray> {
            for (descriptor in page.photos) {
                // Stops fetching thumbnails once at least one is held and other transfers are
                // waiting; the rest of the page gets no thumbnail here.
                if (isNotEmpty() && manager.transferQueue.pendingRequests.get() > 0) break
                val name = descriptor.filename
                val extension = name.substringBeforeLast('.', name).lowercase(Locale.ROOT)
                // A true answer from transport means the descriptor needs no thumbnail read from
                // the camera.
                if (transport.invoke(descriptor, extension in unpairedNames) == true) continue
                val item = findItemInfo(descriptor.key) ?: continue
                try {
                    val bytes = manager.readObjectData(item, ReadMode.THUMBNAIL)
                    if (bytes != null && bytes.isNotEmpty()) put(descriptor.key, bytes)
                } catch (e: Exception) {
                    // Only PtpException and IOException are treated as per-photo failures that are
                    // recorded and reported; anything else ends the whole page.
                    if (e !is PtpException && e !is IOException) throw e
                    failedKeys.add(descriptor.key)
                    manager.reportThumbnailFailure(descriptor.key, e)
                }
            }
        }
        return CameraVisiblePage(page, thumbnails, ordered.size, unpairedNames, manager.rawPairingMode > 0, failedKeys)
    }

    suspend fun refreshFolderIndex() {
        // Builds the index once per opening, since getAvailability empties it. With no storages
        // the map stays empty, so the listing is reloaded on every call.
        if (itemsByFolder.isNotEmpty()) return
        val manager = protocol as SonyCameraManager
        val order = manager.loadStorages().distinct()
        val grouped = order.associateWith { folder ->
            val seen = hashSetOf<Long>()
            // Entries without a file name are kept so that their info can be loaded later
            manager.loadHandles(folder).filter { seen.add(it.objectHandle) }.filter { item ->
                item.filename.isBlank() || item.isConvertibleImage()
            }.sortedWith(compareByDescending { it.captureTimestamp })
        }
        itemsByFolder = grouped
    }

    suspend fun resolveItem(item: LibraryObject): LibraryObject? {
        val manager = protocol as SonyCameraManager
        val key = CameraPhotoKey(manager.generation, item.storageId, item.objectHandle, sessionId, null)
        // A cached entry is already resolved, so the camera is asked only once per key.
        itemCache[key]?.let { return it }
        // Listings may lack the file name; load the full object info then
        val resolved = if (item.filename.isBlank()) {
            manager.loadObjectInfo(item.storageId, item.objectHandle)
        } else {
            item
        }
        if (resolved != null) {
            itemCache[key] = resolved
            // The resolved entry replaces the listed one at the same position, so later merges and
            // name pairing see the full info.
            val updated = (itemsByFolder[resolved.storageId] ?: emptyList()).map {
                if (it.objectHandle == resolved.objectHandle) resolved else it
            }
            itemsByFolder = itemsByFolder + (resolved.storageId to updated)
        }
        return resolved
    }

    suspend fun findItemInfo(key: CameraPhotoKey): LibraryObject? {
        itemCache[key]?.let { return it }
        val listed = itemsByFolder[key.storageId]?.firstOrNull { it.objectHandle == key.objectHandle }
        if (listed != null) return resolveItem(listed)
        // Falls back to a direct lookup for keys whose handle is not in the current index; a
        // result found this way is cached but never added to the index.
        val loaded = (protocol as SonyCameraManager).loadObjectInfo(key.storageId, key.objectHandle) ?: return null
        itemCache[key] = loaded
        return loaded
    }

    suspend fun <T> withSession(block: suspend () -> T): T {
        val manager = protocol as SonyCameraManager
        val switchable = manager.buildCapabilities().connectMode == ConnectMode.SWITCHABLE_PTP_MTP
        ensureOpened()
        // Non-switchable cameras run the block directly. The generation is still rechecked
        // afterwards, so a reconnect during the block fails the call.
        if (!switchable) return block().also { ensureOpened() }
        if (!manager.checkEventsReady()) throw CameraTransportException(1)
        var failure: Throwable? = null
        val result = try {
            block().also { ensureOpened() }
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            // Transfer mode is left even when the block fails or the coroutine is cancelled;
            // NonCancellable lets this suspend call finish during cancellation.
            val restored = withContext(NonCancellable) { manager.leaveTransferMode() }
            // A failed restore raises its own error only when the block succeeded, so an earlier
            // failure is never hidden.
            if (!restored && failure == null) throw CameraTransportException(1)
        }
        ensureOpened()
        return result
    }

    private suspend fun <T> withOperationTimeout(block: suspend () -> T): T {
        val generation = sessionId
        val job = coroutineContext[Job]
        // Reuse an enclosing operation timeout if there is one
        if (coroutineContext[OperationTimeout.Key] != null) return block()
        // The cancel is skipped if sessionId changed since entry, so a timeout from an earlier
        // opening cannot cancel a later one.
        val timeout = operationTimeout(30_000L) { if (sessionId == generation) job?.cancel() }
        return try { withContext(timeout) { block() } } finally { timeout.close() }
    }

}
