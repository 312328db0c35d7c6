/*
 * Adapts a lazy grid's per-item callback to a photo card. The class holds the whole item list and
 * the shared state, and each call looks up one item by its position and hands it, with every held
 * value, to PhotoCardItem.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera3.UploadQueueManager
import app.transfer3.PhotoCacheManager
import kotlinx.coroutines.CoroutineScope

class GalleryGridItemContent(
    val items: List<GridPhotoItem>,
    val itemStates: Map<String, Int>,
    val filter: UploadQueueManager,
    val selectable: Boolean,
    val theme: PhotoCacheManager,
    val selection: UsbCameraSession,
    val selectedItems: List<Any>,
    val gridState: LazyGridState,
    val viewModel: CoroutineScope,
    val onClick: (GridPhotoItem, Int) -> Unit,
    val onLongClick: (Int, Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index goes straight into items, so it must lie in 0 until items.size. A grid sized
        // from a different list would throw IndexOutOfBoundsException here.
        val photoItem = items[index]
        PhotoCardItem(
            photoItem, itemStates, filter, selectable, theme, selection, selectedItems, gridState,
            viewModel, onClick, onLongClick
        )
    }
}
