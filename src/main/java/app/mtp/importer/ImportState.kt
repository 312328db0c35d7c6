/*
 * Immutable snapshot of an import for display: preparing and importing flags, imported, skipped
 * and failed counts, the current file, progress and whether a cancel dialog shows.
 */
package app.mtp.importer

/**
 * 导入状态数据类
 */
data class ImportState(
    val isImporting: Boolean = false,
    val isPreparing: Boolean = false,
    val deviceName: String = "",
    val totalPhotos: Int = 0,
    val importedCount: Int = 0,
    val skippedCount: Int = 0,

    val failedCount: Int = 0,
    val currentFilename: String = "",
    val progress: Float = 0f,
    val showCancelDialog: Boolean = false
) {
    /**
     * Prints the label MTPStreamImportState, not the class name.
     */
    override fun toString(): String =
        "MTPStreamImportState(isImporting=$isImporting, isPreparing=$isPreparing, deviceName=$deviceName, " +
            "totalPhotos=$totalPhotos, importedCount=$importedCount, skippedCount=$skippedCount, " +
            "failedCount=$failedCount, currentFilename=$currentFilename, progress=$progress, " +
            "showCancelDialog=$showCancelDialog)"
}
