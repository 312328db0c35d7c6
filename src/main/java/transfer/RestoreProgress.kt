package transfer

import androidx.compose.runtime.MutableState
import app.camera.cache.GridPhotoItem
import connection.CameraConnectionManager
import kotlin.jvm.internal.Ref

/** Counts the photos restored from the cache so far and shows the count in the loading message. */
class RestoreProgressCallback(
    private val restoredCount: Ref.IntRef,
    private val loadingMessage: MutableState<String>
) : (Int) -> Unit {
    override fun invoke(batchSize: Int) {
        restoredCount.element += batchSize
        loadingMessage.value = "\u6b63\u5728\u52a0\u8f7d\u7f13\u5b58\u7167\u7247... (${restoredCount.element})"
    }
}

/** Puts the merged cache restore into the grid's photo list. */
fun applyRestoredPhotos(
    connectionManager: CameraConnectionManager,
    photosState: MutableState<List<GridPhotoItem>>,
    merged: List<GridPhotoItem>
) {
    photosState.value = merged
}
