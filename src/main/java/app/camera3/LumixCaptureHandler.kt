package app.camera3

import app.camera.PhotoInfo
import app.camera.session.LumixCameraSession

/** Downloads the photo a Lumix capture event names (CaptureEventLambda). */
interface LumixCaptureHandler {
    /** The photo the event already describes. */
    suspend fun downloadPhoto(
        info: PhotoInfo,
        session: LumixCameraSession,
        isBurst: Boolean,
        onPhotoReceived: suspend (ByteArray) -> Unit
    )

    /** The newest photo, found from the event's handle and time. */
    suspend fun downloadLatest(
        session: LumixCameraSession,
        handle: Long,
        timestamp: Long,
        isBurst: Boolean,
        onPhotoReceived: suspend (ByteArray) -> Unit
    )
}
