/*
 * Tracks the camera's USB mode across a PTP/MTP switch and gives each requester a deferred that
 * ends in one session event. requestTransition marks the mode TRANSITIONING and stores the single
 * pending switch. That switch is then settled by whichever comes first: an interrupt confirmation,
 * a rejected command, a timeout or a session reset. All state changes happen under one mutex,
 * while mode and session are read from volatile fields without locking. stableMode holds the last
 * confirmed mode, and each path that abandons a switch puts currentMode back to it.
 */
package app.camera.sony

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SonyModeController {
    private val mutex = Mutex()

    @Volatile
    private var sessionId: Long = 0L
    @Volatile
    private var stableMode: UsbMode = UsbMode.PTP
    @Volatile
    private var currentMode: UsbMode = UsbMode.PTP
    /**
     * At most one switch is pending at a time. The field is not volatile because it is only
     * touched inside the mutex.
     */
    private var pendingTransition: PendingResult? = null

    /** 当前模式（切换中为 TRANSITIONING）与当前会话 */
    val mode: UsbMode get() = currentMode
    val session: Long get() = sessionId

    suspend fun requestTransition(target: UsbMode, force: Boolean): CompletableDeferred<SessionEvent> {
        val deferred = mutex.withLock {
            require(target != UsbMode.TRANSITIONING) { "Transition target must be PTP or MTP" }
            // This check runs before the no-op test, so even a request for the current mode throws
            // while another switch is pending. Callers must wait for the earlier deferred.
            check(pendingTransition == null) { "A Sony mode transition is already pending" }
            // This returns an already-completed Confirmed event and leaves the state untouched.
            // The return exits withLock non-locally, which still releases the lock.
            if (currentMode == target && !force) {
                return CompletableDeferred<SessionEvent>().also { result ->
                    result.complete(ConfirmedEvent(target))
                }
            }
            currentMode = UsbMode.TRANSITIONING
            CompletableDeferred<SessionEvent>().also { result ->
                pendingTransition = PendingResult(sessionId, target, result)
            }
        }
        return deferred
    }

    // 命令被拒绝：放弃等待中的切换，回到上次确认的模式
    suspend fun confirmTransition(target: UsbMode) {
        mutex.withLock {
            // When nothing is pending, or the pending switch targets a different mode, the call
            // changes nothing.
            val pending = pendingTransition ?: return
            if (pending.target == target) {
                currentMode = stableMode
                pendingTransition = null
                pending.result.complete(CommandRejectedEvent(target))
            }
        }
    }

    suspend fun confirmInterrupt(target: UsbMode, session: Long): Boolean {
        return mutex.withLock {
            require(target != UsbMode.TRANSITIONING) { "Interrupt cannot confirm TRANSITIONING" }
            // Interrupts from an older session are ignored. For example, after resetSession(5) an
            // interrupt tagged 4 returns false and changes nothing.
            if (session != sessionId) {
                return@withLock false
            }
            val pending = pendingTransition
            // A confirmation for a mode other than the pending target is refused. With nothing
            // pending, any PTP or MTP confirmation is accepted and becomes the stable mode.
            if (pending != null && pending.target != target) {
                return@withLock false
            }
            stableMode = target
            currentMode = target
            pendingTransition = null
            pending?.result?.complete(ConfirmedEvent(target))
            true
        }
    }

    suspend fun resetSession(session: Long) {
        mutex.withLock {
            // Later interrupts must carry this id. A waiting caller receives ModeResetEvent
            // instead of waiting forever.
            sessionId = session
            stableMode = UsbMode.PTP
            currentMode = UsbMode.PTP
            val pending = pendingTransition
            pending?.result?.complete(ModeResetEvent)
            pendingTransition = null
        }
    }

    // 切换超时：放弃等待中的切换，并报告上次确认的模式
    suspend fun beginTransition(target: UsbMode): TimedOutEvent {
        return mutex.withLock {
            // Without a matching pending switch nothing changes, but the caller still receives a
            // TimedOutEvent with the last confirmed mode.
            val pending = pendingTransition ?: return@withLock TimedOutEvent(target, stableMode)
            if (pending.target != target) {
                return@withLock TimedOutEvent(target, stableMode)
            }
            currentMode = stableMode
            pendingTransition = null
            // The same event object completes the waiting deferred and is returned to the caller.
            val event = TimedOutEvent(target, stableMode)
            pending.result.complete(event)
            event
        }
    }

    private data class PendingResult(
        val operationSession: Long,
        val target: UsbMode,
        val result: CompletableDeferred<SessionEvent>,
    )
}
