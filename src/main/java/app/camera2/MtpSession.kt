/*
 * Serves photo pages and thumbnails from a snapshot of an MTP library's storages. getAvailability
 * must run first: it reads every storage's object list, takes a new process-wide generation and
 * clears the key cache. The page and thumbnail calls then refuse cursors or keys from any other
 * generation. Paging merges all storages into one ordered stream, and one mutex serialises the
 * four CameraSource methods.
 */
package app.camera2

import app.camera.PhotoInfo
import app.camera.cache.CameraPhotoKey
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicLong

internal class MtpSession(internal val host: CameraSession) : CameraSource {
    private val mutex = Mutex()
    /**
     * Copied from host.timestamp on each open; thumbnail keys must carry it as cameraSessionId.
     */
    private var deviceId = 0L
    /**
     * -1 means not yet opened; each open takes the next value of the shared counter, so the first
     * open yields 1.
     */
    private var sessionId = -1L
    private var storageObjects: Map<Int, List<PhotoInfo>> = emptyMap()
    /**
     * Filled while paging and by findObject; cleared on every open because each key embeds the
     * generation.
     */
    private val objectCache = LinkedHashMap<CameraPhotoKey, PhotoInfo>()

    override suspend fun getAvailability(): CameraLibrarySnapshot = mutex.withLock {
        storageObjects = host.withLibrary { library ->
            library.getStorages().associate { it.id to library.observeObjects(it.id).toList() }
        }
        deviceId = host.timestamp
        sessionId = sessionCounter.incrementAndGet()
        objectCache.clear()
        CameraLibrarySnapshot(
            capability = LibraryAccess.AVAILABLE,
            sourceGeneration = sessionId,
            storageIds = storageObjects.keys.toList(),
            estimatedPhotoCount = storageObjects.values.sumOf { it.size }
        )
    }

    override suspend fun fetchDirectoryPage(cursor: CameraPageCursor, limit: Int): CameraVisiblePage = mutex.withLock {
        requireOpened()
        // A cursor from an earlier open points into replaced lists, so it is refused with code 2.
        if (cursor.sourceGeneration != sessionId) throw CameraTransportException(2)
        collectThumbnails(cursor, limit)
    }

    override suspend fun fetchPage(limit: Int): CameraVisiblePage = mutex.withLock {
        requireOpened()
        collectThumbnails(CameraPageCursor(sessionId, storageObjects.keys.associateWith { 0 }), limit)
    }

    override suspend fun getThumbnail(key: CameraPhotoKey): ByteArray? = mutex.withLock {
        requireOpened()
        if (key.cameraSessionId != deviceId || key.sourceGeneration != sessionId) {
            throw CameraTransportException(2)
        }
        // An unknown key within the current generation yields null rather than an error.
        val photo = findObject(key) ?: return@withLock null
        host.withLibrary {
            host.loadThumbnail(photo)
        }
    }

    private fun requireOpened() {
        check(sessionId >= 0) { "Legacy MTP library must be opened first" }
    }

    internal fun findObject(key: CameraPhotoKey): PhotoInfo? {
        objectCache[key]?.let { return it }
        // Handles are compared as unsigned 32-bit values, so a stored handle of -1 matches a key
        // handle of 4294967295.
        val photo = storageObjects[key.storageId]?.firstOrNull { it.objectHandle and 0xffffffffL == key.objectHandle }
        if (photo != null) objectCache[key] = photo
        return photo
    }

    suspend fun collectThumbnails(cursor: CameraPageCursor, limit: Int): CameraVisiblePage {
        require(limit > 0) { "limit must be positive" }
        // Storages missing from the cursor start at 0; offsets for storages no longer present are
        // dropped.
        val offsets = storageObjects.keys.associateWith { cursor.offsetsByStorage[it] as Int? ?: 0 }.toMutableMap()
        val selectedObjects = mutableListOf<PhotoInfo>()
        // Merge the storages: each round takes the preferred photo among the current heads of all storages
        while (selectedObjects.size < limit) {
            // Each head comes from a different storage, and storage id is the last tie-break, so
            // the comparator never ties and the pick is deterministic.
            val next = storageObjects
                .mapNotNull { (storageId, list) ->
                    val offset = offsets.getValue(storageId)
                    list.getOrNull(offset)?.let { Triple(storageId, offset, it) }
                }
                .minWithOrNull(GenerationComparator)
                ?: break
            // Only the storage whose head was taken advances. Example: storage 1 holds two photos,
            // storage 2 holds one, limit 3, offsets at 0; three rounds end at {1:2, 2:1}, so there
            // is no next cursor and hasMore is false.
            offsets[next.first] = next.second + 1
            selectedObjects += next.third
        }
        val descriptors = selectedObjects.map { photo ->
            CameraPhotoKey(deviceId, photo.storageId, photo.objectHandle and 0xffffffffL, sessionId, null).also {
                objectCache[it] = photo
            }.let { key ->
                CameraPhotoDescriptor(key, photo.filename, photo.size, photo.captureDate, "image/jpeg", true, true)
            }
        }
        val page = CameraPhotoPage(
            photos = ArrayList(descriptors),
            nextCursor = if (storageObjects.any { (storageId, list) -> offsets.getValue(storageId) < list.size }) {
                CameraPageCursor(sessionId, offsets)
            } else null,
            hasMore = storageObjects.any { (storageId, list) -> offsets.getValue(storageId) < list.size }
        )
        val thumbnails = host.withLibrary {
            // The package qualifier calls the top-level function rather than this member, and the
            // call runs inside the library scope.
            app.camera2.collectThumbnails(page, this@MtpSession)
        }
        val allObjects = storageObjects.values.flatten()
        // Filenames that occur exactly once across all storages, not only on this page.
        val uniqueNames = allObjects.groupingBy { it.filename }.eachCount().filterValues { it == 1 }.keys
        return CameraVisiblePage(
            page = page,
            thumbnails = thumbnails,
            totalObjectCount = storageObjects.values.sumOf { it.size },
            uniqueLegacyNames = uniqueNames
        )
    }

    /**
     * Newest captureDate first, then smaller file, lower offset, lower
     * storage id.
     */
    private object GenerationComparator : Comparator<Triple<Int, Int, PhotoInfo>> {
        override fun compare(left: Triple<Int, Int, PhotoInfo>, right: Triple<Int, Int, PhotoInfo>): Int {
            compareByDescending<Triple<Int, Int, PhotoInfo>> { it.third.captureDate }
                .thenBy { it.third.size }
                .thenBy { it.second }
                .thenBy { it.first }
                .compare(left, right)
                .takeIf { it != 0 }
                ?.let { return it }
            return 0
        }
    }

    companion object {
        /**
         * Shared by all instances, so generations stay unique across sessions in this process.
         */
        val sessionCounter = AtomicLong(0)
    }
}
