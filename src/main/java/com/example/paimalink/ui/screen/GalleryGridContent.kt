/*
 * Fills a lazy grid with one cell per entry of items. Each cell is drawn by
 * GridItemsContent.ItemsWithAnimation with the shared drag, offset, expanded and grid states. An
 * optional full trailing ImportGridItem cell follows. columnCount is not read here.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import app.camera.FunctionDispatcher

/** 垂直网格的 LazyGridScope DSL builder lambda。 */
class GalleryGridContent(
    val items: List<Any?>,
    val showBanner: Boolean,
    val showFooter: Boolean,
    val selectedState: MutableState<DragMode>,
    val selectionMode: MutableState<Offset>,
    val expandedState: MutableState<Boolean>,
    val gridState: LazyGridState,
    val columnCount: Int
) : (LazyGridScope) -> Unit {
    /**
     * Same layout as PhoneGalleryGridContent, but uses kind 1 and a trailing cell that only shows the loading spinner.
     */
    override fun invoke(p1: LazyGridScope) {
        p1.let {
            val keyFn = FunctionDispatcher(7)
            // The span is null, so each photo takes the default single cell. Keys and content
            // types are both derived from the same list with kind 1.
            it.items(
                items.size,
                IndexedListMapper(1, items, keyFn),
                null,
                IndexAccessLambda(items, 1),
                { index -> GridItemsContent().ItemsWithAnimation(items as List<PhotoGridItemWithBitmap>, selectedState, selectionMode, expandedState, gridState, this, index) }
            )
            // The trailing cell gets only showBanner. Its footer and selectable flags are fixed to
            // false, and its click handler is empty, so taps do nothing.
            if (showBanner || showFooter) {
                it.item(span = { FunctionDispatcher(8)(this) as GridItemSpan }) {
                    ImportGridItem(showBanner, false, false) {}
                }
            }
        }
    }
}
