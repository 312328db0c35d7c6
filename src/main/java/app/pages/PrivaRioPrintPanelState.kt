/*
 * Immutable snapshot of the print panel, replaced whole through copy on each change.
 */
package app.pages

import app.booth.PrintStage

data class PrivaRioPrintPanelState(
    val presets: List<*>,
    val selectedPreset: Any?,
    val copies: Int,
    val stage: PrintStage,
    val errorMessage: String?,
    val activeFilename: String?,
)
