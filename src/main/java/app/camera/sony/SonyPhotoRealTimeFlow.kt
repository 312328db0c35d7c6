package app.camera.sony

import android.content.Context
import app.camera.CameraInfo
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera.event.CaptureEvent
import app.camera3.SonyPhotoFetchService
import app.camera3.UploadQueueManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * A Sony shot (ObjectAdded) read live from the camera's buffer: the photos the capture put there,
 * for the event's connection generation (0 means the current one). A live capture may start a
 * burst, so the buffer is read as one and each photo is queued when auto-transfer is on.
 */
fun sonyPhotoRealTimeFlow(
    cameraService: UsbCameraSession,
    usbEvent: CaptureEvent,
    sonyPhotoFetchService: SonyPhotoFetchService,
    cameraInfo: CameraInfo?,
    isPhotoFetchEnabled: Boolean,
    isAutoSyncEnabled: Boolean,
    uploadQueueManager: UploadQueueManager,
    context: Context,
): Flow<GridPhotoItem> {
    val generation = usbEvent.generation.takeIf { it != 0L }
        ?: cameraService.activeSession?.generation
        ?: return emptyFlow()
    return sonyPhotoFetchService.pendingPhotoFlow(
        cameraService, generation, Long.MAX_VALUE, true, cameraInfo, uploadQueueManager,
        isPhotoFetchEnabled, isAutoSyncEnabled,
    )
}
