/*
 * Hands one phone upload to SonyPhotoFetchService.enqueueUpload. Before that, it stores the item
 * in a shared ObjectRef that other code holding the same Ref can read.
 */
package app.camera3

import app.camera.cache.GridPhotoItem
import app.camera.cache.originalSourceOf
import kotlin.jvm.internal.Ref

class PhoneUploadCoroutine(
    private val uploadRef: Ref.ObjectRef<GridPhotoItem>,
    private val uploader: SonyPhotoFetchService,
    private val repository: UploadQueueManager,
    private val priority: Boolean,
    private val background: Boolean,
    private val deadlineMs: Long
) {
    suspend fun run(clientUpload: GridPhotoItem, payload: ByteArray) {
        uploadRef.element = clientUpload
        // The filename loses its last extension, so a.b.JPG becomes a.b, and a name with no dot
        // stays as it is. requireNotNull throws IllegalArgumentException when no original source
        // is found.
        uploader.enqueueUpload(bytes = payload, filename = clientUpload.filename.substringBeforeLast('.', clientUpload.filename), captureDate = clientUpload.captureDate, originalSource = requireNotNull(originalSourceOf(clientUpload)), reservation = repository, priority = priority, background = background, deadlineMs = deadlineMs)
    }
}
