/*
 * Holds one MTPImportScreenUpdater; as ImportResult<Nothing>, it carries no value.
 */
package app.camera3

data class FailOutcome(
    val outcome: MTPImportScreenUpdater
) : ImportResult<Nothing> {
    override fun toString(): String = "Fail(outcome=$outcome)"
}
