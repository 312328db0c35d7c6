/*
 * Draws one grid entry as a time header: the item id is passed as the hour timestamp and the size
 * of the items list as the photo count.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PhotoGridItemContent(
    private val itemId: Long,
    private val items: List<*>,
    private val index: Int,
    private val lastIndex: Int,
    private val isSelectionActive: Boolean,
    private val isFirstRow: Boolean,
    private val onItemClick: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // The header becomes fully transparent only when it sits at the last index while selection
        // is active. Its click handler is remembered under the callback and id, so it is rebuilt
        // only when one of them changes.
        TimeHeaderItem(
            hourTimestamp = itemId,
            photoCount = items.size,
            alpha = if (index == lastIndex && isSelectionActive) 0f else 1f,
            expanded = isFirstRow,
            onClick = remember(onItemClick, itemId) { ItemClickLambda(onItemClick, itemId, 0) }
        )
    }

}
