/*
 * Lazy-list item that shows GalleryListFooter with a title read from titleState and sends footer
 * clicks to a callback built from the scope, view model and onClick.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import app.camera3.PhoneGalleryManager

class PhoneGalleryHeaderItem(
    private val scope: CoroutineScope,
    private val viewModel: PhoneGalleryManager,
    private val onClick: () -> Unit,
    private val titleState: State<*>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // titleState must hold a String, or the cast throws.
        val title = titleState.value as String
        // remember rebuilds the callback only when the scope, viewModel or onClick changes.
        val footerCallback = remember(this.scope, viewModel, onClick) {
            ScreenCallbackLambda(this.scope, viewModel, onClick, 1)
        }
        GalleryListFooter(title) { footerCallback() }
    }
}
