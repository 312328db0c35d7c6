package app.camera3

/** Which PC template the next photos are sent with: chosen, chosen but stale, or left to the PC. */
sealed interface TemplateSelection

/** No template chosen: the PC applies its own. */
data object AutoTemplateSelection : TemplateSelection
