package app.booth

/** EXPANDED puts the panes side by side, COMPACT stacks them. */
enum class PaneOrientation { EXPANDED, COMPACT }
