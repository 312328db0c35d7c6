package touch.gesture

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange

class PointerConsumeCoroutine {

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
