package app.camera3

data class FailOutcome(
    val outcome: MTPImportScreenUpdater
) : Result {
    /**
     * Prints as Fail(...), not the default FailOutcome(...) form.
     */
    override fun toString(): String = "Fail(outcome=$outcome)"
}
