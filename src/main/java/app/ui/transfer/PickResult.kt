package app.ui.transfer

/**
 * What the template picker holds as the user's pick before confirming: a catalog template
 * ([Template]) or the Auto card ([GridContentBuilder]).
 */
sealed interface PickResult

/** The Auto card's pick: no template, the PC applies its own. */
data object GridContentBuilder : PickResult
