package app.mtp.importer

/**
 * Результат selective import: успешно импортированные + не дошедшие.
 */
data class SelectedImportResult(
    val imported: List<MtpFileEntry>,
    val failed: Set<MtpFileEntry>,
)
