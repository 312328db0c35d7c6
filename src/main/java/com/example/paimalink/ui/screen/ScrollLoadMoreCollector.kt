/*
 * On each emitted list of visible grid items, decides whether the user has scrolled near the end
 * of the grid, and calls onLoadMore for that emission if no load is running and more photos
 * remain.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridState
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollLoadMoreCollector(
    private val isLoading: Boolean,
    private val isLoadingMore: Boolean,
    private val hasMorePhotos: Boolean,
    private val gridState: LazyGridState,
    private val onLoadMore: Function0<kotlin.Unit>,
) : FlowCollector<List<LazyGridItemInfo>> {
    override suspend fun emit(visibleItems: List<LazyGridItemInfo>) {
        FileLogger.d(
            "MTPImportScreen",
            "滚动检测: visibleItems=${visibleItems.size}, isLoading=$isLoading, isLoadingMore=$isLoadingMore, " +
                "hasMorePhotos=$hasMorePhotos",
        )
        if (visibleItems.isEmpty()) {
            FileLogger.d("MTPImportScreen", "滚动检测: visibleItems为空，跳过")
            return
        }
        // The index of the last entry is taken as the furthest visible position.
        val lastVisibleIndex = visibleItems.last().index
        val totalCount = gridState.layoutInfo.totalItemsCount
        // Triggers within three items of the end: with 30 items in total, index 27 gives true (27
        // >= 27) and index 26 gives false.
        val shouldTrigger = lastVisibleIndex >= totalCount - 3
        FileLogger.d(
            "MTPImportScreen",
            "滚动检测: lastVisible=$lastVisibleIndex, total=$totalCount, 触发条件=$shouldTrigger",
        )
        // The flags are fixed at construction, so a load started by onLoadMore does not block
        // further calls from later emissions to this same collector.
        if (shouldTrigger && !isLoading && !isLoadingMore && hasMorePhotos) {
            FileLogger.d("MTPImportScreen", "滚动到底部，触发加载更多...")
            onLoadMore()
        }
    }
}
