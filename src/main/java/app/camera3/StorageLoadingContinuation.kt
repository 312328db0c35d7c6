/*
 * Enumerates object handles on each requested camera storage and stores each object's info with
 * the connection's cache id, time and model. It then walks the handles storage by storage and
 * turns each one into a Photo by one of several paths: reuse a grid photo matched by extension and
 * capture time, load from the local cache index, or read from the camera. The transport's isDead
 * check runs before each storage and each handle, so a broken link stops work early. Quick mode
 * loads only a priority set plus a per-storage selection and records the rest as deferred. The
 * result bundles loaded photos, counts, pending cache keys and both handle maps, and the run
 * throws if the connection was lost.
 */
package app.camera3

import cache.CachedObjectValue
import camera.NamedCameraDevice
import com.example.paimalink.util.FileLogger
import common.objectCacheKey
import data.ProgressReporter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.camera.CameraBrand
import mtp.ConnectionManager
import mtp.ObjectInfo
import photo.CachedPhotoEntry
import photo.CaptureTimeMatcher
import photo.Photo
import photo.photoCacheKey
import photo.shouldReloadFromCamera
import kotlin.jvm.internal.Ref

/**
 * Tag shared by every log line in this file.
 */
private const val TAG = "StorageLoadingUseCase"

/**
 * 按存储设备枚举相机中的对象句柄，复用对象信息，并逐个从缓存或相机加载照片。
 */
class SdCardPhotoProcessor(
    private val quickLoadCount: Int,
    private val connectionManager: ConnectionManager,
    private val scope: f6.x,
    private val mode: String,
    private val handlesByStorage: LinkedHashMap<Int, List<Long>>,
    private val objectInfoByHandle: LinkedHashMap<Long, ObjectInfo>,
    private val deferredHandlesByStorage: LinkedHashMap<Int, List<Long>>,
    private val existingPhotos: List<Photo>,
    private val cachedPhotos: List<Photo>,
    private val cacheIndex: Map<String, *>,
    private val storageIds: Set<Int>,
    private val totalCount: Ref.IntRef,
    private val useCase: StorageLoadingUseCase,
    private val progress: ProgressReporter
) : suspend () -> StorageLoadResult {

    /**
     * The maps and totalCount passed in are mutated in place. handlesByStorage, objectInfoByHandle
     * and the count are reset here and filled in phase one, and the same map instances are
     * returned in the result.
     */
    override suspend fun invoke(): StorageLoadResult {
        val device = connectionManager.device
        val connectionTime = connectionManager.connectionTime
        // Only Canon devices supply a cache id; any other brand yields 0. A cacheId of 0 disables
        // the quick-cache query, the capture-time refresh check, and the cache-reload and
        // grid-resolve branches below.
        val canonDevice = if (device.brand == CameraBrand.CANON) device else null
        val cacheId = canonDevice?.cacheId() ?: 0L
        handlesByStorage.clear()
        objectInfoByHandle.clear()
        totalCount.element = 0

        // 第一阶段：枚举每个存储设备的对象句柄
        for (storageId in storageIds) {
            // Breaking here keeps the storages already listed, but the check after loading still
            // throws if the transport is dead.
            if (useCase.transport.isDead()) {
                FileLogger.w(TAG, "传输层已坏死，中止存储枚举")
                break
            }
            // When full object infos come back, they are stored with this connection's cacheId,
            // connectionTime and model, so phase two can skip per-handle getObjectInfo calls. A
            // null result falls back to bare handles and leaves objectInfoByHandle without entries
            // for that storage.
            val entries = useCase.transport.getObjectInfos(storageId)
            val handles: List<Long>
            if (entries != null) {
                for (entry in entries) {
                    val info = entry.info
                    val handle = entry.handle
                    // A blank model name is stored as null.
                    val modelName = (device as? NamedCameraDevice)?.modelName?.takeUnless { it.isBlank() }
                    val updated = info.copy(cacheId = cacheId, connectionTime = connectionTime, cameraModel = modelName)
                    objectInfoByHandle[handle] = updated
                    // The object cache is keyed by the handle truncated to Int and holds the
                    // capture time as text.
                    device.objectCache.entries[handle.toInt()] = CachedObjectValue(updated.captureTime.toString())
                }
                handles = entries.map { it.handle }
            } else {
                handles = useCase.transport.getObjectHandles(storageId)
            }
            // Storages with no handles are left out of handlesByStorage, so phase two never visits
            // them.
            if (handles.isNotEmpty()) {
                handlesByStorage[storageId] = handles
                totalCount.element += handles.size
                FileLogger.i(TAG, "存储设备 0x${String.format("%08X", storageId)}: ${handles.size} 个对象")
            }
        }

        FileLogger.i(TAG, "从 ${handlesByStorage.size} 个存储设备共找到 ${totalCount.element} 张照片")
        FileLogger.i(TAG, "对象信息复用已启用: descriptors=${objectInfoByHandle.size}, totalHandles=${totalCount.element}")

        // existingKeys is not checked per handle; it only feeds the skip log, skippedCount and the
        // pending-cache filter.
        val existingKeys = existingPhotos.map { photoCacheKey(it) }.toSet()
        // 可用于匹配的九宫格照片：排除 lumix- 型号，且须属于本次连接
        val reusablePhotos = existingPhotos.filter { photo ->
            val model = photo.metadata?.cameraModel
            (model == null || !model.startsWith("lumix-")) &&
                (photo.sessionTime == 0L || photo.isFromSession(connectionTime))
        }
        // Grid photos are bucketed by lowercase extension, e.g. "IMG_1.JPG" and "b.jpg" both land
        // under "jpg", so a handle is only compared with candidates of its own extension.
        val photosByExtension = reusablePhotos.groupBy { it.fileName.substringAfterLast('.').lowercase() }
        if (existingKeys.isNotEmpty()) {
            FileLogger.d(TAG, "九宫格中已存在 ${existingKeys.size} 张照片，将跳过这些缓存照片的处理")
        }

        val loadedPhotos = ArrayList<Photo>()
        val processedCacheKeys = LinkedHashSet<String>()
        // Quick-cache entries are fetched only for a Canon connection in quick mode.
        val quickCacheEntries: List<CachedPhotoEntry> = if (cacheId != 0L && mode == "quick") {
            withContext(Dispatchers.IO) { useCase.queryQuickCacheEntries(cachedPhotos) }
        } else {
            emptyList()
        }

        // 第二阶段：逐个存储设备加载照片
        var index = 0
        for ((storageId, handles) in handlesByStorage) {
            if (useCase.transport.isDead()) {
                FileLogger.w(TAG, "传输层已坏死，中止剩余存储设备的照片处理")
                break
            }
            // Priority handles are quick-cache entries whose storageId is 0 (any storage) or this
            // storage; without such entries, Nikon uses the cached photos on this storage instead.
            // Only handles still present on the card count.
            val priorityHandles: Collection<Long> = if (quickCacheEntries.isNotEmpty()) {
                quickCacheEntries
                    .filter { (it.storageId == 0 || it.storageId == storageId) && handles.contains(it.handle) }
                    .map { it.handle }
            } else if (useCase.transport.cameraBrand() == CameraBrand.NIKON) {
                cachedPhotos
                    .filter { it.storageId == storageId && handles.contains(it.handle) }
                    .map { it.handle }
            } else {
                emptyList()
            }
            // distinct keeps the first occurrence, so priority order wins, e.g. priority [7] plus
            // selection [9, 7, 8] gives [7, 9, 8].
            val handlesToLoad = (priorityHandles + useCase.selectHandles(handles, mode, quickLoadCount)).distinct()
            if (mode == "quick") {
                // 记录快速模式下本次未加载的句柄
                val selected = handlesToLoad.toHashSet()
                // In quick mode every handle not selected becomes deferred for this storage; in
                // full mode the map gains no entry here.
                deferredHandlesByStorage[storageId] = handles.filter { !selected.contains(it) }
            }
            val modeLabel = if (mode == "quick") "快速加载(每卡最新${quickLoadCount}张)" else "全量加载"
            FileLogger.i(
                TAG,
                "开始$modeLabel 存储设备 0x${String.format("%08X", storageId)}: ${handlesToLoad.size} 张照片..."
            )

            for (handle in handlesToLoad) {
                if (useCase.transport.isDead()) {
                    FileLogger.w(TAG, "传输层已坏死，中止逐对象加载 (已处理 $index/${totalCount.element})")
                    break
                }
                // index counts handles attempted across all storages and drives the progress text.
                // In quick mode fewer than totalCount handles are attempted, so index may never
                // reach totalCount.
                index++
                try {
                    val cachedInfo = objectInfoByHandle[handle]
                    var needsRefresh = false
                    // For a Canon connection, a reused info with a non-positive capture time is
                    // refetched only if needsObjectInfoRefresh says so. Otherwise the phase-one
                    // info is used and the camera is not queried.
                    if (cacheId != 0L && cachedInfo != null && cachedInfo.captureTime <= 0L) {
                        needsRefresh = withContext(Dispatchers.IO) {
                            useCase.needsObjectInfoRefresh(photosByExtension, cachedInfo, handle, cacheId)
                        }
                    }
                    val info = if (cachedInfo != null && !needsRefresh) {
                        cachedInfo
                    } else {
                        useCase.transport.getObjectInfo(handle)
                    }
                    // Missing and unsupported objects still report progress so the counter shown
                    // to the user advances.
                    if (info == null) {
                        FileLogger.w(TAG, "无法获取对象信息: 句柄=$handle")
                        progress.report("加载中 $index/${totalCount.element}")
                        continue
                    }
                    device.objectCache.entries[handle.toInt()] = CachedObjectValue(info.captureTime.toString())
                    if (!useCase.isSupportedObject(info, handle)) {
                        progress.report("加载中 $index/${totalCount.element}")
                        continue
                    }

                    val extension = info.fileName.substringAfterLast('.').lowercase()
                    val cacheKey = objectCacheKey(info)
                    val candidates = photosByExtension[extension] ?: emptyList()
                    // matched means some grid photo with the same extension has a capture time
                    // that CaptureTimeMatcher accepts for this object.
                    val matched = candidates.isNotEmpty() &&
                        candidates.any { CaptureTimeMatcher.matches(it.captureTime, info.captureTime) }

                    // For a Canon connection, a grid match or cache-index hit can be overridden by
                    // shouldReloadFromCamera. That sends the object to loadPhotoFromCamera and
                    // skips every later path, even when the load returns null.
                    if (cacheId != 0L && (matched || cacheIndex.containsKey(cacheKey))) {
                        val repository = useCase.cacheRepository
                        val reload = shouldReloadFromCamera(
                            useCase.transport, info, cacheId, repository, repository.findEntry(cacheKey)
                        )
                        if (reload) {
                            val photo = useCase.loadPhotoFromCamera(handle, info, storageId)
                            if (photo != null) {
                                loadedPhotos.add(photo)
                            }
                            continue
                        }
                    }

                    val metadata = info.metadata
                    // For grid-matched objects without metadata, Panasonic tries every candidate
                    // and keeps the single match. When zero or several candidates match, it builds
                    // the photo from info instead.
                    if (metadata == null && matched) {
                        if (device.brand == CameraBrand.PANASONIC) {
                            val matches = ArrayList<Photo>()
                            for (candidate in candidates) {
                                val photo = useCase.matchGridPhoto(candidate, info, storageId)
                                if (photo != null) {
                                    matches.add(photo)
                                }
                            }
                            val photo = matches.singleOrNull() ?: useCase.createPhotoFromInfo(info)
                            if (photo != null) {
                                loadedPhotos.add(photo)
                            }
                        }
                        // On a Canon connection, resolveGridPhoto runs when the info was fetched
                        // fresh or has a positive capture time. A non-null result finishes this
                        // handle; otherwise the object is logged as already shown.
                        if (cacheId != 0L && (cachedInfo == null || info.captureTime > 0L)) {
                            val photo = withContext(Dispatchers.IO) {
                                useCase.resolveGridPhoto(candidates, info, storageId, cacheId)
                            }
                            if (photo != null) {
                                loadedPhotos.add(photo)
                                continue
                            }
                        }
                        // 照片已在九宫格中显示，跳过
                        FileLogger.d(
                            TAG,
                            "照片已在九宫格中，跳过处理: ${info.fileName} (Handle=0x${String.format("%08X", handle)})"
                        )
                        progress.report("跳过已显示照片 $index/${totalCount.element}")
                        // Progress is logged every tenth handle and at the last one, e.g. at index
                        // 10, 20 and 37 when totalCount is 37.
                        if (index % 10 == 0 || index == totalCount.element) {
                            FileLogger.i(
                                TAG,
                                "加载进度: $index/${totalCount.element} 张 (跳过 ${existingKeys.size} 张已显示)"
                            )
                        }
                        continue
                    }

                    // A cache-index hit without metadata loads from the cache. Only successful
                    // loads enter processedCacheKeys, so keys that failed to load stay pending.
                    if (metadata == null && cacheIndex.containsKey(cacheKey)) {
                        val photo = withContext(Dispatchers.IO) {
                            useCase.loadCachedPhoto(cacheKey, device, handle, info, storageId, scope, cacheId, loadedPhotos)
                        }
                        if (photo != null) {
                            loadedPhotos.add(photo)
                            processedCacheKeys.add(cacheKey)
                            FileLogger.d(TAG, "缓存命中: $cacheKey (已处理 ${processedCacheKeys.size}/${cacheIndex.size})")
                        }
                        progress.report("缓存加载 $index/${totalCount.element}")
                        if (index % 10 == 0 || index == totalCount.element) {
                            FileLogger.i(
                                TAG,
                                "加载进度: $index/${totalCount.element} 张 (包含 ${processedCacheKeys.size} 张缓存)"
                            )
                        }
                        continue
                    }

                    // Any object not handled by an earlier branch is read from the camera.
                    val photo = withContext(Dispatchers.IO) {
                        useCase.readPhotoFromCamera(info, handle, false, storageId)
                    }
                    if (photo != null) {
                        loadedPhotos.add(photo)
                    }
                    progress.report("相机读取 $index/${totalCount.element}")
                    if (index % 10 == 0 || index == totalCount.element) {
                        FileLogger.i(
                            TAG,
                            "加载进度: $index/${totalCount.element} 张 (包含 ${processedCacheKeys.size} 张缓存)"
                        )
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops. Any other failure is logged
                    // and the loop moves on to the next handle.
                    throw e
                } catch (e: Exception) {
                    FileLogger.e(TAG, "加载照片 $handle 失败", e)
                    progress.report("加载中 $index/${totalCount.element}")
                }
            }
        }

        var hasMore = false
        val total = totalCount.element
        var deferredCount = 0
        for (deferred in deferredHandlesByStorage.values) {
            deferredCount += deferred.size
        }
        // loadedCount is the total minus the deferred handles, so hasMore is true exactly when
        // some handle was deferred. For example, 120 total with 100 deferred gives loadedCount 20
        // and hasMore true.
        val loadedCount = total - deferredCount
        if (loadedCount < totalCount.element) {
            hasMore = true
        }
        val remainingCacheKeys: Set<String> = if (cacheIndex.isNotEmpty()) {
            // Cache keys not loaded in this run, minus keys already shown in the grid, are
            // reported as pending for a later merge.
            cacheIndex.keys - processedCacheKeys
        } else {
            emptySet()
        }
        var pendingCacheKeys: List<String> = emptyList()
        if (remainingCacheKeys.isNotEmpty()) {
            pendingCacheKeys = remainingCacheKeys.filter { !existingKeys.contains(it) }
        }
        val hasPendingCache = pendingCacheKeys.isNotEmpty()
        // skippedCount is capped at the handle total, so the log never reports more skips than
        // handles.
        val skippedCount = existingKeys.size.coerceAtMost(totalCount.element)
        if (loadedPhotos.isEmpty() && skippedCount > 0) {
            FileLogger.i(
                TAG,
                "✅ SD卡扫描完成: 共${totalCount.element}张照片, 其中${skippedCount}张已在九宫格中无需重新加载"
            )
        } else {
            FileLogger.i(
                TAG,
                "✅ SD卡照片加载完成: 共${loadedPhotos.size}张 (从相机加载: ${loadedPhotos.size - processedCacheKeys.size}张, 从缓存加载: ${processedCacheKeys.size}张)"
            )
        }
        if (hasPendingCache) {
            FileLogger.i(TAG, "→ 还有 ${pendingCacheKeys.size} 张缓存照片需要合并")
        }
        // Even after partial work, a dead transport or a device no longer reported as connected
        // turns the whole run into an exception instead of a result.
        if (useCase.transport.isDead() || !connectionManager.isConnected(useCase.transport.currentDevice())) {
            throw IllegalStateException("照片枚举期间相机连接已中断")
        }
        // batchCount is always 1, and remainingHandlesByStorage is the deferred map, which gains
        // entries only in quick mode.
        return StorageLoadResult(
            photos = loadedPhotos,
            status = StorageLoadStatus.SUCCESS,
            isEmpty = totalCount.element == 0,
            hasPendingCache = hasPendingCache,
            pendingCacheCount = pendingCacheKeys.size,
            hasMore = hasMore,
            totalCount = totalCount.element,
            batchCount = 1,
            loadedCount = loadedCount,
            handlesByStorage = handlesByStorage,
            remainingHandlesByStorage = deferredHandlesByStorage
        )
    }
}
