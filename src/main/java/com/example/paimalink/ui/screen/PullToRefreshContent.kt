/*
 * Picks one of three views from the refreshing flag and the current item list. Both are read
 * through State, so Compose recomposes this content whenever they change. The list view hands its
 * item building to a remembered lambda that receives the callbacks, selection state, coroutine
 * scope, gallery manager and load-more hook.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyListScope
import app.camera3.PhoneGalleryItem
import app.camera3.PhoneGalleryManager
import kotlinx.coroutines.CoroutineScope

// Content of the pull-to-refresh box: a spinner while the first load runs, a hint when
// there are no galleries, otherwise the gallery list.
class PullToRefreshContent(
    private val listState: LazyListState,
    private val items: State<List<PhoneGalleryItem>>,
    private val onItemClick: (PhoneGalleryItem) -> Unit,
    private val onItemLongClick: (PhoneGalleryItem) -> Unit,
    private val onItemSelect: (PhoneGalleryItem) -> Unit,
    private val onItemDelete: (PhoneGalleryItem) -> Unit,
    private val selectedIds: State<Set<Long>>,
    private val selectionMode: State<Boolean>,
    private val viewModel: CoroutineScope,
    private val uiState: PhoneGalleryManager,
    private val onLoadMore: () -> Unit,
    private val isRefreshing: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // The branch order matters: an empty list during a refresh must show the spinner, so that
        // check comes before the plain empty check. Refreshing with no items shows the spinner,
        // not refreshing with no items shows the hint, and any items show the list even while a
        // refresh runs.
        when {
            isRefreshing.value && items.value.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            items.value.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The hint says the account has no download-type albums yet and asks the user
                    // to create one on a computer or the web first.
                    Text(
                        "当前账号下还没有下载型相册，请先在电脑端或网页创建",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            else -> {
                // The scroll state comes from the caller, so the list keeps its position when this
                // content switches to another branch and back.
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = remember(items, onItemClick, onItemLongClick, onItemSelect, onItemDelete, selectedIds, selectionMode, viewModel, uiState, onLoadMore) {
                        GalleryListContentLambda(items, onItemClick, onItemLongClick, onItemSelect, onItemDelete, selectedIds, selectionMode, viewModel, uiState, onLoadMore)
                    } as LazyListScope.() -> Unit
                )
            }
        }
    }
}
