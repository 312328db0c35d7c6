package app.transfer3

import androidx.compose.runtime.MutableState
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap

/** The MTP import grid's selection stamp: every selection change sets [timestamp]. */
data class PreviewState(val timestamp: Long = 0L)

/**
 * Selection taps of the MTP import grid, by item index. Kind 0 (a tap in the grid or a drag over
 * an item) selects the item; kind 1 (its check mark) toggles it.
 */
class PreviewSelectAction(
    private val previewState: MutableState<PreviewState>,
    private val itemsState: MutableState<List<PhotoGridItemWithBitmap>>,
    private val kind: Int
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val items = itemsState.value
        val item = items.firstOrNull { it.index == index } ?: return
        val selected = if (kind == 0) true else !item.isSelected
        if (selected == item.isSelected) return
        previewState.value = previewState.value.copy(timestamp = System.currentTimeMillis() + 32L)
        itemsState.value = items.map { if (it.index == index) it.copy(isSelected = selected) else it }
    }
}
