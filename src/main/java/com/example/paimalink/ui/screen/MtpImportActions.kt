package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Deselect
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Top-bar actions of the MTP import screen: select all, invert and clear the selection. They show
 * only while there are photos, and are disabled while loading or when the bar is disabled.
 */
@Composable
fun RowScope.MtpImportActionButtons(
    onSelectAll: (() -> Unit)?,
    onInvert: (() -> Unit)?,
    onClear: (() -> Unit)?,
    isLoading: Boolean,
    isSelectionMode: Boolean,
    isEnabled: Boolean,
    items: List<*>,
    selectedCount: Int
) {
    if (items.isEmpty()) return
    val enabled = isEnabled && !isLoading
    IconButton(onClick = { onSelectAll?.invoke() }, enabled = enabled && onSelectAll != null && selectedCount < items.size) {
        Icon(Icons.Filled.SelectAll, "\u5168\u9009")
    }
    IconButton(onClick = { onInvert?.invoke() }, enabled = enabled && onInvert != null) {
        Icon(Icons.Filled.SwapHoriz, "\u53cd\u9009")
    }
    IconButton(onClick = { onClear?.invoke() }, enabled = enabled && onClear != null && selectedCount > 0) {
        Icon(Icons.Filled.Deselect, "\u6e05\u7a7a")
    }
}
