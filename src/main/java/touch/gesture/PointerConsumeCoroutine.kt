package touch.gesture

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.coroutines.Continuation

/** Kind 0 runs consumeAll, any other kind waitForUp (AwaitPointerHandler passes kind 1 and no completion). */
class PointerConsumeCoroutine(private val kind: Int = 0) : (AwaitPointerEventScope, Continuation<in Unit>) -> Any? {
    constructor(kind: Int, completion: Continuation<*>?) : this(kind)

    private val block: suspend AwaitPointerEventScope.() -> Unit = { if (kind == 0) consumeAll() else waitForUp() }

    /** The awaitPointerEventScope block as the JVM sees it: runs block on the scope and returns its result or the suspension marker. */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: AwaitPointerEventScope, completion: Continuation<in Unit>): Any? =
        (block as (AwaitPointerEventScope, Continuation<in Unit>) -> Any?)(scope, completion)

    /**
     * Consumes every change of each following pointer event; never returns.
     */
    suspend fun AwaitPointerEventScope.consumeAll(): Nothing {
        // Exits only when the surrounding coroutine is cancelled.
        while (true) {
            val event: PointerEvent = awaitPointerEvent()
            event.changes.forEach { it.consume() }
        }
    }

    /**
     * Waits until all pointers are up, or returns null if the gesture is cancelled.
     */
    suspend fun AwaitPointerEventScope.waitForUp(): PointerInputChange? {
        // Null also covers the library's cancellation cases: the up was consumed elsewhere or the
        // pointer left the bounds.
        return waitForUpOrCancellation()
    }
}
