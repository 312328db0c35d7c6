/*
 * Lays out the MTP import screen inside the padding a scaffold supplies. At the top is an optional
 * scrolling row of storage chips. Below it a card fills the remaining height with the content
 * built by MtpImportContent, and a bottom bar shows a selection count with cancel and import
 * buttons. All state and callbacks arrive through the constructor. This class reads them or passes
 * them on, and user actions leave through onChipSelected, onBack and onImportSelected. Chips are
 * disabled while loading, importing or paused, and import needs a positive selectedCount with no
 * load running.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MTPImportScreenContent(
    val items: List<MtpStorageInfo>,
    val selectedIndex: Int?,
    val isLoading: Boolean,
    val isImporting: Boolean,
    val isPaused: Boolean,
    val onChipSelected: (Int) -> Unit,
    val selectedItems: List<Any?>,
    val gridState: LazyGridState,
    val dialogState: MutableState<Boolean>,
    val progressState: MutableState<Offset>,
    val spacingPx: Int,
    val onPrimaryClick: ((Int) -> Unit)?,
    val onSecondaryClick: (Int) -> Unit,
    val title: String?,
    val titleRes: Int,
    val subtitle: String,
    val spacing: Dp,
    val showHeader: Boolean,
    val hasMorePhotos: Boolean,
    val onLoadMore: () -> Unit,
    val pageSize: Int,
    val onBack: () -> Unit,
    val onImportSelected: () -> Unit,
    val columns: Int,
    val selectedCount: Int
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(Color(0xFFFFF5E6))
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                // Storage chips are only shown when there is more than one storage to pick from
                if (items.size > 1) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        for (item in items) {
                            // The chip's id is compared with selectedIndex, so selectedIndex holds
                            // a storage id rather than a list position. A null selectedIndex
                            // leaves every chip unselected.
                            val selected = selectedIndex != null && item.id == selectedIndex
                            // The chips lock whenever any of the three busy flags is set, so the
                            // storage cannot change in the middle of a load, an import or a pause.
                            val enabled = !isLoading && !isImporting && !isPaused
                            // The click lambda is remembered per item, selectedIndex and callback,
                            // so recomposition reuses it until one of those changes. Tapping the
                            // chip that is already selected does nothing. For example, with
                            // selectedIndex 3, clicking the chip whose id is 3 never calls
                            // onChipSelected.
                            val onClick = remember(item, selectedIndex, onChipSelected) {
                                { if (item.id != selectedIndex) onChipSelected(item.id) }
                            }
                            FilterChip(
                                selected = selected,
                                onClick = onClick,
                                label = { Text(item.name, fontSize = 12.sp) },
                                enabled = enabled
                            )
                        }
                    }
                }
                // weight(1f) gives the card whatever height the chip row, spacer and bottom row
                // leave. This keeps the bottom bar pinned below the card instead of pushed off
                // screen by a tall grid.
                Card(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF5E6))
                ) {
                    // A null title is turned into a string with orEmpty() before it is passed on.
                    // invoke(this) then renders the import content inside the card's own
                    // ColumnScope.
                    MtpImportContent(
                        isImporting, isLoading, isPaused, selectedItems, gridState, dialogState, progressState,
                        spacingPx, onPrimaryClick, onSecondaryClick, title.orEmpty(), titleRes, subtitle, spacing,
                        showHeader, hasMorePhotos, onLoadMore, progressState, dialogState, columns, pageSize
                    ).invoke(this)
                }
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count label shows only when selectedItems has entries. It combines
                    // selectedCount with selectedItems.size, for example 2 against 10.
                    if (selectedItems.isNotEmpty()) {
                        Text(
                            "\u5df2\u9009\u62e9 $selectedCount / ${selectedItems.size} \u5f20",
                            color = Color(0xFF8B4513),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else {
                        // With no count text, this weighted spacer takes up the left side, so the
                        // buttons still sit at the right edge.
                        Spacer(Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Cancel is disabled only while loading, so it stays usable during an
                        // import or a pause.
                        TextButton(
                            onClick = onBack,
                            enabled = !isLoading,
                            colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFF8B4513))
                        ) {
                            Text("\u53d6\u6d88")
                        }
                        // Import is enabled only when selectedCount is above zero and isLoading is
                        // false. Unlike the chips, this button does not check isImporting or
                        // isPaused.
                        Button(
                            onClick = onImportSelected,
                            enabled = selectedCount > 0 && !isLoading,
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                        ) {
                            // The button label repeats selectedCount, so it always matches the
                            // count that the enabled check uses.
                            Text("\u5bfc\u5165 $selectedCount \u5f20")
                        }
                    }
                }
            }
        }
    }
}
