package app.camera.sony

/**
 * Ends a pending transition because its session was reset.
 */
data object ModeResetEvent : SessionEvent()
