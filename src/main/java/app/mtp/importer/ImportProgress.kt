package app.mtp.importer

/**
 * One import snapshot with running counts and the current file; its toString prints under the name
 * Progress.
 */
data class ImportProgress(
    val imported: Int,
    val skipped: Int,
    val failed: Int,
    val total: Int,
    val currentFilename: String,
) : CacheResult() {

    // Reported under the short state name rather than the class name.
    override fun toString(): String =
        "Progress(imported=$imported, skipped=$skipped, failed=$failed, total=$total, currentFilename=$currentFilename)"
}
