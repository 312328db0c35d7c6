package app.camera

/** Result of a cache read task: Completed, or FailedResult with the FailureHolder reason. */
sealed interface ButtonLabels

/** The bytes were read and written to the cache. */
object Completed : ButtonLabels

/** Why a cache read task failed. */
sealed interface FailureHolder

/** The task's session was paused or has moved on to another transfer. */
object StaleTask : FailureHolder

/** The camera gave no bytes, or the cache refused them. */
object ReadFailure : FailureHolder

/** The read threw. */
data class ExceptionFailure(val throwable: Exception) : FailureHolder
