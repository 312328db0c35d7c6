package app.mtp.importer

import app.camera.PhotoInfo
import app.camera.cache.GridPhotoItem

/**
 * Результат selective import: успешно импортированные + не дошедшие.
 */
data class SelectedImportResult(
    val imported: List<GridPhotoItem>,
    val failed: Set<PhotoInfo>,
)
