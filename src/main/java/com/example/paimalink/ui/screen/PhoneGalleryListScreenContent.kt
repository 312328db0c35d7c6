/*
 * Wraps the phone gallery list in a pull-to-refresh container. The refreshing State drives the
 * spinner. A pull calls viewModel.refresh with the gallery manager, the context, the onRefresh
 * callback and the account manager. The list itself is drawn by PhoneGalleryList, using the held
 * list state, the selection and empty states, and the item action callbacks.
 */
package com.example.paimalink.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.camera3.BindingAccountManager
import app.camera3.PhoneGalleryManager
import viewmodel.GalleryViewModel

class PhoneGalleryListScreenContent(
    val viewModel: GalleryViewModel,
    val galleryRepo: BindingAccountManager,
    val importService: PhoneGalleryManager,
    val context: Context,
    val onRefresh: () -> Unit,
    val refreshing: State<Boolean>,
    val listState: LazyListState,
    val loadingState: State<Any?>,
    val onItemClick: (Any?) -> Unit,
    val onSelectAll: (Any?) -> Unit,
    val onDelete: (Any?) -> Unit,
    val onShare: (Any?) -> Unit,
    val selectionState: State<Any?>,
    val emptyState: State<Any?>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Reading refreshing.value here subscribes this composable to that State, so a change
        // recomposes it and updates the spinner.
        val isRefreshing = refreshing.value
        // The refresh lambda is remembered against its five captured values. Recomposition
        // therefore keeps one instance until one of those inputs changes.
        val refreshAction = remember(viewModel, galleryRepo, importService, context, onRefresh) {
            { viewModel.refresh(importService, context, onRefresh, galleryRepo) }
        }
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = refreshAction,
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            // PhoneGalleryList receives the refreshing State itself, not the value read above,
            // along with onRefresh. It can therefore observe refresh changes on its own.
            PhoneGalleryList(
                listState, loadingState, onItemClick, onSelectAll, onDelete, onShare,
                selectionState, emptyState, viewModel, importService, onRefresh, refreshing
            )
        }
    }
}
