package app.camera2

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.camera.cache.CameraPhotoKey
import app.model.gallery.DevicePredicate
import app.mtp.importer.PhotoImporter
import app.transfer3.TransferEventCollector
import app.transfer3.refreshLumixGalleryItems
import app.camera.cache.GridPhotoItem
import app.mtp.importer.ImportState
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

internal suspend fun collectThumbnails(
    page: CameraPhotoPage,
    session: MtpSession
): Map<CameraPhotoKey, ByteArray> = buildMap {
    for (photo in page.photos) {
        // Photos the session cannot find are skipped, so the map may hold fewer entries than the
        // page.
        val objectInfo = session.findObject(photo.key) ?: continue
        val thumbnail = session.host.loadThumbnail(objectInfo)
        // Null or empty thumbnails are left out instead of stored.
        if (thumbnail != null && thumbnail.isNotEmpty()) {
            put(photo.key, thumbnail)
        }
    }
}

// Streams the importer's events for the given predicate into a collector wired to the UI state.
internal suspend fun collectTransferEvents(
    predicate: DevicePredicate,
    importer: PhotoImporter,
    preferences: SharedPreferences,
    context: Context,
    dialogState: MutableState<ImportState>,
    session: UsbCameraSession,
    gridState: MutableState<List<GridPhotoItem>>
) {
    val onImportStateChange: (ImportState) -> Unit = { dialogState.value = it }
    // Read on each call, so the collector sees the current grid and import state.
    val currentItems: () -> List<GridPhotoItem> = { gridState.value }
    // New grid lists go through the session, which drops items it cannot show.
    val onGridChange: (List<GridPhotoItem>) -> Unit = { items -> refreshLumixGalleryItems(session, gridState, items) }
    val currentImportState: () -> ImportState = { dialogState.value }
    flow {
        emitAll(importer.transferEvents(predicate))
    }.collect(
        TransferEventCollector(
            predicate,
            onImportStateChange,
            currentItems,
            preferences,
            onGridChange,
            currentImportState,
            context
        )
    )
}
