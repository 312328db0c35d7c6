/*
 * Watches the grid's item list through snapshotFlow and hands each new list to
 * ScrollLoadMoreCollector, which decides whether to call onLoadMore.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow

/**
 * Suspends until the calling coroutine is cancelled, because collecting a snapshotFlow never
 * completes by itself; the three flags are captured once per call.
 */
suspend fun LoadMoreEffect(
    gridState: LazyGridState,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    hasMorePhotos: Boolean,
    onLoadMore: Function0<kotlin.Unit>,
) = snapshotFlow { GridLayoutInfoProvider(gridState, 0).invoke() as List<LazyGridItemInfo> }.collect(
    ScrollLoadMoreCollector(isLoading, isLoadingMore, hasMorePhotos, gridState, onLoadMore),
)
