package app.camera2

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import app.camera.DisconnectReason
import app.camera.UsbCameraSession
import app.camera.cache.CameraPhotoKey
import app.model.gallery.DevicePredicate
import app.mtp.importer.PhotoImporter
import app.transfer3.TransferEventCollector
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
    dialogState: MutableState<Boolean>,
    session: UsbCameraSession,
    gridState: MutableState<Boolean>
) {
    val onDialogChange: (Boolean) -> Unit = { dialogState.value = it }
    val onSessionDialogChange: (Boolean) -> Unit = { visible ->
        if (!visible) {
            // Hiding this dialog also closes the USB session before updating state; onDialogChange
            // above only toggles visibility.
            session.disconnect(DisconnectReason.USER_REQUEST)
        }
        dialogState.value = visible
    }
    val onGridChange: (Boolean) -> Unit = { gridState.value = it }
    // Read on each call, so the collector sees the current grid state.
    val isGridVisible: () -> Boolean = { gridState.value }
    flow {
        emitAll(importer.transferEvents(predicate))
    }.collect(
        TransferEventCollector(
            predicate,
            isGridVisible,
            onDialogChange,
            preferences,
            onSessionDialogChange,
            onGridChange,
            context
        )
    )
}
