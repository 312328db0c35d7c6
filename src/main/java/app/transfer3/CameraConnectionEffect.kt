/*
 * Handles a change in the camera connection status string, acting only when it is exactly "已连接" or
 * "未连接". On connect it records the connect time, starts the handler's event-processing loop if
 * none is active, stores the brand and records the camera's basic features. On disconnect it
 * clears camera data, stops and drains the event pipeline, swaps in a fresh coroutine scope, then
 * decides through photoSection whether the selected photo keeps a task. It finishes by resetting
 * the shared UI state. All state is shared through Compose state holders passed in by the caller,
 * so run() works by writing to them directly.
 */
package app.transfer3

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import app.camera.CameraBrand
import app.camera.CameraInfo
import app.camera.StorageInfo
import app.camera.cache.CurrentPhoto
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoSyncState
import app.camera.cache.cacheKey
import app.camera.cache.identityOf
import app.camera.cache.sessionIdOf
import app.camera3.CameraEventUseCase
import app.camera3.CameraFeatureRecorder
import app.camera3.LoadMode
import app.camera3.GalleryReadAttempt
import app.camera3.CameraPhotoCache
import app.channel.LoggingExceptionHandler
import app.events.EventProcessorStatus
import app.model.gallery.CameraMonitor
import app.mtp.importer.ImportState
import com.example.paimalink.models.SupportType
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import transfer.TransferViewModel

/**
 * Keeps no state of its own beyond the constructor references; every field is a holder or
 * collaborator that run() reads or mutates.
 */
class CameraConnectionEffect(
    private val context: Context,
    private val eventHandler: CameraEventUseCase,
    private val cameraController: CameraMonitor,
    private val presenter: TransferViewModel,
    private val connectionCounter: CameraPhotoCache,
    private val connectionStatus: State<String>,
    private val cameraInfo: State<CameraInfo?>,
    private val cameraActiveFlag: MutableState<Boolean>,
    private val loadingFlag: MutableState<Boolean>,
    private val cameraState: MutableState<ImportState>,
    private val shootingMode: MutableState<List<StorageInfo>>,
    private val displayMode: MutableState<Set<String>>,
    private val eventCounter: MutableIntState,
    private val brandState: MutableState<Any?>,
    private val photoSource: PhotoCacheManager,
    private val selectedPhoto: MutableState<String?>,
    private val errorText: MutableState<String>,
    private val visibleFlag: MutableState<Boolean>,
    private val thumbnailLoaded: MutableState<Boolean>,
    private val frameCounter: MutableIntState,
    private val lastPhoto: MutableState<GalleryReadAttempt?>,
    private val progressState: MutableState<Map<String, Any>>,
    private val busyFlag: MutableState<Boolean>,
    private val cacheStore: MutableState<Boolean>,
    private val screenMode: MutableState<DisplayMode>,
    private val transferDone: MutableState<Boolean>,
    private val captureCheckFlag: MutableState<Boolean>,
    private val hintShown: MutableState<Boolean>,
    private val previewUri: MutableState<LoadMode?>,
    private val canLoadFlag: MutableState<Boolean>,
    private val autoLoadFlag: MutableState<Boolean>,
    private val connectFlag: MutableState<Boolean>,
    private val connectedAt: MutableLongState
) {

    // Returns per-photo UI state to its defaults; it is called at the end of both disconnect
    // paths.
    private fun resetState() {
        selectedPhoto.value = null
        errorText.value = ""
        visibleFlag.value = false
        thumbnailLoaded.value = false
        // Incremented rather than reset, so the new value always differs from the old and anything
        // observing it sees a change.
        frameCounter.intValue++
        lastPhoto.value = null
        progressState.value = emptyMap()
        busyFlag.value = false
        cacheStore.value = false
        screenMode.value = DisplayMode.Full
        transferDone.value = false
        captureCheckFlag.value = false
        hintShown.value = false
        previewUri.value = null
        canLoadFlag.value = false
        autoLoadFlag.value = false
        connectFlag.value = false
    }

    suspend fun run() {
        val status = connectionStatus.value
        val cameraInfoValue = cameraInfo.value
        val model = cameraInfoValue?.model ?: "null"
        val brand = cameraInfoValue?.vendor?.displayName ?: "null"
        FileLogger.i("TransferActivity", "🔍 [UI状态] 连接状态变化: $status, 相机信息=$model, 品牌=$brand")

        // The lifecycle owner is used only for the log line; if the context is not a
        // LifecycleOwner the state logs as null.
        val activity = context as? LifecycleOwner
        val lifecycleState = activity?.lifecycle?.currentState
        val wasRunning = eventHandler.importJob?.isActive == true
        FileLogger.i("TransferActivity", "🔍 [UI状态] effect 执行时: lifecycle=$lifecycleState, 处理器运行中=$wasRunning")

        // Any other status, such as an intermediate connecting text, returns without touching
        // state.
        if (connectionStatus.value != "未连接") {
            if (connectionStatus.value != "已连接") return
            FileLogger.i("TransferActivity", "🔌 相机已连接")
            connectedAt.longValue = System.currentTimeMillis()
            FileLogger.i("CameraEventUseCase", "重置已处理句柄计数器: 0")

            // Start the event processor unless it is already running
            val processor = eventHandler.importJob
            // A finished or cancelled job counts as inactive, so a new processEvents loop is
            // launched; an active one is left alone so two loops never run together.
            if (processor == null || !processor.isActive) {
                eventHandler.importJob = eventHandler.callback.launch { eventHandler.processEvents() }
                EventProcessorStatus.running.set(true)
                FileLogger.i("CameraEventUseCase", "⏱️ 事件处理器Job已创建: ${eventHandler.importJob?.isActive}")
            }
            FileLogger.i("TransferActivity", "⏱️ 记录相机连接时间: ${connectedAt.longValue}")

            val connectedBrand = cameraInfo.value?.vendor
            brandState.value = connectedBrand
            // The brand only changes the log text; cached photos are kept for every brand.
            when (connectedBrand) {
                CameraBrand.SONY -> FileLogger.i("TransferActivity", "🎮 Sony相机连接，保留九宫格缓存照片（Sony模式）")
                CameraBrand.CANON -> FileLogger.i("TransferActivity", "📷 Canon相机连接，保留缓存照片，SD卡照片将增量加载")
                CameraBrand.NIKON -> FileLogger.i("TransferActivity", "📷 Nikon相机连接，保留缓存照片，SD卡照片将增量加载")
                else -> FileLogger.i("TransferActivity", "📷 ${connectedBrand?.displayName}相机连接，保留缓存照片")
            }

            val info = cameraInfo.value
            if (info != null) {
                try {
                    val recorder = CameraFeatureRecorder.getInstance(context)
                    val brandName = info.vendor.name
                    val infoModel = info.model
                    // Falls back to the model name when the serial number is null.
                    val code = info.serialNumber ?: infoModel
                    val firmware = info.firmwareVersion
                    FileLogger.i("CameraFeatureDetector", "记录相机连接: brand=$brandName, model=$infoModel, code=$code, firmware=$firmware")
                    // All three support types are recorded as UNKNOWN at connect time.
                    val type = SupportType.UNKNOWN
                    recorder.recordCameraFeatures(code, infoModel, brandName, firmware, type, type, type)
                    FileLogger.i("CameraFeatureDetector", "✓ 相机基本信息已记录")
                } catch (e: Exception) {
                    FileLogger.e("CameraFeatureDetector", "记录相机连接失败: ${e.message}", e)
                }
            }
            return
        }

        FileLogger.i("TransferActivity", "🔌 相机已断开，清空相机相关数据")
        // Disconnect path: mark the camera inactive and end any import or preparation shown in the
        // UI.
        cameraController.clear()
        cameraActiveFlag.value = false
        loadingFlag.value = false
        cameraState.value = cameraState.value.copy(isImporting = false, isPreparing = false)

        // Stop the event processor, drain queued events and replace its scope
        val oldScope = eventHandler.callback
        eventHandler.eventJob?.cancel()
        // The list is cleared while holding its own lock.
        synchronized(eventHandler.pendingEvents) {
            eventHandler.pendingEvents.clear()
        }
        eventHandler.processedEvents.clear()
        eventHandler.handleTracker.handles.clear()
        eventHandler.importJob?.cancel()

        var clearedCount = 0
        // Empties the channel with tryReceive without closing it, so the same channel can be
        // reused on the next connection; the drained count is logged.
        while (true) {
            val processingTask = eventHandler.eventChannel.tryReceive().getOrNull() ?: break
            clearedCount++
            val event = processingTask.event
            FileLogger.d("CameraEventUseCase", "清理旧事件: ${event.type}, code=0x${String.format("%04X", event.code)}")
        }

        // The old scope is cancelled only after draining, then replaced with an IO scope backed by
        // a SupervisorJob, so one failing child does not cancel its siblings; the next connect
        // launches into this new scope.
        oldScope.cancel()
        eventHandler.callback = CoroutineScope(
            Dispatchers.IO + SupervisorJob() + LoggingExceptionHandler(CoroutineExceptionHandler.Key, 1)
        )
        EventProcessorStatus.running.set(false)
        FileLogger.i("CameraEventUseCase", "🛑 事件处理器已停止（队列保持打开，已清理旧事件${clearedCount}条）")

        // Throws IllegalArgumentException if the old scope's context carried no Job.
        requireNotNull(oldScope.coroutineContext[Job])
        shootingMode.value = emptyList()
        displayMode.value = emptySet()
        // Bumped so observers keyed on this counter recompute.
        eventCounter.intValue = eventCounter.intValue + 1

        val photo = presenter.selectedItemFlow.value
        // The selection survives only if it has an identity, a session id, or the brand is Canon;
        // for example, a Sony item with neither identity nor session id is cleared here.
        if (photo == null || (photo.identity == null && sessionIdOf(photo) == null &&
                brandState.value != CameraBrand.CANON)) {
            presenter.clearSelectedItem()
            presenter.setCurrentTask(null)
            resetState()
            return
        }
        var shouldDownload = true
        // With photo data present the item counts as downloaded; otherwise the cache is checked
        // off the main thread, by identity first and by cacheKey when that lookup returns null.
        if (photo.photoData == null) {
            shouldDownload = withContext(Dispatchers.IO) {
                (photo.identity?.let { photoSource.findCachedFile(it) } ?: photoSource.getCachedFile(photo.cacheKey())) != null
            }
        }

        photoSection(photo, shouldDownload)

        resetState()
    }

    // Because run() may suspend for the cache check before this call, the selection is compared
    // again by identity, and a mismatch means the user moved on, so nothing is written.
    private fun photoSection(item: GridPhotoItem, touched: Boolean) {
        val current = presenter.selectedItemFlow.value
        val currentKey = current?.let { identityOf(it) }
        val stateKey = identityOf(item)
        if (currentKey != stateKey) return

        val filename = item.filename
        val currentPhoto = CurrentPhoto(
            photoData = item.photoData,
            filename = filename.substringBeforeLast('.', filename),
            objectHandle = item.objectHandle,
            identity = item.identity,
            captureDate = item.captureDate,
            sourcePhotoKey = identityOf(item)
        )
        // A task is set when the original is available or the item has no identity; an identified
        // item with only a thumbnail gets a null task.
        presenter.setCurrentTask(if (touched || item.identity == null) currentPhoto else null)
        // An untouched item is reported as not synced and in error, with this reason text.
        val errorReason = if (touched) null else "仅有本地缩略图，原图等待确认"
        presenter.updateUiState(
            PhotoSyncState(isSynced = touched, hasError = !touched, photoIdentifier = identityOf(item), errorReason = errorReason)
        )
    }
}
