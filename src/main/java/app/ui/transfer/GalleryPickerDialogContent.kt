/*
 * Shows a gallery picker as a height-capped LazyColumn whose item content comes from
 * AnalystRepository. Every parameter except listState is forwarded into that builder. The caller
 * owns listState, so scroll position lives outside this composable.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import app.camera3.PhoneGalleryManager

@Composable
fun GalleryPickerDialogContent(
    listState: LazyListState,
    title: String,
    onItemClick: (Any?) -> Unit,
    selectionState: State<*>,
    filterState: State<*>,
    sortState: State<*>,
    pageState: State<*>,
    coroutineScope: CoroutineScope,
    pickerRepository: PhoneGalleryManager,
    pendingSelection: MutableState<*>
) {
    // The builder result is remembered and keyed on every forwarded input, so it is rebuilt only
    // when one of them changes. listState is left out because only the LazyColumn uses it.
    val content = remember(
        title,
        onItemClick,
        selectionState,
        filterState,
        sortState,
        pageState,
        coroutineScope,
        pickerRepository,
        pendingSelection,
    ) {
        // selectionState is handed over under the name imagesState.
        AnalystRepository(
            title = title,
            onItemClick = onItemClick,
            imagesState = selectionState,
            coroutineScope = coroutineScope,
            pickerRepository = pickerRepository,
            filterState = filterState,
            sortState = sortState,
            pendingSelection = pendingSelection,
            pageState = pageState
        )
    }

    // The list's height is capped at dialogWidth; shorter content does not fill that space.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = dialogWidth),
        state = listState,
        content = content
    )
}
