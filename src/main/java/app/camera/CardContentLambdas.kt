package app.camera

import app.camera.event.CaptureEvent
import app.channel.EventType

/**
 * The Lumix session's handle-changed listener: a card object removed (handle, session generation)
 * goes out on the connection's event flow as OBJECT_REMOVED, so the grid drops it.
 */
class CardContentLambdas(private val camera: UsbCameraSession) : (Long, Long) -> Unit {
    override fun invoke(handle: Long, generation: Long) {
        camera.connectionFlow.tryEmit(
            CaptureEvent(EventType.OBJECT_REMOVED, handle = handle, source = "lumix-card", generation = generation)
        )
    }
}
