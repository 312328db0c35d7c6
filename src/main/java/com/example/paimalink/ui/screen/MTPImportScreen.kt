/*
 * Composes the MTP import screen: a scaffold whose top bar and body are built by function objects
 * from the caller's state and callbacks, plus a grid card that layers selection overlays on a
 * thumbnail. Two helpers map a touch offset onto the lazy grid through its current layout info:
 * one turns a point into a flat item index, the other tests whether a point lies inside a visible
 * item. The screen owns the grid state, drag flag and touch point and hands them down to the body.
 */
package com.example.paimalink.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * 主导入界面
 */
@Composable
fun MTPImportScreen(
    deviceName: String,
    storageList: List<MtpStorageInfo>,
    selectedStorageIndex: Int?,
    photoList: List<PhotoGridItemWithBitmap>,
    isLoading: Boolean,
    loadingText: String,
    selectedCount: Int,
    hasMorePhotos: Boolean,
    isSelectionMode: Boolean,
    isImporting: Boolean,
    title: String?,
    titleRes: Int,
    isPaused: Boolean,
    pageSize: Int,
    columns: Int,
    onBack: () -> Unit,
    onStorageSelect: (Int) -> Unit,
    onPhotoClick: ((Int) -> Unit)?,
    onPhotoToggle: (Int) -> Unit,
    onImportSelected: () -> Unit,
    onLoadMore: () -> Unit,
    onToggleSelectionMode: (() -> Unit)?,
    onSelectAll: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    BackHandler(onBack = onBack)
    val gridState = rememberLazyGridState()
    val touchPoint = remember { mutableStateOf(Offset.Zero) }
    // The drag flag and last touch point are remembered state shared with the body, which receives
    // them as dialogState and progressState.
    val isDragging = remember { mutableStateOf(false) }
    val gridSpacing = 6.dp
    // Converted once from the 6 dp gap so touch math works in pixels; the same gap is also passed
    // in dp to the body.
    val spacingPx = with(LocalDensity.current) { gridSpacing.roundToPx() }
    val coroutineScope = rememberCoroutineScope()
    with(LocalDensity.current) { 33.dp.roundToPx() }

    // Keyed on the grid state and three flags, so the effect is cancelled and restarted with fresh
    // values whenever loading, selection mode or paging availability changes.
    LaunchedEffect(gridState, isLoading, isSelectionMode, hasMorePhotos) {
        LoadMoreEffect(gridState, isLoading, isSelectionMode, hasMorePhotos, onLoadMore)
    }

    // The top bar gets !isPaused, the inverse of the paused flag that the body receives as is.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            MtpImportScaffold(
                deviceName, onBack, onToggleSelectionMode, isLoading, isSelectionMode, !isPaused, photoList,
                selectedCount, onSelectAll, onDelete
            ).invoke(currentComposer, 0)
        },
        content = { paddingValues ->
            MTPImportScreenContent(
                items = storageList,
                selectedIndex = selectedStorageIndex,
                isLoading = isLoading,
                isImporting = isImporting,
                isPaused = isPaused,
                onChipSelected = onStorageSelect,
                selectedItems = photoList,
                gridState = gridState,
                dialogState = isDragging,
                progressState = touchPoint,
                spacingPx = spacingPx,
                onPrimaryClick = onPhotoClick,
                onSecondaryClick = onPhotoToggle,
                title = title,
                titleRes = titleRes,
                subtitle = loadingText,
                spacing = gridSpacing,
                showHeader = isSelectionMode,
                hasMorePhotos = hasMorePhotos,
                onLoadMore = onLoadMore,
                pageSize = pageSize,
                onBack = onBack,
                onImportSelected = onImportSelected,
                columns = columns,
                selectedCount = selectedCount
            ).invoke(paddingValues)
        }
    )
}

/**
 * 照片网格项组件
 */
@Composable
fun PhotoGridItem(
    photo: PhotoGridItemWithBitmap,
    isSelected: Boolean,
    position: Int,
    isImported: Boolean,
    isSelectionMode: Boolean,
    modifier: Modifier = Modifier
) {
    val pressedState = remember { mutableStateOf(false) }

    // The aspect ratio makes the card square, its height matching the width set by the grid cell.
    Card(
        modifier = modifier.aspectRatio(1f),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        PhotoGridCardContent(
            photo = photo,
            isSelected = isSelected,
            isSelectionMode = isSelectionMode,
            isImported = isImported
        )
    }
}

/**
 * 根据触摸点查找条目索引
 */
fun findGridIndexAt(
    spacingPx: Int,
    offset: Offset,
    gridState: LazyGridState
): Int {
    val layoutInfo = gridState.layoutInfo
    val viewportStartOffset = layoutInfo.viewportStartOffset
    val info = layoutInfo.visibleItemsInfo.firstOrNull()
    if (info != null) {
        val itemWidth = info.size.width
        val itemHeight = info.size.height
        // Touch y is moved into the coordinate space of the item offsets, measured from the first
        // visible item's top, then divided by the row pitch; every cell is assumed to share the
        // first visible item's size.
        val rowIndex = ((offset.y + viewportStartOffset - info.offset.y) / (itemHeight + spacingPx))
            .toInt()
        // Column comes from the raw x, so with 100 px cells and 6 px gaps a touch at x 215 gives
        // 215 / 106, truncated to column 2.
        val columnIndex = (offset.x / (itemWidth + spacingPx))
            .toInt()
        // 网格每行 3 列
        if (columnIndex < 3 && columnIndex >= 0 && rowIndex >= 0) {
            // info.index / 3 is the row of the first visible item; for example, first visible
            // index 7, row offset 2 and column 1 give (2 + 2) * 3 + 1 = 13.
            return (info.index / 3 + rowIndex) * 3 + columnIndex
        }
    }
    // Returns -1 when no item is visible or the computed row or column falls outside the accepted
    // range.
    return -1
}

/**
 * 判断触摸点是否在条目范围内
 */
fun isPointInItem(
    index: Int,
    offset: Offset,
    gridState: LazyGridState
): Boolean {
    val layoutInfo = gridState.layoutInfo
    // Only visible items are searched, so an index scrolled out of view yields false.
    val info = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
    if (info != null) {
        val viewportStartOffset = layoutInfo.viewportStartOffset
        // Shifted by the viewport start offset to match the item offsets, while x is used
        // unshifted; the edges are inclusive, so a point on a border counts as inside.
        val touchY = offset.y + viewportStartOffset
        val top = info.offset.y.toFloat()
        val bottom = info.size.height + top
        val inVertical = touchY in top..bottom
        val left = info.offset.x.toFloat()
        val right = info.size.width + left
        val touchX = offset.x
        if (inVertical && touchX in left..right) {
            return true
        }
    }
    return false
}

/**
 * 照片网格项的卡片内容：缩略图（未加载时为灰色占位），底部文件名；选中时叠加橙色遮罩与对勾，
 * 拖动经过时叠加白色高亮。
 */
@Composable
fun PhotoGridCardContent(
    photo: PhotoGridItemWithBitmap,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    isImported: Boolean
) {
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().background(Color(0xFF9E9E9E))) {
            // Weight gives the image area all the remaining height, leaving the label its natural
            // height at the bottom.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                photo.thumbnail?.let {
                    Image(it.asImageBitmap(), photo.photoInfo.filename, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            PhotoGridItemLabel(photo)
        }
        // Later boxes draw on top, so the white selection-mode wash sits under the orange selected
        // tint and the check icon.
        if (isSelectionMode) Box(Modifier.matchParentSize().background(Color.White.copy(alpha = 0.4f)))
        if (isSelected) {
            Box(Modifier.matchParentSize().background(Color(0xFFFF8800).copy(alpha = 0.3f)))
            Icon(Icons.Filled.CheckCircle, null, tint = Color(0xFFFF8800), modifier = Modifier.align(Alignment.TopEnd).padding(4.dp))
        }
    }
}
