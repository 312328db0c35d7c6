/*
 * Renders the body of a photo-import card and picks one of five views by a fixed priority of
 * flags: scan progress, a message with a spinner, a photo grid with a thumbnail-loading overlay,
 * an empty notice, or a plain photo grid. The class holds its constructor arguments as properties,
 * and calling it with a ColumnScope draws the view from them. Both grid branches keep a remembered
 * DragMode. They pass it, together with gridState, the drag states and the selection callbacks, to
 * a pointer handler and to the grid content, so gestures and item drawing read the same mode.
 * detectDragSelection is a gesture loop: a tap becomes a click or toggle, a horizontal drag
 * toggles each grid index the finger crosses, and a vertical drag is left unconsumed so the grid
 * can scroll.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import kotlin.math.abs
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * MTP 导入界面的卡片内容：按状态显示扫描进度、提示消息、空结果或照片网格。
 *
 * 照片网格支持拖动多选，并在后台加载缩略图时显示进度遮罩。
 */
class MtpImportContent(
    scanning: Boolean,
    showMessage: Boolean,
    gridVisible: Boolean,
    photos: List<*>,
    gridState: LazyGridState,
    dragStartState: MutableState<Boolean>,
    dragEndState: MutableState<Offset>,
    selectedIndex: Int,
    onItemClick: ((Int) -> Unit)?,
    onSelectionChange: (Int) -> Unit,
    currentFolder: String,
    photoCount: Int,
    message: String,
    gridSpacing: Dp,
    multiSelect: Boolean,
    thumbsLoading: Boolean,
    onLoadMore: () -> Unit,
    gridOffset: MutableState<Offset>,
    dragMode: MutableState<Boolean>,
    totalCount: Int,
    loadedCount: Int,
) {
    /**
     * The plain values are fixed once the object is built. The MutableState properties are shared
     * holders whose contents the gesture code and the caller can change between frames.
     */
    val scanning = scanning
    val showMessage = showMessage
    val gridVisible = gridVisible
    val photos = photos
    val gridState = gridState
    val dragStartState = dragStartState
    val dragEndState = dragEndState
    val selectedIndex = selectedIndex
    val onItemClick = onItemClick
    val onSelectionChange = onSelectionChange
    val currentFolder = currentFolder
    val photoCount = photoCount
    val message = message
    val gridSpacing = gridSpacing
    val multiSelect = multiSelect
    val thumbsLoading = thumbsLoading
    val onLoadMore = onLoadMore
    val gridOffset = gridOffset
    val dragMode = dragMode
    val totalCount = totalCount
    val loadedCount = loadedCount

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Box(modifier = Modifier.fillMaxSize().padding(8.dp), contentAlignment = Alignment.TopStart) {
            // Branch order decides the view. For example, if scanning is true and photos is
            // non-empty, only the scan progress shows.
            when {
                scanning -> {
                    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color(0xFFFF8800))
                        Spacer(modifier = Modifier.height(12.dp))
                        Text("正在扫描相册...", color = Color(0xFF8B4513), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // The folder line and its spacer appear only while a folder name is known.
                        if (currentFolder.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text("当前文件夹: $currentFolder", color = Color(0xFF8B4513).copy(alpha = 0.7f), fontSize = 12.sp)
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        Text("已发现 $photoCount 张照片", color = Color(0xFF8B4513).copy(alpha = 0.7f), fontSize = 12.sp)
                    }
                }
                showMessage -> {
                    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color(0xFFFF8800))
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(message, color = Color(0xFF8B4513), fontSize = 13.sp)
                    }
                }
                // This branch needs gridVisible. With gridVisible false and a non-empty list, the
                // else branch draws a grid that has no loading overlay and no onLoadMore.
                gridVisible && photos.isNotEmpty() -> {
                    // 拖动多选的当前模式
                    val dragSelectMode = remember { mutableStateOf(DragMode.NONE) }
                    Box(
                        modifier = Modifier.fillMaxSize().pointerInput(Unit, GridPointerInputHandler(dragStartState, dragEndState, dragSelectMode, gridState, selectedIndex, onSelectionChange, onItemClick))
                    ) {
                        // Three fixed columns lay items out row by row, so index 7 sits in row 2,
                        // column 1 (counting from 0).
                        LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize(), state = gridState, horizontalArrangement = Arrangement.spacedBy(gridSpacing), verticalArrangement = Arrangement.spacedBy(gridSpacing)) {
                            PhoneGalleryGridContent(photos, multiSelect, thumbsLoading, dragSelectMode, gridOffset, dragMode, gridState, selectedIndex, showMessage, onLoadMore).invoke(this)
                        }
                        // 后台加载遮罩
                        if (thumbsLoading) Column(
                            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).background(Color(0xFFFF8800).copy(alpha = 0.9f), RoundedCornerShape(0.dp, 0.dp, 8.dp, 8.dp)).padding(8.dp),
                            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("正在后台加载缩略图", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            // The guard avoids dividing by zero while the total is still 0. For
                            // example, 30 loaded of 120 gives a progress of 0.25.
                            LinearProgressIndicator(progress = if (totalCount > 0) loadedCount.toFloat() / totalCount else 0f, modifier = Modifier.fillMaxWidth().height(4.dp), color = Color.White)
                            Text("$loadedCount / $totalCount", color = Color.White.copy(alpha = 0.8f), fontSize = 10.sp)
                        }
                    }
                }
                // This is reached when the list is empty, as long as neither scanning nor
                // showMessage is set.
                photos.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("未找到照片", color = Color(0xFF8B4513).copy(alpha = 0.6f), fontSize = 14.sp) }
                }
                else -> {
                    // 拖动多选的当前模式
                    val dragSelectMode = remember { mutableStateOf(DragMode.NONE) }
                    Box(
                        modifier = Modifier.fillMaxSize().pointerInput(Unit, GridPointerInputHandler(dragStartState, dragEndState, dragSelectMode, gridState, selectedIndex, onSelectionChange, onItemClick))
                    ) {
                        LazyVerticalGrid(columns = GridCells.Fixed(3), state = gridState, horizontalArrangement = Arrangement.spacedBy(gridSpacing), verticalArrangement = Arrangement.spacedBy(gridSpacing)) {
                            GalleryGridContent(photos, multiSelect, thumbsLoading, dragSelectMode, gridOffset, dragMode, gridState, selectedIndex).invoke(this)
                        }
                    }
                }
            }
        }
    }
}

/** 拖动手势的方向：横向拖动用于多选，纵向拖动留给网格滚动。 */
enum class DragMode { NONE, HORIZONTAL, VERTICAL }

/**
 * 照片网格的点击与拖动多选：点击选中条目（无点击回调时切换其选中状态），横向拖动时依次切换经过的条目，
 * 纵向拖动不消费事件，留给网格滚动。dragging 与 touchPoint 供条目绘制拖动高亮。
 */
suspend fun PointerInputScope.detectDragSelection(
    dragging: MutableState<Boolean>,
    touchPoint: MutableState<Offset>,
    mode: MutableState<DragMode>,
    gridState: LazyGridState,
    spacingPx: Int,
    onToggle: (Int) -> Unit,
    onClick: ((Int) -> Unit)?
) = awaitEachGesture {
    // requireUnconsumed = false lets the gesture start even if an item already consumed the press.
    // Each new gesture resets the mode before any movement is read.
    val down = awaitFirstDown(requireUnconsumed = false)
    mode.value = DragMode.NONE
    touchPoint.value = down.position
    // lastIndex stops repeated toggles while the finger stays on one cell. Moving across cells 3,
    // 4 and back to 3 still toggles 3 twice, because only the last cell is remembered.
    var lastIndex = -1
    while (true) {
        // The loop ends when the tracked pointer leaves the event or is released. Either way,
        // control goes to the tap check below.
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        val delta = change.position - down.position
        // The direction is chosen once per gesture, on the first move past touchSlop. A delta of
        // (30, 10) gives HORIZONTAL, while a tie such as (10, 10) gives VERTICAL because the
        // comparison is strict.
        if (mode.value == DragMode.NONE && delta.getDistance() > viewConfiguration.touchSlop) {
            mode.value = if (abs(delta.x) > abs(delta.y)) DragMode.HORIZONTAL else DragMode.VERTICAL
            // Only a horizontal drag raises the dragging flag that items use for their highlight.
            dragging.value = mode.value == DragMode.HORIZONTAL
        }
        if (mode.value == DragMode.HORIZONTAL) {
            // Consuming the change keeps the grid from scrolling during a horizontal selection.
            // Vertical moves are never consumed here.
            change.consume()
            touchPoint.value = change.position
            val index = findGridIndexAt(spacingPx, change.position, gridState)
            // Indices outside 0 until totalItemsCount are ignored, so a touch between or beyond
            // items toggles nothing.
            if (index in 0 until gridState.layoutInfo.totalItemsCount && index != lastIndex) {
                lastIndex = index
                onToggle(index)
            }
        }
    }
    // If the mode is still NONE, the finger never moved past the slop, so the gesture counts as a
    // tap at the down position. It calls onClick when one is given and onToggle otherwise.
    if (mode.value == DragMode.NONE) {
        val index = findGridIndexAt(spacingPx, down.position, gridState)
        if (index in 0 until gridState.layoutInfo.totalItemsCount) (onClick ?: onToggle)(index)
    }
    // Both states are cleared at the end of every gesture, drag or tap, so the highlight goes away
    // and the next gesture starts from NONE.
    dragging.value = false
    mode.value = DragMode.NONE
}
