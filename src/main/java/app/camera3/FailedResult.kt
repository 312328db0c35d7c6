/*
 * A failed delete outcome with its message and whether a refresh is needed.
 */
package app.camera3

internal data class FailedResult(
    val message: String,
    val refreshRequired: Boolean
) : DeleteStatus {
    override fun toString(): String =
        "Failed(message=$message, refreshRequired=$refreshRequired)"
}
