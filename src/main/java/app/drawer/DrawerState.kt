package app.drawer

/**
 * State of the transfer screen's side drawer; the view model starts at DEFAULT.
 */
enum class DrawerState { DEFAULT }
