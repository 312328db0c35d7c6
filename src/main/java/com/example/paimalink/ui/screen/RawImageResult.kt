/*
 * Handles one pointer gesture from first down to release. Throughout the gesture it writes the
 * gesture's state into the shared isDragging, dragOffset and gestureAxis holders so the caller can
 * react to it. The axis is chosen once, when the pointer first moves more than 10 px from the down
 * position, and stays locked until release. Release clears the flags. If the total travel stayed
 * under 5 px, the release position is resolved through findGridIndexAt and treated as a tap.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

/**
 * 网格手势：轻点选中一项；横向拖动时按位置连续选择（每 32ms 最多一次），纵向拖动交给网格滚动。
 */
internal suspend fun AwaitPointerEventScope.awaitRawImageResult(
    isDragging: MutableState<Boolean>,
    dragOffset: MutableState<Offset>,
    gestureAxis: MutableState<DragMode>,
    gridState: LazyGridState,
    startIndex: Int,
    onTap: (Int) -> Unit,
    onDragSelect: (Int) -> Unit
) {
    val down = awaitFirstDown()
    val startPos = down.position
    isDragging.value = true
    dragOffset.value = startPos
    var intentLocked = false
    var lastTouchedIndex = -1
    var lastUpdateTime = 0L
    var currentPos = startPos
    // The loop starts from the event after the down returned by awaitFirstDown.
    var event = awaitPointerEvent()
    while (true) {
        val change = event.changes.firstOrNull()
        // A missing change or a lifted pointer ends the gesture. A tap uses the cell under the
        // final position, so a 3 px wobble still taps the cell where the finger lifted.
        if (change == null || !change.pressed) {
            isDragging.value = false
            gestureAxis.value = DragMode.NONE
            val totalMove = (currentPos - startPos).getDistance()
            if (totalMove < 5f) {
                val index = findGridIndexAt(startIndex, currentPos, gridState)
                if (index >= 0) onTap(index)
            }
            break
        }
        currentPos = change.position
        dragOffset.value = currentPos
        val move = currentPos - startPos
        val dist = move.getDistance()
        if (!intentLocked && dist > 10f) {
            val absX = abs(move.x)
            val absY = abs(move.y)
            // Equal components count as horizontal, so a move of (8, -8), about 11.3 px, starts
            // drag selection instead of scrolling.
            gestureAxis.value = if (absX > absY) DragMode.HORIZONTAL
            else if (absY > absX) DragMode.VERTICAL
            else DragMode.HORIZONTAL
            intentLocked = true
        }
        when (gestureAxis.value) {
            DragMode.HORIZONTAL -> {
                // Consuming the change while the axis is horizontal keeps the grid from scrolling
                // during drag selection.
                change.consume()
                if (intentLocked && dist > 10f) {
                    val now = System.currentTimeMillis()
                    if (now - lastUpdateTime >= 32) {
                        lastUpdateTime = now
                        val index = findGridIndexAt(startIndex, currentPos, gridState)
                        // lastTouchedIndex stops repeat callbacks while the pointer stays over the
                        // same cell across throttled updates.
                        if (index >= 0 && index != lastTouchedIndex) {
                            onDragSelect(index)
                            lastTouchedIndex = index
                        }
                    }
                }
            }
            DragMode.VERTICAL -> { /* 不消费，让网格滚动 */ }
            DragMode.NONE -> {}
        }
        event = awaitPointerEvent()
    }
}
