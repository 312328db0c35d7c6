/*
 * Shows a dialog where the user picks one gallery id, or none, from the list held by a
 * PhoneGalleryManager. When it opens, and when the user taps retry, it asks the manager to
 * refresh. If the result is not a DataSuccess it keeps a local error text. When the footer row
 * scrolls into view while the manager is neither syncing nor reporting an error, it asks the
 * manager to load more. The manager's list, busy, syncing and last-result flows decide what the
 * rows and footer show. A tap reports the id through onSelect, and closing is left to onDismiss.
 */
package app.ui.transfer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import app.photo.util.DataSuccess
import app.camera3.PhoneGalleryManager

/**
 * Caps the list height so a long gallery list scrolls inside the dialog instead of stretching it.
 */
val GalleryListMaxHeight = 360.dp

@Composable
fun GalleryPickerDialog(
    manager: PhoneGalleryManager,
    selectedGalleryId: String?,
    onSelect: (String?) -> Unit,
    onDismiss: () -> Unit
) {
    // Needed only for retry: onRetry is a plain callback, but loadGalleries suspends.
    val scope = rememberCoroutineScope()
    // Any change in the manager's list, busy flag, syncing flag or last error recomposes the
    // dialog.
    val galleries by manager.bindState.collectAsState()
    val busy by manager.busy.collectAsState()
    val syncing by manager.syncing.collectAsState()
    val error by manager.lastResult.collectAsState()
    val listState = rememberLazyListState()
    // Kept apart from manager.lastResult; the footer shows this text first when both are set.
    val loadError = remember { mutableStateOf<String?>(null) }

    // Keyed on manager, so the first refresh runs once on entry and again only if a different
    // manager is passed; leaving composition cancels it.
    LaunchedEffect(manager) {
        loadGalleries(manager, loadError)
    }

    // True once the last item of the list is visible
    val reachedEnd by remember {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            // Before anything is laid out there is no visible item and totalItemsCount is 0, so
            // the result below is false.
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // The count includes the none row and the footer, so with 10 galleries it is 12 and
            // this turns true when index 11, the footer, is visible; with no galleries the footer
            // shows at once and this is true immediately.
            layoutInfo.totalItemsCount > 0 && lastVisible >= layoutInfo.totalItemsCount - 1
        }
    }

    // galleries.size is a key so that, after a page is appended, the effect runs again and asks
    // for the next page if the footer is still visible; syncing and error re-run it when a sync
    // ends or an error clears.
    LaunchedEffect(reachedEnd, syncing, galleries.size, error) {
        if (reachedEnd && !syncing && error == null) {
            manager.loadMore()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "完成")
            }
        },
        title = { Text(text = "选择相册") },
        text = {
            LazyColumn(
                state = listState,
                modifier = Modifier.heightIn(max = GalleryListMaxHeight)
            ) {
                // This row stands for no gallery: it is highlighted while selectedGalleryId is
                // null and reports null when tapped.
                item {
                    GalleryOption(
                        selected = selectedGalleryId == null,
                        onClick = { onSelect(null) }
                    )
                }
                items(galleries) { gallery ->
                    val galleryId = gallery.id
                    // The gallery's id is both the label and the value compared with
                    // selectedGalleryId for the highlight.
                    val selected = galleryId == selectedGalleryId
                    Text(
                        text = galleryId,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = { onSelect(galleryId) })
                            .padding(vertical = 12.dp),
                        color = if (selected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // Always the last item, which is the row reachedEnd waits for; loading covers both
                // busy and syncing.
                item {
                    PickerFooter(
                        loading = busy || syncing,
                        message = loadError.value ?: error,
                        isEmpty = !busy && galleries.isEmpty(),
                        onRetry = { scope.launch { loadGalleries(manager, loadError) } }
                    )
                }
            }
        }
    )
}

/**
 * Draws the none row with the same styling as the gallery rows, in primary colour and bold when
 * selected.
 */
@Composable
internal fun GalleryOption(
    selected: Boolean,
    onClick: () -> Unit
) {
    Text(
        text = "不设置",
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        color = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurface
        },
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

@Composable
internal fun PickerFooter(
    loading: Boolean,
    message: String?,
    isEmpty: Boolean,
    onRetry: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // Branch order sets priority: an error message hides the spinner, and the spinner hides
        // the empty text; with none of them the box stays empty but keeps its padding.
        when {
            message != null -> {
                // The error text itself is the retry button.
                TextButton(onClick = onRetry) {
                    Text(text = message)
                }
            }
            loading -> {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            isEmpty -> {
                Text(
                    text = "当前账号下还没有相册",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            else -> {}
        }
    }
}

/**
 * Every result that is not a DataSuccess becomes the same fixed message, and a success clears an
 * earlier one so the retry button goes away.
 */
internal suspend fun loadGalleries(manager: PhoneGalleryManager, loadError: MutableState<String?>) {
    val result = manager.refreshGallery()
    loadError.value = if (result is DataSuccess<*>) null else "加载相册失败"
}
