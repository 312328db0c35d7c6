/*
 * A failure outcome that wraps a FailureHolder and prints as Failed(error=...).
 */
package app.camera

data class FailedResult(val error: FailureHolder) : ButtonLabels {
    override fun toString(): String = "Failed(error=$error)"
}
