/*
 * Builds a no-argument toolbar action for the photo grid that rewrites two shared Compose states:
 * a selection state and the list of grid items. Each case that changes the list first bumps the
 * PreviewState timestamp and then replaces the whole list with copies, so observers of both states
 * see new values rather than in-place edits.
 */
package app.transfer3

import androidx.compose.runtime.MutableState
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import com.example.paimalink.util.FileLogger

/**
 * caseIndex 0 leaves selection mode, 1 selects all, 2 inverts, and any other value clears. Except
 * in case 0, selectionState must hold a PreviewState, or the cast throws.
 */
class SelectionActions(
    selectionState: MutableState<*>,
    itemsState: MutableState<*>,
    private val caseIndex: Int
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    private val selectionState = selectionState as MutableState<Any?>
    @Suppress("UNCHECKED_CAST")
    private val itemsState = itemsState as MutableState<Any?>


    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (caseIndex) {
            0 -> {
                selectionState.value = false
                // Once the list is null, the list casts in the other cases throw until the list is
                // set again.
                itemsState.value = null
            }
            1 -> {
                // The timestamp becomes the current time plus 32, and the copy gives the selection
                // state a new PreviewState value on every call.
                selectionState.value = (selectionState.value as PreviewState).copy(timestamp = System.currentTimeMillis() + 32L)
                val allSelected = itemsState.value as List<PhotoGridItemWithBitmap>
                FileLogger.i("TransferActivity", "全选当前 ${allSelected.size} 张照片")
                val updatedList = allSelected.map {
                    // Only unselected items are copied; items that are already selected keep their
                    // existing instance.
                    if (!it.isSelected) it.copy(isSelected = true) else it
                }
                itemsState.value = updatedList
            }
            2 -> {
                selectionState.value = (selectionState.value as PreviewState).copy(timestamp = System.currentTimeMillis() + 32L)
                val original = itemsState.value as List<PhotoGridItemWithBitmap>
                val selectedCount = original.count { it.isSelected }
                val inverted = (itemsState.value as List<PhotoGridItemWithBitmap>).map { it.copy(isSelected = !it.isSelected) }
                itemsState.value = inverted
                // The new count is derived rather than recounted: inversion selects exactly the
                // items that were unselected, so 10 items with 3 selected log 3 → 7.
                val newSelectedCount = (itemsState.value as List<PhotoGridItemWithBitmap>).size - selectedCount
                FileLogger.i("TransferActivity", "反选完成: $selectedCount → $newSelectedCount 张")
            }
            else -> {
                selectionState.value = (selectionState.value as PreviewState).copy(timestamp = System.currentTimeMillis() + 32L)
                val original = itemsState.value as List<PhotoGridItemWithBitmap>
                val selectedCount = original.count { it.isSelected }
                val cleared = (itemsState.value as List<PhotoGridItemWithBitmap>).map {
                    // Unselected items are kept as they are, and only the selected ones are copied
                    // with the flag cleared.
                    if (it.isSelected) it.copy(isSelected = false) else it
                }
                itemsState.value = cleared
                FileLogger.i("TransferActivity", "清空选中: $selectedCount → 0 张")
            }
        }
    }
}
