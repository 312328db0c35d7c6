/*
 * Outcome value for an operation that was skipped, carrying its reason and elapsed milliseconds.
 */
package usb.transport

data class SkippedResult(
    val reason: String,
    val elapsedMs: Long = 0L
) : OperationOutcome() {
    override fun describe() = "skipped($reason)"

    override fun toString() = "Skipped(reason=$reason, elapsedMs=$elapsedMs)"
}
