package app.events

import java.util.concurrent.atomic.AtomicBoolean

/** Whether the camera event processor (CameraEventUseCase.processEvents) is running. */
object EventProcessorStatus {
    val running = AtomicBoolean(false)
}
