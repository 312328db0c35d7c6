/*
 * Builds the lazy grid's items from hour-grouped photos: for each group it emits a full-width
 * header, then the group's photos unless the group key is in selectedKeys, and finally a
 * full-width loading item when hasMore is set. The builder is a function object, so a caller can
 * pass an instance directly as the grid's content lambda. Every constructor value is forwarded
 * untouched to the header and cell composables.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.items
import grid.GridItemHandler
import imaging.ImageLoader
import kotlinx.coroutines.CoroutineScope
import app.camera.cache.GridPhotoItem
import store.NamespaceLabelStore

class LazyGridContentBuilder(
    private val groupedPhotos: Map<Long, List<GridPhotoItem>>,
    private val hasMore: Boolean,
    private val selectedKeys: Set<Long>,
    private val columnCount: Int,
    private val selectionMode: Boolean,
    private val onToggle: (GridPhotoItem) -> Unit,
    private val timeLabels: Map<Long, String>,
    private val imageLoader: ImageLoader,
    private val isDarkTheme: Boolean,
    private val theme: NamespaceLabelStore,
    private val itemActions: GridItemHandler,
    private val pendingItems: List<GridPhotoItem>,
    private val gridState: LazyGridState,
    private val coroutineScope: CoroutineScope,
    private val onSaveScrollPosition: (Int, Int) -> Unit,
    private val onPhotoClick: (GridPhotoItem, Int) -> Unit
) : (LazyGridScope) -> Unit {
    override operator fun invoke(scope: LazyGridScope) {
        // Running flat grid index of the next header, counting headers and shown photos.
        var startIndex = 0

        groupedPhotos.forEach { (hour, photos) ->
            val isCollapsed = selectedKeys.contains(hour)
            // A group whose key is in selectedKeys shows only its header, yet the header still
            // receives the full photo list.
            val displayPhotos = if (isCollapsed) emptyList() else photos
            val groupStartIndex = startIndex

            // 添加小时标题
            scope.item(
                key = "hour_header_$hour",
                span = { GridItemSpan(maxLineSpan) }
            ) {
                PhotoGridItemContent(
                    hour = hour,
                    photos = photos,
                    startIndex = groupStartIndex,
                    columns = columnCount,
                    selectionMode = selectionMode,
                    selected = isCollapsed,
                    onSelectionChange = onToggle
                )
            }

            // 添加该小时组的所有照片
            scope.items(
                displayPhotos,
                key = { photo -> photo.id }
            ) { item ->
                GalleryGridItemContent(
                    item = item,
                    timeLabels = timeLabels,
                    imageLoader = imageLoader,
                    isDarkTheme = isDarkTheme,
                    theme = theme,
                    itemActions = itemActions,
                    pendingItems = pendingItems,
                    gridState = gridState,
                    coroutineScope = coroutineScope,
                    onSaveScrollPosition = onSaveScrollPosition,
                    onClick = onPhotoClick
                )
            }

            // The header takes one slot, so for a group starting at 0 that shows 5 photos, the
            // header sits at 0, the photos at 1 to 5 and the next header at 6.
            startIndex = groupStartIndex + displayPhotos.size + 1
        }

        // 添加「加载更多」placeholder
        if (hasMore) {
            // Its fixed key keeps the indicator's identity across recompositions, and it is always
            // appended after every group.
            scope.item(
                key = "loading_more_indicator",
                span = { GridItemSpan(maxLineSpan) }
            ) {
                LoadingMoreIndicator()
            }
        }
    }
}
