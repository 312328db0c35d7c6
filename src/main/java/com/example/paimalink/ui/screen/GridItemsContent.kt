/*
 * Renders items for lazy photo and album lists and grids, with each method building one item from
 * a list and an index. The second constructor fills two untyped lists, and invoke casts them when
 * it renders an album row with its four callbacks. ItemsAlways and ItemsWithAnimation draw a photo
 * grid cell whose checked state comes from the drag point, the drag flag and the drag mode.
 * ItemsHeader binds four per-item callbacks into a row of action buttons.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import app.camera3.PhoneGalleryItem

internal class GridItemsContent {
    // 手机相册列表的一行（GalleryListContentLambda）：相册与它的管理、上传、分享、设置回调
    private var galleries: List<*> = emptyList<Any?>()
    /**
     * invoke reads these by position, so the order set by the constructor (manage, upload, share,
     * settings) must match indices 0 to 3.
     */
    private var galleryActions: List<Any?> = emptyList()

    /**
     * Leaves both lists empty, so calling invoke on an instance built this way goes out of range
     * for any index.
     */
    constructor()

    constructor(galleries: List<*>, onManage: Any?, onUpload: Any?, onShare: Any?, onSettings: Any?) {
        this.galleries = galleries
        this.galleryActions = listOf(onManage, onUpload, onShare, onSettings)
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(index: Int) {
        // Throws if the element at index is not a PhoneGalleryItem.
        val gallery = galleries[index] as PhoneGalleryItem
        // Only the function type is checked at run time, because the parameter type is erased, and
        // a null callback fails this cast.
        val actions = galleryActions.map { it as (PhoneGalleryItem) -> Unit }
        GalleryListTitle("${gallery.name} (${gallery.photoCount})")
        PhoneGalleryItem({ actions[0](gallery) }, { actions[1](gallery) }, { actions[2](gallery) }, { actions[3](gallery) })
    }

    @Composable
    fun ItemsAlways(items: List<PhotoGridItemWithBitmap>, select: MutableState<DragMode>, source: State<Offset>, context: State<Boolean>, state: LazyGridState, scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Recomputed only when one of the four keys changes. The result is true only during a drag
        // in HORIZONTAL mode with the pointer inside this item, so if context.value is false the
        // result is false wherever the pointer is.
        val isChecked = remember(source.value, item.index, context.value, select.value) {
            context.value && select.value == DragMode.HORIZONTAL &&
                isPointInItem(item.index, source.value, state)
        }

        with(scope) {
            // Differs from ItemsWithAnimation only in passing a constant true where that method
            // passes the live dragging flag.
            PhotoGridItem(
                item,
                item.isSelected,
                item.index,
                true,
                isChecked,
                Modifier.animateItem(),
            )
        }
    }

    @Composable
    fun ItemsWithAnimation(
        items: List<PhotoGridItemWithBitmap>,
        checked: MutableState<DragMode>,
        drag: State<Offset>,
        dragging: State<Boolean>,
        dragState: LazyGridState,
        scope: LazyGridItemScope,
        index: Int
    ) {
        val item = items[index]
        val isChecked = remember(drag.value, item.index, dragging.value, checked.value) {
            dragging.value && checked.value == DragMode.HORIZONTAL &&
                isPointInItem(item.index, drag.value, dragState)
        }

        with(scope) {
            PhotoGridItem(
                item,
                item.isSelected,
                item.index,
                dragging.value,
                isChecked,
                Modifier.animateItem(),
            )
        }
    }

    @Composable
    fun <T> ItemsHeader(
        items: List<T>,
        onFirstAction: (T) -> Unit,
        onSecondAction: (T) -> Unit,
        onThirdAction: (T) -> Unit,
        onFourthAction: (T) -> Unit,
        index: Int
    ) {
        val item = items[index]

        // The lambda is kept across recompositions and rebuilt only when the callback or the item
        // changes, so the row gets the same instance while neither changes.
        val firstAction = remember(onFirstAction, item) { { onFirstAction(item) } }
        val secondAction = remember(onSecondAction, item) { { onSecondAction(item) } }
        val thirdAction = remember(onThirdAction, item) { { onThirdAction(item) } }
        val fourthAction = remember(onFourthAction, item) { { onFourthAction(item) } }

        ItemActionsRow(firstAction, secondAction, thirdAction, fourthAction)
    }
}

// 相册条目的四个操作：打开、全选、删除、分享（对应列表的 onItemClick、onSelectAll、onDelete、onShare）
@Composable
private fun ItemActionsRow(onOpen: () -> Unit, onSelectAll: () -> Unit, onDelete: () -> Unit, onShare: () -> Unit) {
    Row {
        TextButton(onClick = onOpen) { Text("\u6253\u5f00") }
        TextButton(onClick = onSelectAll) { Text("\u5168\u9009") }
        TextButton(onClick = onDelete) { Text("\u5220\u9664") }
        TextButton(onClick = onShare) { Text("\u5206\u4eab") }
    }
}
