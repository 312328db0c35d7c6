package app.transfer3

/** How [LoadingOverlay] lays out its message: dimmed centre card, bottom chip, or a frosted blocking panel with a progress bar. */
enum class LoadingOverlayLayout { CENTER_DIM, BOTTOM_CENTER, FROSTED_TOP }
