package app.share

import androidx.compose.runtime.State
import app.filter.Selection

/** A value may be applied once all three inputs are filled in and something is selected. */
fun canApply(first: State<String>, second: State<String>, third: State<String>, selection: Selection): Boolean =
    selection.id.isNotEmpty() && first.value.isNotBlank() && second.value.isNotBlank() && third.value.isNotBlank()
