/*
 * Pairs a task id with a state string as one immutable value.
 */
package app.transfer2

data class DispatchUpdate(
    val taskId: String,
    val state: String,
)
