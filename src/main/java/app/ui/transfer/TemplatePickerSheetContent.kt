/*
 * Renders the body of a template picker inside a column the caller provides: a header, a banner
 * shown only when count exceeds one, and a two-column scrolling grid of template entries. Every
 * input is a constructor value, and the single composable invoke reads selectionState on each
 * recomposition, so one instance follows state changes. Callbacks for the header and the grid are
 * cached with remember, keyed on the values they capture, so they are rebuilt only when those
 * values change.
 */
package app.ui.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import app.camera.DispatchLambda
import app.camera3.TemplateCatalogController
import app.camera3.TemplatePickerRequest
import app.camera3.TemplateSelection
import app.camera3.ChosenOutcome
import app.camera3.AutoTemplateSelection
import app.transfer2.TemplateChoice
import app.camera3.TemplateUiState
import app.transfer2.TemplateEntry
import app.privario.zoom.UiCallbackHandler

/**
 * Content of the template picker bottom sheet: header, merge hint and template grid.
 */
class TemplatePickerSheetContent(
    private val sheetHost: TemplatePickerRequest,
    private val enabled: Boolean,
    private val refreshTarget: TemplateCatalogController,
    private val controller: PickResult?,
    private val onSelect: (TemplateSelection) -> Unit,
    private val count: Int,
    private val onItemClick: (PickResult?) -> Unit,
    private val items: List<TemplateEntry>,
    private val selectionState: State<TemplateUiState>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(horizontal = Dp(16F))
                .padding(bottom = Dp(16F)),
            verticalArrangement = Arrangement.spacedBy(
                Dp(8F)
            ),
            horizontalAlignment = Alignment.Start
        ) {
            // Reading value here ties this composition to selectionState, so a state change
            // recomposes the column and the header gets the new state.
            val uiState = selectionState.value
            // Keyed on refreshTarget, so the bound reference to ensureRefreshing is created once
            // per controller instead of on every recomposition.
            val onRefresh = remember(refreshTarget) {
                refreshTarget::ensureRefreshing
            }
            // Keyed on both captured values, so when the caller passes a new onSelect the cached
            // dispatcher is replaced rather than calling the old one.
            val onSelectItem = remember(controller, onSelect) {
                // The confirmed pick reaches onSelect as a selection: a template, or the PC's automatic choice.
                DispatchLambda(4, controller) { choice: Any? ->
                    onSelect((choice as TemplateChoice?)?.let { ChosenOutcome(it) } ?: AutoTemplateSelection)
                }
            }
            val sheetHostState = enabled
            // The header calls onSelectItem with no arguments through the wrapping lambda.
            PickerHeader(
                sheetHost,
                uiState,
                sheetHostState,
                onRefresh,
                { onSelectItem() }
            )
            // The banner shows only for a count of two or more; with a count of 3, the number 3 is
            // put into the message text.
            if (count > 1) {
                Text(
                    text = "\u9700\u8fde\u7eed\u4f20 $count \u5f20\u624d\u5408\u6210\u4e00\u5f20",
                    modifier = Modifier.fillMaxWidth
                        ().background(
                            MaterialTheme.colorScheme.secondaryContainer,
                            RoundedCornerShape(
                                Dp(8F)
                            )
                        ).padding(
                        horizontal = Dp(12f),
                        vertical = Dp(8f)
                    ),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Keyed on the four values handed to UiCallbackHandler, so a new items list produces
            // new grid content while unchanged inputs reuse the cached handler.
            val content = remember(
                controller,
                onItemClick,
                items,
                refreshTarget
            ) {
                UiCallbackHandler(
                    items,
                    controller,
                    onItemClick,
                    refreshTarget,
                    3
                )
            }
            // Two fixed columns with the height capped at 440 dp, so a long list scrolls inside
            // the grid rather than growing the sheet; content(this) passes the grid scope to the
            // cached handler, which emits the cells.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.heightIn(max = Dp(440F)),
                verticalArrangement = Arrangement.spacedBy(
                    Dp(8F)
                ),
                horizontalArrangement = Arrangement.spacedBy(
                    Dp(8F)
                ),
                content = { content(this) }
            )
        }
    }
}
