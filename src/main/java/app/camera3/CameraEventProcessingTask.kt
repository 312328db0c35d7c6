/*
 * Bundles a capture event with camera info, current photo items, auto-transfer and network flags,
 * and an optional read session.
 */
package app.camera3

import app.camera.CameraInfo
import app.camera.CameraReadSession
import app.camera.event.CaptureEvent

internal data class CameraEventProcessingTask(
    val event: CaptureEvent,
    val cameraInfo: CameraInfo?,
    val currentPhotoItems: List<Any>,
    val autoTransferEnabled: Boolean,
    val isNetworkConnected: Boolean,
    val session: CameraReadSession?
)
