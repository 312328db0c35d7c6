package app.privario.zoom

import androidx.compose.ui.geometry.Offset

/** Asked on every frame of a fling with the current offset; false stops the fling there. */
typealias DragPredicate = (Offset) -> Boolean
