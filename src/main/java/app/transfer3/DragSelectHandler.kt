package app.transfer3

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class DragSelectHandler(
    private val dragOffset: MutableFloatState,
    private val slop: Int,
    private val limit: Int,
    private val selectedIndex: MutableIntState
) : PointerInputEventHandler {

    /**
     * dragOffset starts at 0 and accumulates horizontal deltas, so it is the drag distance.
     * SwipeCounterReset reads it together with slop and limit.
     */
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = {
                dragOffset.floatValue = 0f
            },
            onDragEnd = SwipeCounterReset(dragOffset, slop, limit, selectedIndex),
            onHorizontalDrag = { _, amount ->
                dragOffset.floatValue += amount
            }
        )
    }
}
