/*
 * Immutable template screen state; defaults mean no catalog, automatic selection, idle, no error.
 */
package app.camera3

import app.transfer2.TemplateCatalog

data class TemplateUiState(
    val catalog: TemplateCatalog? = null,
    val selection: TemplateSelection = AutoTemplateSelection,
    val refreshing: Boolean = false,
    val refreshError: String? = null,
)
