package app.camera3

/** A loading task's state; Loaded carries the grid items ready to show. */
sealed interface TaskState
