/*
 * Renders one pager page for a grid photo. It looks up the item, tracks whether the pager has
 * moved off this page, and finds the item's print position. It then passes these and a load-state
 * callback to GalleryZoomPage. The callback bumps the LoadTimestampTracker counter, so earlier
 * loads for that photo drop their results.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera3.UploadQueueManager
import app.transfer3.PhotoCacheManager
import app.camera.cache.PhotoSyncState
import app.ui.identityKey

@Composable
private fun PagerScope.HorizontalImagePage(
    items: List<GridPhotoItem>, pageIndex: Int,
    initialPage: Int,
    viewModel: UploadQueueManager,
    settings: PhotoCacheManager,
    callbacks: UsbCameraSession,
    tracker: com.example.paimalink.ui.screen.LoadTimestampTracker,
    loadTrigger: State<Int>,
    pagerState: PagerState,
    printIndexMap: State<Map<String, Int>>
) {
    // If pageIndex is outside items, the page draws nothing.
    val item = items.getOrNull(pageIndex) ?: return
    val currentPageIndex by rememberUpdatedState(pageIndex)

    // True while the pager shows another page, for example with this page at 2 and currentPage at
    // 3. rememberUpdatedState lets this once-remembered block read the latest pageIndex.
    val isCancelled by remember {
        derivedStateOf {
            pagerState.currentPage != currentPageIndex
        }
    }
    val totalPages = items.size
    val mappedIndex = printIndexMap.value[item.identityKey]
    // Null when the item is marked doNotPrint or its key is missing from printIndexMap.
    val printIndex = if (!item.doNotPrint) mappedIndex else null

    // 仅在 tracker 或 loadTrigger 变化时重建回调
    val currentItem by rememberUpdatedState(item)
    val opCallbacks = remember(tracker, loadTrigger) {
        { syncState: PhotoSyncState ->
            val filename = syncState.photoIdentifier ?: currentItem.identityKey
            // A runIfLatest call still running for this id captured the old count, for example 2,
            // and now sees 3, so it skips onComplete.
            tracker.timestamps[filename] = (tracker.timestamps[filename] ?: 0L) + 1
        }
    }

    GalleryZoomPage(
        item, pageIndex, totalPages, isCancelled,
        initialPage, printIndex,
        viewModel, settings, callbacks, opCallbacks
    )
}
