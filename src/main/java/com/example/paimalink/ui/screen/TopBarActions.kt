/*
 * Composable row content with three icon buttons for next, previous and first. Each button is
 * disabled while loading, scanning or syncing. Next needs a page after index, previous needs a
 * page before it, and first only needs index above 0 without checking pages. The buttons have no
 * content.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Suppress("unused")
class TopBarActions(
    val onNext: () -> Unit,
    val loading: Boolean,
    val scanning: Boolean,
    val syncing: Boolean,
    val pages: List<Any>,
    val index: Int,
    val onPrevious: () -> Unit,
    val onFirst: () -> Unit
) : @Composable (RowScope) -> Unit {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    override fun invoke(scope: RowScope) {
        IconButton(
            onClick = onNext,
            enabled = !loading && !scanning && !syncing && pages.isNotEmpty() && index < pages.size - 1
        ) { }
        IconButton(
            onClick = onPrevious,
            enabled = !loading && !scanning && !syncing && pages.isNotEmpty() && index > 0
        ) { }
        IconButton(
            onClick = onFirst,
            enabled = !loading && !scanning && !syncing && index > 0
        ) { }
    }
}
