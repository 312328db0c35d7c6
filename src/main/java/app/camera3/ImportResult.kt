package app.camera3

/** A step's outcome as OkResult (its value) or FailOutcome (why it failed). */
sealed interface ImportResult<out T>
