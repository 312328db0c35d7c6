package app.camera3

import android.content.Context
import app.camera.CameraInfo
import app.camera.CameraReadSession
import app.camera.PhotoInfo
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera.cache.identityOf
import app.camera.session.CameraManager
import app.camera.session.ObjectInfo
import app.camera.session.StorageDetectionTask
import app.transfer3.PhotoCacheManager
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Loads the camera's library for the transfer screen: finds the storages (the screen then offers
 * the storage and load-mode choice), merges loaded photos into the grid and fills in thumbnails.
 */
class StorageLoadingUseCase(
    val context: Context,
    val cameraService: UsbCameraSession,
    val photoCache: PhotoCacheManager,
) {
    /**
     * The scan after connecting. [loadMode] and [quickLoadCount] are the user's load choice; the
     * storages found go back in the result for the storage dialog. A session that is no longer
     * current gives an empty result.
     */
    /** The original of [item] read off the camera of the open session (a Sony one included); null without it. */
    suspend fun sonyOperationForPhoto(item: GridPhotoItem): Any? = cameraService.downloadObject(item.objectHandle)

    suspend fun loadUnifiedLibrary(
        cameraInfo: CameraInfo?,
        scope: CoroutineScope,
        onProgress: (String) -> Unit,
        loadMode: LoadMode,
        quickLoadCount: Int,
        session: CameraReadSession,
    ): StorageLoadResult {
        FileLogger.i(TAG, "读取相机相册: mode=$loadMode, quickCount=$quickLoadCount")
        onProgress("正在读取存储设备…")
        return try {
            val result = StorageDetectionTask(2, this, session, cameraInfo).execute() as StorageLoadResult
            val outcome = if (result.storageList.isEmpty()) LoadStatus.EMPTY else LoadStatus.SUCCESS
            result.copy(
                shouldShowStorageDialog = result.storageList.isNotEmpty(),
                loadMode = if (loadMode == LoadMode.QUICK) "quick" else "full",
                galleryLoadSucceeded = true,
                galleryScanOutcome = outcome,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "读取存储设备失败", e)
            StorageLoadResult(galleryScanOutcome = LoadStatus.FAILED)
        }
    }

    /**
     * Incoming photos replace grid items with the same identity; the rest are added. The grid
     * shows the newest capture first.
     */
    fun mergePhotoLists(current: List<GridPhotoItem>, incoming: List<GridPhotoItem>): List<GridPhotoItem> {
        val byIdentity = LinkedHashMap<String, GridPhotoItem>()
        for (item in current) byIdentity[identityOf(item)] = item
        for (item in incoming) byIdentity[identityOf(item)] = item
        return byIdentity.values.sortedByDescending { it.captureDate }
    }

    /**
     * Restores the grid from the phone cache (filesDir/photo_cache) while the camera is not read
     * yet: every cached jpg becomes a grid item under its cache key. [batchHandler] gets them 30 at
     * a time, [progress] the count done and the total.
     */
    suspend fun loadCachedPhotos(
        progress: (Int, Int) -> Unit,
        batchHandler: (List<GridPhotoItem>) -> Unit,
    ): List<GridPhotoItem> = withContext(Dispatchers.IO) {
        val keys = photoCache.directory.listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(".jpg") }
            .map { it.name.removeSuffix(".jpg") }
        FileLogger.i(TAG, "恢复缓存照片: ${keys.size} 张")
        val restored = ArrayList<GridPhotoItem>(keys.size)
        val batch = ArrayList<GridPhotoItem>()
        keys.forEachIndexed { index, key ->
            ensureActive()
            val item = loadCachedPhoto(key)
            if (item != null) {
                restored.add(item)
                batch.add(item)
            }
            if (batch.size >= 30 || (index == keys.lastIndex && batch.isNotEmpty())) {
                batchHandler(batch.toList())
                batch.clear()
            }
            progress(index + 1, keys.size)
        }
        restored
    }

    /** [loadCachedPhotos] without progress reports. */
    suspend fun loadSonyCachedPhotos(batchHandler: (List<GridPhotoItem>) -> Unit): List<GridPhotoItem> =
        loadCachedPhotos({ _, _ -> }, batchHandler)

    /** The grid item for a cached photo, from its stored metadata; null when the key isn't cached. */
    fun loadCachedPhoto(key: String): GridPhotoItem? {
        val metadata = photoCache.getMetadata(key, create = true) ?: return null
        return GridPhotoItem(
            objectHandle = metadata.objectHandle,
            filename = metadata.filename,
            rating = metadata.rating,
            doNotPrint = metadata.doNotPrint,
            captureDate = metadata.captureDate,
            downloadTime = metadata.downloadTime,
            storageId = metadata.storageId,
            cameraSessionId = metadata.cameraSessionId,
            sourceGeneration = metadata.sourceGeneration,
            sizeBytes = metadata.size,
            identity = metadata.identity,
            restoredCacheKey = key,
        )
    }

    /** The grid item of the card's [photo] from its object info read again (GetObjectInfo); null without a live session, or for a folder. */
    suspend fun resolveObjectInfo(photo: PhotoInfo): GridPhotoItem? {
        val manager = cameraService.activeSession?.takeIf { !it.isTransportDead() } ?: return null
        val info = manager.fetchObjectInfoAsync(photo.objectHandle) ?: return null
        return gridItem(CameraReadSession(manager.generation, manager), photo.objectHandle, info)?.copy(rating = photo.rating)
    }

    /** Panasonic: [cached] moved onto the card's [photo] (index [index] in the scan) when the object, read again, is still that file (name, size); else null. */
    suspend fun refreshCachedPhoto(cached: GridPhotoItem, photo: PhotoInfo, index: Int): GridPhotoItem? {
        val fresh = resolveObjectInfo(photo) ?: return null
        if (!fresh.filename.equals(cached.filename, ignoreCase = true) || fresh.sizeBytes != cached.sizeBytes) return null
        FileLogger.d(TAG, "缓存照片已刷新: #$index ${cached.filename}")
        return cached.copy(objectHandle = fresh.objectHandle, storageId = fresh.storageId, cameraSessionId = fresh.cameraSessionId, sourceGeneration = fresh.sourceGeneration)
    }

    /** [cached] moved onto the card's [photo] (index [index] in the scan) when both are one file (name, size, capture second), under [generation]; else null. */
    fun matchCachedPhoto(cached: GridPhotoItem, photo: PhotoInfo, index: Int, generation: Long): GridPhotoItem? {
        val same = cached.filename.equals(photo.filename, ignoreCase = true) && cached.sizeBytes == photo.size &&
            cached.captureDate / 1000 == photo.captureDate / 1000
        if (!same) return null
        FileLogger.d(TAG, "缓存照片已匹配: #$index ${cached.filename}")
        return cached.copy(objectHandle = photo.objectHandle, storageId = photo.storageId, rating = photo.rating, sourceGeneration = generation)
    }

    /** An item without image bytes gets the camera's thumbnail (GetThumb) while the session is live. */
    suspend fun generateThumbnail(item: GridPhotoItem): GridPhotoItem {
        if (item.photoData != null) return item
        val manager = cameraService.activeSession?.takeIf { !it.isTransportDead() } ?: return item
        val thumbnail = try {
            manager.fetchThumbnail(item.objectHandle)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "读取缩略图失败: handle=${item.objectHandle}: ${e.message}")
            null
        }
        return if (thumbnail == null) item else item.copy(photoData = thumbnail)
    }

    /**
     * The camera's thumbnail (GetThumb) of the cached handle [handle] in the current read session; null without a
     * live session or when the camera gives none.
     */
    suspend fun loadCachedThumbnail(handle: Long): ByteArray? {
        val session = currentCoroutineContext()[CameraReadSession]
            ?: cameraService.activeSession?.let { CameraReadSession(it.generation, it) }
            ?: return null
        if (session.manager.isTransportDead()) return null
        return try {
            session.manager.fetchThumbnail(handle)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "读取缩略图失败: handle=$handle: ${e.message}")
            null
        }
    }

    /**
     * [item] as the grid shows it on load [generation] (ItemMapCoroutine): null when it was read on another load;
     * the photo [cacheInfo] was read for takes that info's name, time, size, rating and thumbnail; an item still
     * without image bytes gets the camera's thumbnail when it is at most [targetSize] bytes.
     */
    suspend fun mapItem(item: GridPhotoItem, cacheInfo: PhotoInfo, targetSize: Int, generation: Long): GridPhotoItem? {
        if (item.sourceGeneration != generation) return null
        val fresh = if (item.objectHandle == cacheInfo.objectHandle && item.storageId == cacheInfo.storageId) {
            item.copy(
                filename = cacheInfo.filename, captureDate = cacheInfo.captureDate, sizeBytes = cacheInfo.size,
                rating = cacheInfo.rating, photoData = cacheInfo.thumbnailData ?: item.photoData,
            )
        } else {
            item
        }
        if (fresh.photoData != null) return fresh
        return fresh.copy(photoData = loadCachedThumbnail(fresh.objectHandle)?.takeIf { it.size <= targetSize })
    }

    /** Handles of the last page read, in grid order; "load more" continues through them. */
    private var pageHandles: List<Long> = emptyList()
    private var pageSize = 30

    /** A session whose transport is dead gives TRANSPORT_LOST without a read; else [load] runs. */
    suspend fun checkTransportState(camera: CameraReadSession, load: PhotoPageLoad): CacheInfo =
        if (camera.manager.isTransportDead()) failureInfo(camera) else load()

    /** Page [page] (page 1 is the first read) of the handles the first read kept. */
    suspend fun loadMorePhotos(page: Int, session: CameraReadSession): CacheInfo {
        if (session.manager.isTransportDead()) return failureInfo(session)
        return try {
            val handles = pageHandles.drop((page - 1) * pageSize).take(pageSize)
            val photos = readGridItems(session, handles)
            CacheInfo(
                status = LoadErrorType.SUCCESS,
                photos = photos,
                items = photos,
                hasMorePhotos = page * pageSize < pageHandles.size,
                totalPhotoCount = pageHandles.size,
                photoHandles = handles,
                pageCursor = page,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "加载第 $page 页失败", e)
            failureInfo(session)
        }
    }

    /** Handles that failed and the handle being read in the current cached-handle load (CachedHandleLoadStart resets them). */
    var handleFailures = 0
    var currentHandle = -1L

    /**
     * Page [page] (page 1 is the first) of storage [storageId]'s cached handles in [cache], [pageSize] a page, as grid
     * items (folders left out). A handle whose object info can't be read counts in [extras]' "failedHandles". A dead
     * transport, or no session, gives the failure status and no photos.
     */
    suspend fun loadGridPages(
        scope: CoroutineScope,
        storageId: Int,
        page: Int,
        pageSize: Int,
        cache: Map<Int, List<Int>>,
        extras: MutableMap<String, Any?>,
    ): StorageLoadResult {
        val handles = cache[storageId].orEmpty()
        val cursor = StorageLoadResult(storageId = storageId, page = page, pageSize = pageSize, cache = cache)
        val session = currentCoroutineContext()[CameraReadSession]
            ?: cameraService.activeSession?.let { CameraReadSession(it.generation, it) }
            ?: return cursor.copy(status = LoadErrorType.TRANSPORT_LOST)
        if (session.manager.isTransportDead()) return cursor.copy(status = failureInfo(session).status)
        val photos = ArrayList<GridPhotoItem>()
        try {
            for (handle in handles.drop((page - 1) * pageSize).take(pageSize)) {
                scope.ensureActive()
                currentHandle = handle.toLong() and 0xFFFFFFFFL
                val info = session.manager.fetchObjectInfoAsync(currentHandle)
                if (info == null) {
                    handleFailures++
                    extras["failedHandles"] = ((extras["failedHandles"] as? Int) ?: 0) + 1
                    continue
                }
                gridItem(session, currentHandle, info)?.let { photos += it }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "加载第 $page 页失败", e)
            return cursor.copy(status = failureInfo(session).status)
        }
        return cursor.copy(photos = photos, hasMorePhotos = page * pageSize < handles.size, totalPhotoCount = handles.size)
    }

    internal fun startPaging(handles: List<Long>, size: Int) {
        pageHandles = handles
        pageSize = size.coerceAtLeast(1)
    }

    internal fun failureInfo(session: CameraReadSession): CacheInfo =
        if (session.manager.isTransportDead() || cameraService.isFinishing) {
            CacheInfo(LoadErrorType.TRANSPORT_LOST, "相机连接中断，正在尝试恢复")
        } else {
            CacheInfo(LoadErrorType.PROTOCOL_FAILURE, "读取相机照片失败，请重试")
        }

    /** The object handles of the camera's storages (GetStorageIDs, GetObjectHandles) the user chose, by storage. */
    internal suspend fun readPhotoHandles(session: CameraReadSession, storageIds: Set<Int>): LinkedHashMap<Int, List<Long>> {
        val manager = session.manager
        val storages = manager.transport.transaction(0x1004, expectData = true, timeoutMs = 5000)
        val storageData = storages.data?.takeIf { storages.isOk } ?: error("读取存储设备失败")
        val handles = LinkedHashMap<Int, List<Long>>()
        for (storageId in CameraManager.parseUint32Array(storageData).filter { it in storageIds }) {
            val result = manager.transport.transaction(0x1007, intArrayOf(storageId, 0, 0), expectData = true, timeoutMs = 10000)
            val data = result.data?.takeIf { result.isOk } ?: continue
            handles[storageId] = manager.parseObjectHandles(data)
        }
        return handles
    }

    /** Grid items for [handles] from their object info; folders and unreadable objects are left out. */
    internal suspend fun readGridItems(session: CameraReadSession, handles: List<Long>): List<GridPhotoItem> {
        val manager = session.manager
        val items = ArrayList<GridPhotoItem>(handles.size)
        for (handle in handles) {
            val info = manager.fetchObjectInfoAsync(handle) ?: continue
            gridItem(session, handle, info)?.let { items += it }
        }
        return items
    }

    private fun gridItem(session: CameraReadSession, handle: Long, info: ObjectInfo): GridPhotoItem? =
        if (info.formatCode == 0x3001) null else GridPhotoItem(
            objectHandle = handle,
            filename = info.name,
            captureDate = info.captureTime,
            storageId = info.storageId,
            cameraSessionId = session.manager.generation,
            sourceGeneration = session.generation,
            sizeBytes = info.size,
        )

    companion object {
        private const val TAG = "StorageLoadingUseCase"

        /** [mapItem] for callers that hold the use case as a value (ItemMapCoroutine). */
        @JvmStatic
        suspend fun mapItem(
            owner: StorageLoadingUseCase,
            item: GridPhotoItem,
            cacheInfo: PhotoInfo,
            targetSize: Int,
            generation: Long,
        ): GridPhotoItem? = owner.mapItem(item, cacheInfo, targetSize, generation)

        /** [loadCachedThumbnail] for callers that hold the use case as a value (OffsetLoadContinuation). */
        @JvmStatic
        suspend fun loadCachedThumbnail(owner: StorageLoadingUseCase, handle: Long): ByteArray? =
            owner.loadCachedThumbnail(handle)

        /** [loadGridPages] for callers that hold the use case as a value (PageLoadContinuation2). */
        @JvmStatic
        suspend fun loadGridPages(
            owner: StorageLoadingUseCase,
            scope: CoroutineScope,
            storageId: Int,
            page: Int,
            pageSize: Int,
            cache: Map<Int, List<Int>>,
            extras: MutableMap<String, Any?>,
        ): StorageLoadResult = owner.loadGridPages(scope, storageId, page, pageSize, cache, extras)
    }
}
