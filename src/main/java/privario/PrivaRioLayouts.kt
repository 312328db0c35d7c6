/*
 * Splits a screen into a main pane and a side pane. The panes sit side by side when the
 * orientation is EXPANDED and are stacked top to bottom when COMPACT. The caller sets the share of
 * space with ratio. Only the side pane scrolls, so long side content stays reachable while the
 * main content keeps a fixed area.
 */
package privario

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.booth.PaneOrientation

/**
 * ratio is the main pane's weight and 1 - ratio is the side pane's weight. Compose rejects weights
 * that are not above zero, so ratio must lie strictly between 0 and 1. For example, with ratio 0.6
 * the main pane gets 60% of the width or height and the side pane gets 40%.
 */
@Composable
internal fun AdaptiveTwoPane(
    orientation: PaneOrientation,
    modifier: Modifier = Modifier,
    ratio: Float,
    main: @Composable BoxScope.() -> Unit,
    side: @Composable ColumnScope.() -> Unit
) {
    when (orientation) {
        PaneOrientation.EXPANDED -> Row(
            modifier = modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(ratio),
                contentAlignment = Alignment.TopStart
            ) { main() }
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f - ratio)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) { side() }
        }
        PaneOrientation.COMPACT -> Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(ratio),
                contentAlignment = Alignment.TopStart
            ) { main() }
            // Each branch remembers its own scroll state, so switching orientation starts the side
            // pane back at the top.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f - ratio)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) { side() }
        }
    }
}
