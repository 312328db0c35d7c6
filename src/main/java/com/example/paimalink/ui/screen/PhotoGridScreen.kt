/*
 * Renders a camera photo grid grouped into hour sections, or a loading or empty view when there
 * are no items. PhotoGridScreen loads per-photo upload counts through produceState and passes
 * everything to PhotoGridContent, which builds a three-column LazyVerticalGrid. Each hour group in
 * that grid is a full-width header followed by its photo cards, unless the group is collapsed. The
 * same flat index walk over groupedPhotos runs twice: once to find which group owns the first
 * visible item for the sticky header, and once while building the grid. Both walks count a
 * collapsed group as one slot and an open group as one plus its size. Hour keys go out to
 * onToggleHour as strings and come back through the collapsed key sets, which are parsed back to
 * Long.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.transfer3.PhotoCacheManager
import app.camera.UsbCameraSession
import kotlinx.coroutines.CoroutineScope
import app.camera.cache.GridPhotoItem
import app.camera3.PhotoUploadManager
import app.camera3.UploadQueueManager

@Composable
fun AutoScrollToNewPhotos(list: List<Any>, autoScrollEnabled: Boolean, state: LazyGridState) {
        // Keeps the list size from the previous run, so only growth triggers a scroll; a shrink or
        // a flag change alone does not.
        val lastCountState = remember { mutableIntStateOf(0) }
        val lastTimestampState = remember { mutableLongStateOf(0L) }
        LaunchedEffect(list.size, autoScrollEnabled) {
            // The stored count starts at 0, so the first run with a non-empty list and the flag on
            // also scrolls to the top. Example: a size change from 10 to 13 with the flag on
            // scrolls, but a change from 13 to 12 does not.
            if (autoScrollEnabled && list.size > lastCountState.intValue) {
                state.animateScrollToItem(0)
            }
            // Updated even when scrolling is off, so photos that arrived while it was off do not
            // cause a scroll when it is turned back on.
            lastCountState.intValue = list.size
            lastTimestampState.longValue = System.currentTimeMillis()
        }
}

@Composable
fun DoNotPrintBadge(scope: BoxScope, enabled: Boolean) {
        if (enabled) {
            // Pinned to the bottom-start corner of the caller's Box through its BoxScope, with a
            // 24dp bottom offset from the card's edge.
            Box(
                modifier = with(scope) { Modifier.align(Alignment.BottomStart) }
                    .padding(start = 4.dp, bottom = 24.dp)
                    .background(Color(0xFF666666).copy(alpha = 0.9f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text(
                    text = "不打",
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 11.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
            }
        }
}

@Composable
fun EmptyStateView(hasPhotos: Boolean, loadingProgress: String) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The caller passes hasMore || isLoading here, so the progress view replaces the empty
            // message while data may still arrive.
            if (hasPhotos) {
                // 从进度文本中解析 "当前/总数"，当前值不超过总数
                val range = remember(loadingProgress) {
                    // Example: "Loading 30/120 photos" has its slash at index 10, with spaces at 7
                    // and 14. That gives the tokens "30" and "120" and the pair (30, 120).
                    val slashIndex = loadingProgress.lastIndexOf('/')
                    // Needs at least one character on each side of the last slash; the numbers are
                    // read from the space-delimited token around it.
                    if (slashIndex > 0 && slashIndex != loadingProgress.lastIndex) {
                        val spaceBefore = loadingProgress.lastIndexOf(' ', slashIndex - 1)
                        val start = if (spaceBefore >= 0) spaceBefore + 1 else 0
                        val spaceAfter = loadingProgress.indexOf(' ', slashIndex + 1)
                        val end = if (spaceAfter < 0) loadingProgress.length else spaceAfter
                        val current = loadingProgress.substring(start, slashIndex).trim().toIntOrNull()
                        if (current != null) {
                            val total = loadingProgress.substring(slashIndex + 1, end).trim().toIntOrNull()
                            // A zero total would divide by zero in the progress lambda and is
                            // rejected, as is a negative current. A current above the total is
                            // clamped, so "150/120" gives (120, 120).
                            if (total != null && current >= 0 && total > 0) {
                                Pair(current.coerceAtMost(total), total)
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Falls back to a fixed placeholder while no progress text has been supplied.
                    Text(
                        text = if (loadingProgress.isNotEmpty()) loadingProgress else "加载照片中...",
                        color = Color(0xFFCC8844),
                        fontSize = 14.sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                    // The bar is drawn only when parsing produced a pair; otherwise only the text
                    // is shown.
                    if (range != null) {
                        val (current, total) = range
                        LinearProgressIndicator(
                            progress = { current.toFloat() / total.toFloat() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp),
                            color = Color(0xFFFF8800),
                            trackColor = androidx.compose.ui.graphics.Color(0xFFFFE0B2)
                        )
                    }
                }
            } else {
                // Reached only when there are no items, no further pages and no load running.
                Text(
                    text = "相机内暂无照片\n拍摄后将自动显示",
                    color = Color(0xFFCC8844),
                    fontSize = 14.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            }
        }
}

@Composable
fun FilenameOverlay(scope: BoxScope, filename: String) {
            // A single-line caption across the bottom of the caller's Box, on a translucent black
            // strip; long names are cut with an ellipsis.
            Box(
                modifier = with(scope) { Modifier.align(Alignment.BottomCenter) }.fillMaxWidth(),
                contentAlignment = Alignment.BottomCenter
            ) {
                Text(
                    text = filename,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.6f))
                        .padding(horizontal = 2.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = 8.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
}

@Composable
fun LoadingMoreIndicator() {
                // A full-width spinner with a label; PhotoGridContent adds it as the last,
                // full-span item only when its theme flag is set.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(32.dp),
                            color = Color(0xFFFF8800),
                            strokeWidth = 3.dp
                        )
                        Text(
                            text = "加载更多照片中...",
                            color = Color(0xFFCC8844),
                            fontSize = 14.sp
                        )
                    }
                }
}

@Composable
fun PhotoCardItem(
    photo: GridPhotoItem,
    groupedPhotos: Map<String, Int>,
    uploadQueue: UploadQueueManager,
    selectionMode: Boolean,
    photoCacheManager: PhotoCacheManager,
    cameraService: UsbCameraSession,
    photoGridItems: List<Any>,
    gridState: LazyGridState,
    scope: CoroutineScope,
    onPhotoClick: (GridPhotoItem, Int) -> Unit,
    onScrollPositionChanged: (Int, Int) -> Unit
) {
    // A square card. On tap, the photo's position comes from indexOf on photoGridItems, a linear
    // search that yields -1 if the photo is not in that list.
    Card(
        modifier = Modifier
            .aspectRatio(1f)
            .clickable {
                // Outside selection mode, the grid's first visible index and scroll offset are
                // passed out before the click callback runs.
                if (!selectionMode) {
                    onScrollPositionChanged(gridState.firstVisibleItemIndex, gridState.firstVisibleItemScrollOffset)
                }
                onPhotoClick(photo, photoGridItems.indexOf(photo))
            },
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // photoCardContent returns a content lambda, which is invoked here with the Card's
        // ColumnScope as its receiver.
        photoCardContent(photoCacheManager, cameraService, photo, groupedPhotos, uploadQueue)(this)
        Box(modifier = Modifier.fillMaxSize()) {
            // Drawn after the card content (thumbnail and caption), so the badge sits above it where they overlap.
            DoNotPrintBadge(this, uploadQueue.isDoNotPrint(photo))
        }
    }
}

@Composable
fun PhotoGridContent(
    photoGridItems: List<Any>,
    groupedPhotos: Map<Long, List<GridPhotoItem>>,
    collapsedTransferHourKeys: Set<String>,
    collapsedCaptureHourKeys: Set<String>,
    photoGridItemsSource: List<Any>,
    uploadStates: Map<String, Int>,
    uploadQueue: UploadQueueManager,
    selectionMode: Boolean,
    photoCacheManager: PhotoCacheManager,
    cameraService: UsbCameraSession,
    scope: CoroutineScope,
    onPhotoClick: (GridPhotoItem, Int) -> Unit,
    onScrollPositionChanged: (Int, Int) -> Unit,
    onToggleHour: (String) -> Unit,
    columnCount: Int,
    selectedCount: Int,
    item: GridPhotoItem?,
    autoScrollEnabled: Boolean,
    showThumbnails: Boolean,
    theme: Boolean,
    itemActions: () -> Unit,
    gridState: LazyGridState
) {
    // Selection mode switches to the capture-hour set. Keys that do not parse as Long are dropped,
    // e.g. {"3600000", "x"} becomes {3600000}.
    val headerCollapsed = remember(selectionMode, collapsedTransferHourKeys, collapsedCaptureHourKeys) {
        (if (selectionMode) collapsedCaptureHourKeys else collapsedTransferHourKeys).mapNotNull { it.toLongOrNull() }.toSet()
    }
    AutoScrollToNewPhotos(photoGridItems, selectionMode, gridState)
    // 当前第一个可见项所属的小时分组
    val currentDateLabel by remember(groupedPhotos, headerCollapsed) {
        // Re-evaluated whenever gridState.firstVisibleItemIndex changes, and rebuilt when the
        // groups or the collapsed set change.
        derivedStateOf {
            val firstVisible = gridState.firstVisibleItemIndex
            var itemIndex = 0
            var section: DateSection? = null
            for ((hourKey, photos) in groupedPhotos) {
                // Stops once a header lies past the first visible item, leaving the last group
                // whose header is at or before it. Example: with open groups of 5 and 3 photos,
                // the headers sit at 0 and 6; a first visible index of 4 gives the first group,
                // and 7 gives the second.
                if (itemIndex > firstVisible) break
                section = DateSection(hourKey, photos.size, itemIndex)
                // A collapsed group occupies only its header slot; the grid builder below must
                // count the same way or headerIndex will point at the wrong item.
                itemIndex += if (hourKey in headerCollapsed) 1 else 1 + photos.size
            }
            // Null when groupedPhotos is empty.
            section
        }
    }
    // rememberUpdatedState lets the effect below, keyed only on gridState, read current values
    // without restarting when they change.
    val latestShowThumbnails by rememberUpdatedState(showThumbnails)
    val latestTheme by rememberUpdatedState(theme)
    val latestItemActions by rememberUpdatedState(itemActions)
    LaunchedEffect(gridState) {
        // 滚动到列表末尾时触发加载
        snapshotFlow { gridState.layoutInfo }
            .collect { layoutInfo ->
                val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return@collect
                // Layouts with no visible items are skipped by the early return above. Otherwise
                // the callback runs when the last visible index reaches the final item, thumbnails
                // are on, and the theme flag, which also adds the loading item, is off.
                if (latestShowThumbnails && !latestTheme && lastVisibleIndex >= layoutInfo.totalItemsCount - 1) {
                    latestItemActions()
                }
            }
    }
    // With no section, the label is empty and the index is -1, which matches no grid index. In
    // that case no in-grid header is hidden and no sticky header is drawn.
    val headerLabel = currentDateLabel?.let { formatHourRange(it.count, it.hourKey) } ?: ""
    val headerIndex = currentDateLabel?.firstIndex ?: -1
    // 该小时标题位于顶部时由悬浮标题代替显示
    val isHeaderAtTop = gridState.firstVisibleItemIndex == headerIndex
    Box(modifier = Modifier.fillMaxSize()) {
        // Headers and the loading indicator span every column via maxLineSpan; each photo takes
        // one cell.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(start = 4.dp, top = 24.dp, end = 4.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Repeats the walk in currentDateLabel, so itemIndex holds each header's flat index
            // for comparison with headerIndex.
            var itemIndex = 0
            groupedPhotos.forEach { (hourKey, photos) ->
                val collapsed = hourKey in headerCollapsed
                // The header of the top group is made transparent rather than removed while the
                // sticky copy covers it, so item indices and layout stay the same.
                val headerAlpha = if (itemIndex == headerIndex && isHeaderAtTop) 0f else 1f
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // The Long hour key is sent as a string and returns through the collapsed key
                    // sets, where headerCollapsed parses it back.
                    TimeHeaderItem(hourKey, photos.size, headerAlpha, collapsed) { onToggleHour(hourKey.toString()) }
                }
                itemIndex++
                if (!collapsed) {
                    items(photos) { photo ->
                        PhotoCardItem(
                            photo,
                            uploadStates,
                            uploadQueue,
                            autoScrollEnabled,
                            photoCacheManager,
                            cameraService,
                            photoGridItemsSource,
                            gridState,
                            scope,
                            onPhotoClick,
                            onScrollPositionChanged
                        )
                    }
                    itemIndex += photos.size
                }
            }
            // Appended after all groups, so it shifts no header index computed above.
            if (theme) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    LoadingMoreIndicator()
                }
            }
        }
        // Copied to a local val so the null check can smart-cast it.
        val section = currentDateLabel
        if (headerLabel.isNotEmpty() && section != null) {
            // Drawn after the grid in the same Box, so it overlays the grid's top edge.
            StickyTimeHeader(
                this,
                headerLabel,
                headerCollapsed.contains(section.hourKey),
                { onToggleHour(section.hourKey.toString()) }
            )
        }
    }
}

/**
 * 照片网格屏幕
 *
 * 使用LazyVerticalGrid实现照片网格展示
 * 每行3张正方形照片
 */
@Composable
fun PhotoGridScreen(
    photoGridItems: List<GridPhotoItem>,
    groupedPhotos: Map<Long, List<GridPhotoItem>>,
    collapsedTransferHourKeys: Set<String>,
    collapsedCaptureHourKeys: Set<String>,
    photoGridItemsSource: List<Any>,
    hasMore: Boolean,
    isLoading: Boolean,
    loadingProgress: String,
    columnCount: Int,
    selectionMode: Boolean,
    photoCacheManager: PhotoCacheManager,
    cameraService: UsbCameraSession,
    uploadManager: PhotoUploadManager,
    uploadQueue: UploadQueueManager,
    scope: CoroutineScope,
    onPhotoClick: (GridPhotoItem, Int) -> Unit,
    onScrollPositionChanged: (Int, Int) -> Unit,
    onToggleHour: (String) -> Unit,
    selectedCount: Int,
    totalCount: Int,
    item: GridPhotoItem?,
    autoScrollEnabled: Boolean,
    showThumbnails: Boolean,
    itemActions: () -> Unit,
    gridState: LazyGridState
) {
    // Counts start as an empty map and are recomputed only when columnCount or the item count
    // changes. A change inside a list of unchanged size does not refresh them.
    val uploadStates by produceState(
        initialValue = emptyMap<String, Int>(),
        key1 = columnCount,
        key2 = photoGridItems.size
    ) {
        value = uploadManager.countUploadedPerPhoto(photoGridItems)
    }
    // An empty list shows either progress or the empty message, depending on whether more data may
    // still arrive.
    if (photoGridItems.isEmpty()) {
        EmptyStateView(hasMore || isLoading, loadingProgress)
    } else {
        PhotoGridContent(photoGridItems, groupedPhotos, collapsedTransferHourKeys, collapsedCaptureHourKeys, photoGridItemsSource, uploadStates, uploadQueue, selectionMode, photoCacheManager, cameraService, scope, onPhotoClick, onScrollPositionChanged, onToggleHour, selectedCount, totalCount, item, hasMore, autoScrollEnabled, showThumbnails, itemActions, gridState)
    }
}

@Composable
fun StickyTimeHeader(scope: BoxScope, title: String, expanded: Boolean, onClick: () -> Unit) {
    // Aligned to the top of the enclosing Box and slightly translucent, so grid content stays
    // visible beneath it.
    Card(
        modifier = with(scope) { Modifier.fillMaxWidth().align(Alignment.TopStart) }
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = androidx.compose.ui.graphics.Color(0xFFFFF5E6).copy(alpha = 0.95f)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = title, modifier = Modifier.weight(1f))
            // ExpandMore is shown when the flag is true; PhotoGridContent passes whether the group
            // is collapsed.
            Icon(
                imageVector = if (expanded) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess,
                contentDescription = null
            )
        }
    }
}

@Composable
fun TimeHeaderItem(hourTimestamp: Long, photoCount: Int, alpha: Float, expanded: Boolean, onClick: () -> Unit) {
    // The graphicsLayer alpha only hides the row visually: it keeps its space and stays clickable
    // at alpha 0.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .graphicsLayer { this.alpha = alpha }
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        val label = formatHourRange(photoCount, hourTimestamp)
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color(0xFF999999),
            fontSize = 11.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
            textAlign = androidx.compose.ui.text.style.TextAlign.Start
        )
        // The same icon rule as the sticky header applies, and the content description also
        // follows the flag.
        Icon(
            imageVector = if (expanded) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess,
            contentDescription = if (expanded) "展开该小时" else "折叠该小时",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFFF8800)
        )
    }
}

fun formatHourRange(photoCount: Int, hourTimestamp: Long): String {
    // Calendar.getInstance uses the default time zone, so the displayed hour depends on the
    // device's zone setting.
    val cal = java.util.Calendar.getInstance()
    cal.timeInMillis = hourTimestamp
    val hour = cal.get(java.util.Calendar.HOUR_OF_DAY)
    val day = cal.get(java.util.Calendar.DAY_OF_MONTH)
    // Calendar months are zero-based, hence the +1.
    val month = cal.get(java.util.Calendar.MONTH) + 1
    // The end hour is hour + 1 without wrapping, so hour 23 gives "23:00-24:00". Example: hour 9
    // with 12 photos ends in "09:00-10:00 (12张)".
    return "${month}月${day}日 ${String.format(java.util.Locale.getDefault(), "%02d", hour)}:00-${String.format(java.util.Locale.getDefault(), "%02d", hour + 1)}:00 ($photoCount" + "张)"
}
