/*
 * Turns one capture event into a cold flow of realtime photo events, filled from the Sony camera
 * buffer through SonyPhotoFetchService. Before fetching, the event must get past a startup quiet
 * window and a session-generation check. It then updates event timestamps held in PhotoUtils under
 * its lock. Photos are emitted as they arrive. Fetch failures are logged and end the flow quietly,
 * but cancellation and failures raised by the downstream collector still propagate.
 */
package app.photo.util

import app.camera.CameraBrand
import app.camera.CameraInfo
import app.camera.UsbCameraSession
import app.camera3.SonyPhotoFetchService
import app.camera3.UploadQueueManager
import app.event.CaptureEvent
import app.event.RealtimePhotoEvent
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Sony 相机实时事件处理器
 */
class SonyPhotoRealTimeHandler(
    private val camera: UsbCameraSession,
    private val dispatcher: SonyPhotoFetchService,
    private val settings: CameraInfo,
    private val enabled: Boolean,
    private val forceRefresh: Boolean,
    private val sink: UploadQueueManager
) {

    /**
     * 处理 Sony 相机实时事件
     */
    fun onEvent(event: CaptureEvent): Flow<RealtimePhotoEvent> = flow {
        // The time is read when the flow is collected, not when onEvent is called.
        val currentTime = System.currentTimeMillis()

        // Events arriving shortly after initialization are skipped; the buffer is queried once connected
        val sinceInit = currentTime - PhotoUtils.lastCheckTime
        // A lastCheckTime of 0 means no check has been recorded yet, so the quiet window does not
        // apply.
        if (PhotoUtils.lastCheckTime > 0L && sinceInit < 3000L) {
            FileLogger.i("SonyPhotoRealTime", "Sony: 初始化期间等待连接后补查缓冲区")
            return@flow
        }

        val manager = camera.activeSession ?: return@flow
        val expectedGen = manager.generation
        val eventGen = event.sessionGeneration
        // Generation 0 marks an untagged event, which is accepted. Any other value must match the
        // active session's generation.
        if (eventGen != 0L && eventGen != expectedGen) return@flow

        // The flag is true for the first event, or when more than 2000 ms have passed since the
        // previous one. Example: the previous event at 10000 and the current one at 11500 give
        // 1500, so the flag is false.
        val shouldRecordCacheEvent = synchronized(PhotoUtils.lock) {
            PhotoUtils.cacheTimeB++
            val previousEventTime = PhotoUtils.cacheTimeA
            PhotoUtils.cacheTimeA = currentTime
            previousEventTime == 0L || currentTime - previousEventTime > 2000
        }

        val cameraId = "sony-buffer-event"
        FileLogger.i("SonyPhotoRealTime", "📸 Sony: 开始从缓冲区实时获取照片... " +
                "source=${event.source}, key=$cameraId")

        var emitting = false
        try {
            // Models other than Sony produce an empty flow.
            when (camera.cameraModel) {
                CameraBrand.SONY -> {
                    // Realtime mode needs both a fresh event burst and an event timestamp no
                    // earlier than the last check.
                    val isRealtime = shouldRecordCacheEvent && event.timestamp >= PhotoUtils.lastCheckTime
                    val photos = dispatcher.fetchFromBuffer(
                        camera, expectedGen, event.timestamp, isRealtime, settings, sink, enabled, forceRefresh
                    )
                    photos.collect { photo ->
                        emitting = true
                        emit(RealtimePhotoEvent(photo, event, cameraId))
                        emitting = false
                    }
                }
                else -> {
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not logged as a failure and actually
            // stops the flow.
            throw e
        } catch (e: Exception) {
            // Failures raised by the collector while a photo is being emitted are rethrown.
            if (emitting) throw e
            FileLogger.e("SonyPhotoRealTime", "❌ Sony: 处理照片事件失败", e)
        }
    }
}
