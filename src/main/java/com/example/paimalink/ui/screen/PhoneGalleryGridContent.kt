/*
 * Builds a lazy grid with one cell per entry, drawn by GridItemsContent.ItemsAlways with the
 * shared drag, offset, expanded and grid states. When showBanner or showFooter is set, it appends
 * one ImportGridItem. That cell receives both flags, selectable and onClick, so unlike
 * GalleryGridContent's trailing cell it can respond to taps.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import app.camera.FunctionDispatcher

/** 垂直网格的 LazyGridScope DSL builder lambda。 */
class PhoneGalleryGridContent(
    val items: List<Any?>,
    val showBanner: Boolean,
    val showFooter: Boolean,
    val selectedState: MutableState<DragMode>,
    val selectionMode: MutableState<Offset>,
    val expandedState: MutableState<Boolean>,
    val gridState: LazyGridState,
    val columnCount: Int,
    val selectable: Boolean,
    val onClick: () -> Unit
) : (LazyGridScope) -> Unit {
    override fun invoke(p1: LazyGridScope) {
        p1.let {
            val keyFn = FunctionDispatcher(9)
            // Keys and content types use kind 0. The cast in the item lambda is unchecked, so a
            // non-PhotoGridItemWithBitmap element only fails when its cell composes.
            it.items(
                items.size,
                IndexedListMapper(0, items, keyFn),
                null,
                IndexAccessLambda(items, 0),
                { index -> GridItemsContent().ItemsAlways(items as List<PhotoGridItemWithBitmap>, selectedState, selectionMode, expandedState, gridState, this, index) }
            )
            if (showBanner || showFooter) {
                it.item(span = { FunctionDispatcher(10)(this) as GridItemSpan }) {
                    ImportGridItem(showBanner, showFooter, selectable, onClick)
                }
            }
        }
    }
}
