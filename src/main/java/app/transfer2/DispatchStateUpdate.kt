package app.transfer2

/**
 * A new dispatch state reported by the PC for one uploaded task.
 */
data class DispatchStateUpdate(val taskId: String, val dispatchState: String?)
