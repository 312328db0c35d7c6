/*
 * Forwards capture events from one camera connection into the session's connection flow, but only
 * while that camera is still the session's active camera and still has the generation captured at
 * construction. Each accepted event is stamped with the collector's generation, saved as the
 * session's last-event diagnostic snapshot and logged. Object-added events also update the shared
 * photo-event counters, and count as orphans when the flow has no subscribers. The emit into the
 * flow is timed, and slow emits raise the session's blocked counters and log a warning.
 */
package app.camera

import app.camera.CoroutineTasks
import app.diagnostics.PhotoEventCounter
import app.diagnostics.SpacerHelper
import app.channel.EventType
import app.event.CaptureEvent
import app.camera.session.CameraManager
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.flow.FlowCollector

/**
 * Tied to one camera manager and the generation it had when collection began; once the session
 * points at another manager or that manager's generation changes, every later event is dropped
 * without a trace.
 */
class CameraEventCollector(
    val session: UsbCameraSession,
    val camera: CameraManager,
    val generation: Long,
) : FlowCollector<CaptureEvent> {
    /**
     * Flow collection enters through emit, so the collector can be handed straight to
     * Flow.collect.
     */
    override suspend fun emit(value: CaptureEvent) {
        handleEvent(value)
    }

    suspend fun handleEvent(event: CaptureEvent) {
        // Checked before any side effect, so a stale collector never overwrites the diagnostic
        // snapshot or touches the counters; the manager is compared by reference.
        if (session.session !== camera || camera.generation != generation) return
        // 未标注代次（0）的事件归入当前代次，其他代次的事件丢弃
        if (event.generation != 0L && event.generation != generation) return
        // Copies only when the event came with generation 0: with collector generation 5, an event
        // at 0 becomes a copy at 5, and an event at 5 is passed on as the same instance.
        val routedEvent =
            if (event.generation == generation) event else event.copy(generation = generation)
        session.lastEventDiagnostic =
            CameraEventDiagnosticSnapshot(
                eventType = routedEvent.type,
                eventCode = routedEvent.code,
                objectHandle = routedEvent.handle,
                source = routedEvent.source,
                sequence = routedEvent.sequence,
                occurredAtMs = routedEvent.timestamp,
                connectionGeneration = generation,
            )
        FileLogger.i(
            session.logTag,
            "🎉 收到事件: eventType=${routedEvent.type}, code=0x${
                String.format(
                    "%04X",
                    routedEvent.code,
                )
            }, objectHandle=${routedEvent.handle}",
        )

        if (routedEvent.type == EventType.OBJECT_ADDED) {
            // The subscriber count is sampled before the emit, so the orphan decision reflects the
            // flow as it was just before delivery.
            val hasSubscribers = session.connectionFlow.subscriptionCount.value > 0
            // -1 stands in for a missing handle only in the orphan log entry.
            val handle = routedEvent.handle ?: -1L
            val now = System.currentTimeMillis()
            SpacerHelper.increment(PhotoEventCounter.EMITTED)
            SpacerHelper.lastEmittedAt.set(now)

            if (!hasSubscribers) {
                SpacerHelper.increment(PhotoEventCounter.ORPHAN)
                CoroutineTasks.logEvent(
                    "photo_event_orphan",
                    "handle" to handle,
                    "gen" to generation,
                    "subscribers" to 0,
                )
            }
        }

        val started = System.nanoTime()
        // The flow exposes subscriptionCount, so this is a shared-flow emit that can suspend while
        // subscribers lag; the time measured around it is that wait.
        session.connectionFlow.emit(routedEvent)
        // Integer division truncates: a 19.9 ms emit counts as 19 and is not reported, while 20 ms
        // or more is.
        val costMs = (System.nanoTime() - started) / 1_000_000
        if (costMs >= 20L) {
            val blocked = session.blockedCount.incrementAndGet()
            val isAdded = routedEvent.type == EventType.OBJECT_ADDED
            // The object-added total grows only for object-added events; other types just read it
            // so the warning still shows the running total.
            val addedBlocked =
                if (isAdded) session.addedCount.incrementAndGet() else session.addedCount.get()
            FileLogger.w(
                session.logTag,
                buildString {
                    append("⚠️ cameraEvents背压阻塞: type=")
                    append(routedEvent.type)
                    append(", seq=")
                    append(routedEvent.sequence)
                    append(", source=")
                    append(routedEvent.source)
                    append(", cost=")
                    append(costMs)
                    append("ms, blockedTotal=")
                    append(blocked)
                    append(", objectAddedBlocked=")
                    append(addedBlocked)
                },
            )
        }
    }
}
