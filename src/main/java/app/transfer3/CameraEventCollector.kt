/*
 * Consumes camera capture events as a flow collector and routes each one after a
 * session-generation check. USB recovery failures go to the reconnect callback, and Sony
 * object-added events go through the Sony real-time photo flow. Every other event goes to
 * CameraEventUseCase, whose result drives photo-list updates, rating publication, the auto-sync
 * preference and toasts. Settings, camera info and the photo list come from caller-supplied
 * lambdas read at event time, so the collector keeps no photo state of its own.
 */
package app.transfer3

import android.content.Context
import android.widget.Toast
import com.example.paimalink.util.FileLogger
import app.camera.UsbCameraSession
import app.camera.CameraInfo
import app.camera.CameraBrand
import app.camera.cache.GridPhotoItem
import app.camera.event.CaptureEvent
import app.channel.EventType
import app.camera.sony.sonyPhotoRealTimeFlow
import app.camera3.CameraEventUseCase
import app.camera3.EventResult
import app.camera3.SonyPhotoFetchService
import app.camera3.UploadQueueManager
import app.capture.CaptureEventState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * 相机事件收集器
 */
class CameraEventCollector(
    private val cameraService: UsbCameraSession,
    onUsbReconnectNeeded: () -> Unit,
    onCameraInfoUpdate: () -> CameraInfo?,
    onPhotoFetchEnabled: () -> Boolean,
    onAutoSyncEnabled: () -> Boolean,
    sonyPhotoFetchService: SonyPhotoFetchService,
    uploadQueueManager: UploadQueueManager,
    context: Context,
    private val onPhotoCaptured: suspend (GridPhotoItem) -> Unit,
    private val photoEventProcessor: CameraEventUseCase,
    private val onGetCurrentPhotos: () -> List<GridPhotoItem>,
    private val onUpdatePhotos: (List<GridPhotoItem>) -> Unit,
    private val onUpdateAutoSyncPreference: (Boolean) -> Unit
) : FlowCollector<CaptureEvent> {

    /**
     * Used by Flow.collect: each event is fully handled before emit returns, so the upstream flow
     * waits and events are processed one at a time, in order.
     */
    override suspend fun emit(value: CaptureEvent) {
        handleEvent2(value)
    }

    /**
     * Constructor parameters are stored as properties so handleEvent2 can reach them; the lambdas
     * are called on every event, so they yield current values rather than ones captured at
     * construction.
     */
    private val onUsbReconnectNeeded: () -> Unit = onUsbReconnectNeeded
    private val onCameraInfoUpdate: () -> CameraInfo? = onCameraInfoUpdate
    private val onPhotoFetchEnabled: () -> Boolean = onPhotoFetchEnabled
    private val onAutoSyncEnabled: () -> Boolean = onAutoSyncEnabled
    private val sonyPhotoFetchService: SonyPhotoFetchService = sonyPhotoFetchService
    private val uploadQueueManager: UploadQueueManager = uploadQueueManager
    private val context: Context = context

    /**
     * 处理相机捕获事件：索尼 ObjectAdded 事件走专用流程，其余走通用事件处理
     */
    suspend fun handleEvent2(event: CaptureEvent) {
        // ★ Session 代次校验：丢弃与当前会话代次不匹配的事件
        if (event.sessionGeneration != 0L) {
            // A sessionGeneration of 0 skips this check. Otherwise an event with generation 5 is
            // dropped when the active session has generation 6 or there is no active session,
            // before any logging happens.
            val activeSession = cameraService.activeSession
            if (activeSession == null || activeSession.generation != event.sessionGeneration) {
                return  // 过期事件，直接丢弃
            }
        }

        FileLogger.d("TransferActivity", "📥 收到相机事件: ${event.type}, code=0x${event.code.let { String.format("%04X", it) }}, handle=${event.handle}")

        // This is checked before the camera info lookup, so a recovery failure reaches the
        // reconnect callback whatever the vendor.
        if (event.type == EventType.USB_RECOVERY_FAILED) {
            FileLogger.e("TransferActivity", "🔴 收到USB恢复失败事件，显示重连对话框")
            onUsbReconnectNeeded()
            return
        }

        val cameraInfo = onCameraInfoUpdate()
        val isSonyCamera = cameraInfo?.vendor == CameraBrand.SONY
        FileLogger.d("TransferActivity", "📷 相机品牌: ${cameraInfo?.vendor?.displayName ?: "未知"}, 是否Sony: $isSonyCamera")

        // 索尼 ObjectAdded 事件：交由专用的照片获取流程处理
        val needsSpecialHandling = isSonyCamera && event.type == EventType.OBJECT_ADDED

        if (needsSpecialHandling) {
            CaptureEventState.markHandedOff(CaptureEventState.Status.HANDED_OFF)
            // The flow is collected inline, so handleEvent2 and the upstream collection stay
            // suspended until it completes; each item goes to onPhotoCaptured, and the generic
            // path below never runs for this event.
            sonyPhotoRealTimeFlow(
                cameraService = cameraService,
                usbEvent = event,
                sonyPhotoFetchService = sonyPhotoFetchService,
                cameraInfo = cameraInfo,
                isPhotoFetchEnabled = onPhotoFetchEnabled(),
                isAutoSyncEnabled = onAutoSyncEnabled(),
                uploadQueueManager = uploadQueueManager,
                context = context
            ).collect { onPhotoCaptured(it) }
            return
        }

        // 通用事件处理
        FileLogger.i("TransferActivity", "🔄 通用事件处理: ${event.type}")
        // The settings are read once here and passed to handleEvent, so a toggle made during
        // processing only affects the next event.
        val currentPhotos = onGetCurrentPhotos()
        val isPhotoFetchEnabled = onPhotoFetchEnabled()
        val isAutoSyncEnabled = onAutoSyncEnabled()
        val result = photoEventProcessor.handleEvent(event, cameraInfo, currentPhotos, isPhotoFetchEnabled, isAutoSyncEnabled)
        FileLogger.d("TransferActivity", "✓ handleEvent()返回: newPhotos=${result.newPhotos.size}")

        if (result.newPhotos.isNotEmpty()) {
            // The current list is read again after handleEvent and the new photos go first: 2 new
            // and 10 existing give a 12-item list with the new two at the front.
            val displayPhotos = result.newPhotos + onGetCurrentPhotos()
            onUpdatePhotos(displayPhotos)
            FileLogger.i("TransferActivity", "🖼️ 立即显示 ${result.newPhotos.size} 张新照片")
        }

        // A changed rating goes to the screen's grid and star-rating transfer through the update flow.
        if (result.ratingUpdates.isNotEmpty()) {
            // Only the rating updates are republished, tagged with the event's generation rather
            // than its sessionGeneration.
            photoEventProcessor.publishUpdate(EventResult(ratingUpdates = result.ratingUpdates, connectionGeneration = event.generation))
        }

        // A null flag leaves the auto-sync preference unchanged.
        result.shouldShowSyncIndicator?.let { sonyFlag ->
            onUpdateAutoSyncPreference(sonyFlag)
        }

        // 提示消息需在主线程显示
        result.showToast?.let { message ->
            withContext(Dispatchers.Main) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
