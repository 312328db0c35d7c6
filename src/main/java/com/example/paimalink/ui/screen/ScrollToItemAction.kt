/*
 * A click handler built as a function object: while loading it only logs and returns; otherwise it
 * reports the grid's current first visible index and offset, then the clicked item with its
 * position in items.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridState
import com.example.paimalink.util.FileLogger
import app.camera.cache.GridPhotoItem

class ScrollToItemAction(private val loading: Boolean, private val onFirstVisibleChanged: (Int, Int) -> Unit, private val gridState: LazyGridState, private val items: List<GridPhotoItem>, private val item: GridPhotoItem, private val onIndexResolved: (GridPhotoItem, Int) -> Unit) : () -> Unit {
    override operator fun invoke() {
        if (loading) {
            FileLogger.i("PhotoGridScreen", "页面加载中，跳过点击操作")
            return
        }
        // 获取当前滚动位置
        val firstVisibleIndex = gridState.firstVisibleItemIndex
        val firstVisibleOffset = gridState.firstVisibleItemScrollOffset

        // 回调当前滚动位置
        onFirstVisibleChanged(firstVisibleIndex, firstVisibleOffset)

        // 通知点击的照片
        val clickedIndex = items.indexOf(item)
        // The position comes from indexOf, so it is -1 when the item is not in items.
        onIndexResolved(item, clickedIndex)
    }
}
