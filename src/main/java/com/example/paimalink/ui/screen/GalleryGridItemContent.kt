package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import gallery.GalleryPhoto
import manager.FilterType
import state.TimeRange
import theme.ForceAppTheme
import viewmodel.GalleryViewModel

class GalleryGridItemContent(
    val items: List<GalleryPhoto>,
    val itemStates: Map<*, *>,
    val filter: FilterType,
    val selectable: Boolean,
    val theme: ForceAppTheme,
    val selection: TimeRange,
    val selectedItems: List<*>,
    val gridState: LazyGridState,
    val viewModel: GalleryViewModel,
    val onClick: (Any?, Any?) -> Unit,
    val onLongClick: (Any?, Any?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException. The grid's item
        // count has to match items.size.
        val photoItem = items[index]
        photoCardItem(
            photoItem, itemStates, filter, selectable, theme, selection, selectedItems, gridState,
            viewModel, onClick, onLongClick
        )
    }
}
