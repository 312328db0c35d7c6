package app.camera3

import kotlinx.coroutines.launch
import app.camera.session.LumixCameraSession
import androidx.compose.runtime.State
import android.content.Context
import app.camera.CameraBrand
import app.camera.CameraInfo
import app.camera.PhotoInfo
import camera.DownloadFailure
import camera.DownloadResult
import camera.DownloadSuccess
import camera.PhotoLoadError
import camera.SessionClosed
import camera.TransferError
import app.camera.StorageInfo
import app.camera.UsbCameraSession
import app.camera.cache.CanonOriginalSource
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoIdentity
import app.camera.cache.PhotoMetadata
import java.io.File
import app.camera.event.CaptureEvent
import app.channel.EventType
import app.channel.LoggingExceptionHandler
import app.transfer3.PhotoCacheManager
import com.example.paimalink.util.FileLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext

private const val TAG = "CameraEventUseCase"

/** One camera event queued for the serial processor, with the camera and storage it came from. */
data class CameraEventEnvelope(
    val event: CaptureEvent,
    val cameraInfo: CameraInfo?,
    val storage: StorageInfo? = null,
)

/** A camera that (re)connected; the processor resets its per-session state for it. */
data class CameraConnectedEvent(val camera: CameraInfo?)

/** Object handles already turned into grid items in this session. */
class HandleTracker {
    val handles: MutableSet<Long> = ConcurrentHashMap.newKeySet()
}

/**
 * The camera's new-shot / delete / rating events turned into grid updates, downloads and
 * auto-transfer. handleEvent answers the collector at once; events queued on eventChannel are
 * handled one at a time by processEvents.
 */
class CameraEventUseCase(
    private val context: Context,
    val camera: UsbCameraSession,
    private val sonyPhotoFetchService: SonyPhotoFetchService,
    val metadataStore: PhotoCacheManager?,
    private val uploadQueue: UploadQueueManager?,
) {
    var importJob: Job? = null
    var eventJob: Job? = null
    var callback: CoroutineScope =
        CoroutineScope(Dispatchers.IO + SupervisorJob() + LoggingExceptionHandler(CoroutineExceptionHandler.Key, 1))
    val pendingEvents = mutableListOf<CameraEventEnvelope>()
    /** New shots whose object info could not be read yet; retried on the next event. */
    val pendingObjects = mutableListOf<CameraEventEnvelope>()
    val processedEvents: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    val handleTracker = HandleTracker()
    val eventChannel = Channel<CameraEventEnvelope>(Channel.UNLIMITED)
    private val updates = MutableSharedFlow<EventResult>(extraBufferCapacity = 64)
    val updateFlow: SharedFlow<EventResult> get() = updates

    val cameraManager: UsbCameraSession get() = camera
    val session: UsbCameraSession get() = camera

    companion object {
        /**
         * Whether [source]'s camera object is still the photo cached from it: [owner]'s open session is the
         * source's camera session on connection [generation], and the object at its handle has the cached name
         * and size.
         */
        @JvmStatic
        suspend fun isStillValid(owner: CameraEventUseCase, source: CanonOriginalSource, generation: Long): Boolean {
            val manager = owner.camera.activeSession ?: return false
            if (manager.generation != source.address.cameraSessionId || owner.camera.connectionGeneration != generation) return false
            val info = manager.fetchObjectInfoAsync(source.address.objectHandle) ?: return false
            return info.name.equals(source.cachedOwner.filename, ignoreCase = true) && info.size == source.cachedOwner.size
        }
    }

    fun shouldProcessEvents(): Boolean = camera.activeSession != null && !camera.isFinishing

    fun publishUpdate(update: EventResult) {
        updates.tryEmit(update)
    }

    /** Takes queued events one at a time until the scope is cancelled. */
    suspend fun processEvents() {
        for (envelope in eventChannel) {
            try {
                dispatch(envelope)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FileLogger.e(TAG, "事件处理失败: ${envelope.event.type}", e)
            }
        }
    }

    private suspend fun dispatch(envelope: CameraEventEnvelope) {
        if (!shouldProcessEvents()) return
        val handle = envelope.event.handle
        when (envelope.event.type) {
            EventType.OBJECT_ADDED -> when {
                handle == null || handle <= 0L -> handleMissingHandle(envelope)
                envelope.cameraInfo?.brand == CameraBrand.SONY -> Unit
                envelope.cameraInfo?.brand == CameraBrand.NIKON && envelope.event.code == 0xC101 ->
                    handleNikonObjectAdded(handle, envelope)
                else -> handlePhotoAdded(handle, envelope)
            }
            EventType.OBJECT_REMOVED -> if (handle != null && handle > 0L) {
                synchronized(pendingObjects) { pendingObjects.removeAll { it.event.handle == handle } }
                handleTracker.handles.remove(handle)
                publishUpdate(EventResult(removedHandles = setOf(handle.toString())))
            }
            EventType.OBJECT_INFO_CHANGED, EventType.PHOTO_RATED, EventType.PHOTO_UNRATED ->
                handleObjectChanged(envelope, null, envelope.event.type == EventType.OBJECT_INFO_CHANGED)
            else -> FileLogger.v(TAG, "其他类型事件: ${envelope.event.type}")
        }
    }

    /**
     * The collector's generic path: a new shot becomes a grid item (downloaded and queued when
     * auto-transfer is on and the PC is connected), a removal drops its handle, a rating change
     * reports the new rating. The collector hands over the auto-transfer setting and the PC's
     * connection (as the Sony path's pendingPhotoFlow takes them).
     */
    suspend fun handleEvent(
        event: CaptureEvent,
        cameraInfo: CameraInfo?,
        currentPhotos: List<GridPhotoItem>,
        autoTransferEnabled: Boolean,
        pcConnected: Boolean,
    ): EventResult {
        val handle = event.handle
        val autoTransfer = autoTransferEnabled && pcConnected
        return when (event.type) {
            EventType.OBJECT_ADDED -> {
                if (handle == null || handle <= 0L) return EventResult()
                if (currentPhotos.any { it.objectHandle == handle } || handle in handleTracker.handles) return EventResult()
                // A shot the camera is still writing has no object info yet: the serial processor
                // tries it again and publishes it.
                val item = loadPhoto(handle, event.generation, autoTransfer) ?: run {
                    eventChannel.trySend(CameraEventEnvelope(event, cameraInfo))
                    return EventResult(connectionGeneration = event.generation)
                }
                // The shot is already queued here (loadPhoto): the sync overlay is left as it is.
                EventResult(newPhotos = listOf(item), connectionGeneration = event.generation)
            }
            EventType.OBJECT_REMOVED -> {
                if (handle == null || handle <= 0L) return EventResult()
                handleTracker.handles.remove(handle)
                EventResult(removedHandles = setOf(handle.toString()), connectionGeneration = event.generation)
            }
            EventType.OBJECT_INFO_CHANGED, EventType.PHOTO_RATED, EventType.PHOTO_UNRATED -> {
                val photo = currentPhotos.firstOrNull { it.objectHandle == handle } ?: return EventResult()
                val updated = refreshRating(photo) ?: return EventResult()
                EventResult(ratingUpdates = mapOf(photo.objectHandle.toString() to updated.rating))
            }
            else -> EventResult()
        }
    }

    /** Reads the new object's info and thumbnail; with auto-transfer on, the full photo is queued. */
    private suspend fun loadPhoto(handle: Long, generation: Long, autoTransfer: Boolean): GridPhotoItem? {
        val manager = camera.activeSession ?: return null
        if (!handleTracker.handles.add(handle)) return null
        val info = manager.fetchObjectInfoAsync(handle)
        if (info == null) {
            handleTracker.handles.remove(handle)
            FileLogger.w(TAG, "无法读取对象信息: handle=$handle")
            return null
        }
        val thumbnail = manager.fetchThumbnail(handle)
        val item = GridPhotoItem(
            objectHandle = handle,
            filename = info.name,
            storageId = info.storageId,
            cameraSessionId = manager.generation,
            sourceGeneration = generation,
            photoData = thumbnail,
            sizeBytes = info.size,
        )
        processedEvents.add(handle)
        if (autoTransfer) enqueueUpload(item)
        return item
    }

    /** Downloads the full photo and queues it as `<name>_____01` at the chosen compression level. */
    suspend fun enqueueUpload(item: GridPhotoItem): Boolean {
        val queue = uploadQueue ?: return false
        val bytes = downloadPhoto(item) ?: return false
        val fullName = item.filename.substringBeforeLast('.')
        val compressionLevel = context.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE)
            .getInt("transfer_compression_level", 10)
        queue.enqueue(
            photoData = bytes,
            filename = fullName + "_____01",
            markNumber = "01",
            originalName = fullName,
            compressionLevel = compressionLevel,
            recordKey = null,
            capturedAt = item.captureDate.takeIf { it > 0L },
            sizeBytes = item.sizeBytes,
        )
        FileLogger.i(TAG, "自动传输已入队: ${fullName}_____01")
        return true
    }

    /**
     * Queues [item] as [name] with mark [markNumber] from bytes the phone already holds (its cached original, else
     * [data]), with no download from the camera; false when none are held or there is no queue.
     */
    suspend fun enqueueReusedData(item: GridPhotoItem, name: String, data: ByteArray?, markNumber: String): Boolean {
        val queue = uploadQueue ?: return false
        val bytes = fetchCachedBytes(item, null) ?: data ?: return false
        val compressionLevel = context.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE)
            .getInt("transfer_compression_level", 10)
        queue.enqueue(
            photoData = bytes,
            filename = name,
            markNumber = markNumber,
            originalName = item.filename.substringBeforeLast('.'),
            compressionLevel = compressionLevel,
            recordKey = null,
            capturedAt = item.captureDate.takeIf { it > 0L },
            sizeBytes = bytes.size.toLong(),
        )
        FileLogger.i(TAG, "已缓存原图入队: $name")
        return true
    }

    /** The full photo bytes, from the phone cache when present, else from the camera. */
    suspend fun downloadPhoto(item: GridPhotoItem): ByteArray? =
        fetchCachedBytes(item, null) ?: camera.activeSession?.downloadPhotoWithRetry(item.objectHandle, item.sizeBytes)

    /**
     * The original of [photo] read off the Lumix session [target]; a RAW photo only when [raw] asks for RAW files.
     * [callback] hears each original read.
     */
    suspend fun downloadPhoto(
        target: LumixCameraSession,
        photo: PhotoInfo,
        raw: Boolean,
        callback: PhotoDownloadCallback,
    ): DownloadResult {
        if (photo.isRawImage && !raw) return DownloadFailure(PhotoLoadError.UNAVAILABLE)
        if (target.closed) return DownloadFailure(SessionClosed)
        return try {
            val bytes = target.downloadPhotoWithRetry(photo.objectHandle, photo.size)
            if (bytes == null || bytes.isEmpty()) {
                DownloadFailure(PhotoLoadError.UNAVAILABLE)
            } else {
                callback.onDownloaded(photo, bytes)
                DownloadSuccess(bytes)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "Lumix 原图下载失败: ${photo.filename}: ${e.message}")
            DownloadFailure(TransferError(e))
        }
    }

    /** The cached original of [item] (by identity, else by file name), or null when not cached. */
    suspend fun fetchCachedBytes(item: GridPhotoItem, expectedSize: Long?): ByteArray? = withContext(Dispatchers.IO) {
        val cache = metadataStore ?: return@withContext null
        val size = expectedSize ?: item.sizeBytes.takeIf { it > 0L }
        val file = item.identity?.let { cache.findCachedFile(it) } ?: cache.findSavedFile(item.filename, size)
        file?.readBytes()
    }

    /**
     * Stores [item]'s original in the photo cache under [key] (downloaded when [bytes] is null), with the item's
     * metadata, [identity] and the camera's [sourceFilename]; the cached file, or null without a cache or bytes.
     */
    suspend fun cachePhoto(
        item: GridPhotoItem,
        key: String,
        bytes: ByteArray?,
        identity: PhotoIdentity?,
        sourceFilename: String?,
    ): File? {
        val cache = metadataStore ?: return null
        val data = bytes ?: downloadPhoto(item) ?: return null
        val downloadTime = System.currentTimeMillis()
        return withContext(Dispatchers.IO) {
            cache.writeFullImage(key, data) {
                PhotoMetadata(
                    item.filename, item.captureDate, downloadTime, rating = item.rating, doNotPrint = item.doNotPrint,
                    objectHandle = item.objectHandle, size = data.size.toLong(), cameraSessionId = item.cameraSessionId,
                    storageId = item.storageId, sourceGeneration = item.sourceGeneration,
                    identity = identity ?: item.identity, mtpSourceFilename = sourceFilename,
                )
            }
        }
    }

    /**
     * Whether the cached Canon original [source] still belongs to the card's object [photo]: the
     * source matches the photo and the object, read again from the camera, has its name and size.
     */
    suspend fun verifyCacheHandle(photo: PhotoInfo?, source: CanonOriginalSource?): Boolean {
        if (photo == null || source == null || !source.matches(photo)) return false
        val info = camera.activeSession?.fetchObjectInfoAsync(photo.objectHandle) ?: return false
        return info.name.equals(photo.filename, ignoreCase = true) && info.size == photo.size
    }

    suspend fun handlePhotoAdded(handle: Long, envelope: CameraEventEnvelope) {
        if (handle in handleTracker.handles) return
        val item = loadPhoto(handle, envelope.event.generation, false)
        if (item == null) {
            synchronized(pendingObjects) { pendingObjects.add(envelope) }
            return
        }
        publishUpdate(EventResult(newPhotos = listOf(item), connectionGeneration = envelope.event.generation))
    }

    /** Nikon reports every new object, folders included; only image objects become grid items. */
    suspend fun handleNikonObjectAdded(handle: Long, envelope: CameraEventEnvelope) {
        val info = camera.activeSession?.fetchObjectInfoAsync(handle) ?: run {
            synchronized(pendingObjects) { pendingObjects.add(envelope) }
            return
        }
        if (info.formatCode == 0x3001) return
        handlePhotoAdded(handle, envelope)
    }

    /** An add event without a handle: the shots still pending are tried again. */
    suspend fun handleMissingHandle(envelope: CameraEventEnvelope) {
        val pending = synchronized(pendingObjects) { pendingObjects.toList().also { pendingObjects.clear() } }
        for (item in pending) {
            if (item.event.handle == null) continue
            // Dispatched again, so a parked Nikon add gets its folder check.
            dispatch(item)
        }
        FileLogger.d(TAG, "无句柄事件，重试 ${pending.size} 个待处理对象: ${envelope.event.type}")
    }

    /** A changed object (a rating, [slot] when the event carries it) is reread and published. */
    suspend fun handleObjectChanged(envelope: CameraEventEnvelope, slot: Int?, reread: Boolean) {
        val handle = envelope.event.handle ?: return
        val rating = (if (reread) null else slot) ?: readRating(handle) ?: return
        publishUpdate(
            EventResult(
                ratingUpdates = mapOf(handle.toString() to rating),
                connectionGeneration = envelope.event.generation,
            )
        )
    }

    fun handleCameraConnected(camera: CameraInfo?, previous: CameraInfo?) {
        if (camera != previous) {
            processedEvents.clear()
            handleTracker.handles.clear()
            synchronized(pendingObjects) { pendingObjects.clear() }
        }
        FileLogger.i(TAG, "相机已连接: ${camera?.model}")
    }

    /**
     * On resume with a Lumix session bound: the photo [selection] holds gets its rating read again (as [sync]),
     * so a change made on the camera meanwhile shows; nothing when another session is open.
     */
    fun refreshSelection(session: LumixCameraSession, selection: State<Any?>) {
        val photo = selection.value as? GridPhotoItem ?: return
        if (camera.activeSession === session) callback.launch { sync(photo) }
    }

    /** The viewed photo's rating read again from the camera; a change goes out as a rating update. */
    suspend fun sync(photo: GridPhotoItem) {
        val updated = refreshRating(photo) ?: return
        publishUpdate(EventResult(ratingUpdates = mapOf(photo.objectHandle.toString() to updated.rating)))
    }

    /** The photo with its rating read again from the camera, or null when it is unchanged. */
    suspend fun refreshRating(photo: GridPhotoItem): GridPhotoItem? {
        val rating = readRating(photo.objectHandle) ?: return null
        return if (rating == photo.rating) null else photo.copy(rating = rating)
    }

    /**
     * The photo's rating: MTP GetObjectPropValue (0x9803) of the Rating property (0xDC8A), a
     * UINT16 from 0 to 100 that maps to 0..5 stars. Null when the camera doesn't answer it.
     */
    suspend fun readRating(handle: Long): Int? {
        val manager = camera.activeSession ?: return null
        val result = manager.transport.transaction(0x9803, intArrayOf(handle.toInt(), 0xDC8A), expectData = true, timeoutMs = 5000)
        val data = result.data?.takeIf { result.isOk && it.size >= 2 } ?: return null
        val value = (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8)
        return if (value > 5) value / 20 else value
    }
}
