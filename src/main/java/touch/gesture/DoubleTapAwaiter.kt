/*
 * Finds the second tap of a double tap by skipping pointer downs that arrive too soon after the
 * first down.
 */
package touch.gesture

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

class DoubleTapAwaiter(private val downChange: PointerInputChange) {
    /**
     * Waits for the next down that happens at least
     * [ViewConfiguration.doubleTapMinTimeMillis] milliseconds after [downChange].
     */
    suspend fun AwaitPointerEventScope.awaitDoubleTap() : PointerInputChange {
        val initialUptime = downChange.uptimeMillis
        // If the first down is at 1000 ms and the minimum were 40 ms, a down at 1030 ms would be
        // skipped and one at 1050 ms returned; there is no upper time limit.
        val minUptime = initialUptime + viewConfiguration.doubleTapMinTimeMillis

        var change: PointerInputChange
        var eventUptime: Long
        do {
            change = awaitFirstDown()
            eventUptime = change.uptimeMillis
        } while (eventUptime < minUptime)
        return change
    }
}
