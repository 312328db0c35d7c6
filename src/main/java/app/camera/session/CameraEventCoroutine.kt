/*
 * Forwards capture events into the manager's event flow, dropping any from a stale listener
 * generation or a dead transport, and times each emit so that ones taking 20 ms or more are
 * counted and logged. A second helper polls a Sony controller until the holder shows a qualifying
 * transaction, a buffer-poll operation for the same session or a buffered image. It returns false
 * as soon as a poll fails, the connection drops or the session id changes.
 */
package app.camera.session

import app.camera.control.PollRequest
import app.camera.control.SonyController
import app.channel.EventType
import app.camera.event.CaptureEvent
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.delay

private const val BLOCKED_EMIT_THRESHOLD_MS = 20L

internal suspend fun CameraManager.emitCameraEvent(listenerGeneration: Long, event: CaptureEvent) {
    if (listenerGeneration != generation || isTransportDead()) {
        FileLogger.i(
            "CameraManager",
            "发送前丢弃旧连接事件: listenerGeneration=$listenerGeneration, currentGeneration=$generation, eventType=${event.eventType}"
        )
        return
    }
    val start = System.nanoTime()
    eventFlow.emit(event)
    // Nanoseconds become whole milliseconds: 25,300,000 ns gives 25, which reaches the threshold.
    val cost = (System.nanoTime() - start) / 1_000_000
    if (cost >= BLOCKED_EMIT_THRESHOLD_MS) {
        val blockedTotal = blockedCounter.incrementAndGet()
        // The object-added count grows only for blocked OBJECT_ADDED events; other types just read
        // it for the log.
        val objectAddedBlocked = if (event.eventType == EventType.OBJECT_ADDED) {
            objectAddedCounter.incrementAndGet()
        } else {
            objectAddedCounter.get()
        }
        FileLogger.w(
            "CameraManager",
            "⚠️ eventFlow背压阻塞: type=${event.eventType}, seq=${event.sequence}, source=${event.source}, " +
                "cost=${cost}ms, blockedTotal=$blockedTotal, objectAddedBlocked=$objectAddedBlocked"
        )
    }
}

/** Polls every 100 ms until the session shows a completed buffer transfer; false once the session changes. */
internal suspend fun SonyController.awaitBufferPoll(request: PollRequest, sessionId: Long, since: Long): Boolean {
    val holder = stateHolder
    var polled = poll(request)
    while (true) {
        if (!polled || !holder.isConnected()) return false
        val state = holder.currentState()
        if (state.sessionId != sessionId) return false
        val last = state.ptpLog?.lastTransaction
        val fetched = last != null && last.opCode == 0x9209 && last.responseCode == 0x2001 && last.payloadSize > 0
        val operation = state.activeOperation
        val polling = operation != null && operation.tag == "sony-buffer-poll" && operation.sessionId == sessionId
        // Only successful transactions completing at or after since count here.
        val fresh = last != null && last.responseCode == 0x2001 && last.completedAt >= since
        val buffered = holder.hasBufferedImage()
        if (fetched || polling || fresh || buffered) return true
        delay(100L)
        polled = poll(request)
    }
}
