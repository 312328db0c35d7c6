/*
 * Casts its untyped constructor fields to fit the kind, so a caller whose types do not match the
 * kind gets a ClassCastException. timestamp is the auto-upload time in one branch and the capture
 * date in the other.
 */
package app.camera3

import app.camera.PhotoInfo
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhoneUploadPrepareRequest
import app.common.CoroutineUtils
import app.diskcache.Editor
import app.format.AppUtils
import com.example.paimalink.api.GalleryApiService

class UploadCoroutine(
    private val kind: Int,
    private val owner: Any,
    private val itemOrId: Any?,
    private val requestOrMime: Any?,
    private val timestamp: Long,
    private val photoOrHandle: Any?
) {
    // Kind 0 emits the item and may start an auto upload; any other kind prepares a phone upload
    suspend fun run(): Any {
        return when (kind) {
            0 -> runLoad(owner as LoadBlock, itemOrId as GridPhotoItem, requestOrMime as DownloadRequest, photoOrHandle as PhotoInfo)
            else -> runPrepare(owner as Editor<String, String>, itemOrId as String, requestOrMime as String, photoOrHandle as Int?)
        }
    }

    private suspend fun runLoad(loadBlock: LoadBlock, item: GridPhotoItem, request: DownloadRequest, photo: PhotoInfo) {
        loadBlock.emitEventResult(Event(AppUtils.toSingletonList(item)))
        // Auto upload starts only when the item is not a duplicate of the request's existing items
        // and both the auto-upload and upload-allowed flags are true. Otherwise only the event is
        // emitted.
        if (!LoadBlock.isDuplicate(request.existingItems, item) && request.autoUploadEnabled && request.uploadAllowed) {
            val key = CoroutineUtils.cacheKeyOf(photo)
            loadBlock.autoUpload(timestamp, photo, key, null)
        }
    }

    private suspend fun runPrepare(editor: Editor<String, String>, clientUploadId: String, name: String, handle: Int?): PhoneUploadPrepareResponse {
        // The Editor's api and baseUrl are cast on every call, so an Editor holding other types
        // throws here before any request is sent.
        val api = editor.api as GalleryApiService
        val baseUrl = editor.baseUrl as String
        return api.preparePhoneUpload(baseUrl = baseUrl, body = PhoneUploadPrepareRequest(
            clientUploadId = clientUploadId,
            filename = name,
            captureDate = timestamp,
            mime = AppUtils.getMimeType(name),
            albumId = handle
        ))
    }
}
