package app.camera.session

import app.camera.sony.LibraryObject
import app.camera.sony.ReadMode
import kotlin.coroutines.Continuation

/**
 * The read PhotoDownloadCoroutine runs under the Sony session lock: [item]'s original from [camera]
 * (GetObject through transferObjectData).
 */
class GalleryItemBinder(
    private val camera: SonyCameraManager,
    private val item: LibraryObject,
    completion: Continuation<*>?,
    private val kind: Int,
) : suspend () -> ByteArray {
    override suspend fun invoke(): ByteArray = camera.transferObjectData(item, ReadMode.ORIGINAL)
}
