/*
 * Turns camera capture events into photo downloads, and sends received photo bytes along one of
 * two routes. The first invoke reads the paused flag and passes it on as the burst flag. It
 * downloads on the IO dispatcher, either by the event's photo info or by its handle and timestamp,
 * and hands the bytes to the callback. The second invoke picks the primary route when condition
 * holds, else the fallback, and sends on IO.
 */
package app.camera3

import androidx.compose.runtime.State
import app.camera.session.CameraEvent
import app.camera.session.LumixCameraSession
import app.route.PhotoRoute
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CaptureEventLambda(
    private val condition: () -> Boolean,
    private val primaryRoute: PhotoRoute,
    private val fallbackRoute: PhotoRoute
) {

    suspend operator fun invoke(
        handler: LumixCaptureHandler,
        session: LumixCameraSession,
        currentIsPaused: State<() -> Boolean>,
        event: CameraEvent,
        onPhotoReceived: suspend (ByteArray) -> Unit
    ) {
        try {
            // The paused lambda is called once per event, and its current value is used as the
            // burst flag for that download.
            val isBurst = currentIsPaused.value()
            val lastPhotoInfo = event.lastPhotoInfo
            if (lastPhotoInfo != null) {
                withContext(Dispatchers.IO) {
                    handler.downloadPhoto(lastPhotoInfo, session, isBurst, onPhotoReceived)
                }
            } else {
                // No photo info in the event: fetch by the event's handle and timestamp instead
                withContext(Dispatchers.IO) {
                    handler.downloadLatest(session, event.handle, event.timestamp, isBurst, onPhotoReceived)
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so the coroutine can stop; any other Exception is only
            // logged, so a failed download never reaches the caller.
            throw e
        } catch (e: Exception) {
            FileLogger.e(
                "TransferActivity",
                "Lumix 拍摄事件处理失败: $event",
                e
            )
        }
    }

    suspend operator fun invoke(bytes: ByteArray, name: String): Boolean {
        // condition is checked on every call, so successive photos can go to different routes.
        val routePhoto = if (condition()) primaryRoute else fallbackRoute
        return withContext(Dispatchers.IO) {
            routePhoto.send(name, bytes)
        }
    }
}
