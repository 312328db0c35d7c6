package app.camera3

import app.camera.CoroutineTasks
import app.cloud.CloudAlbumApi

/**
 * The cloud gallery as a [PhotoUploadApi]: nothing is sent while [isAvailable] says no; the upload
 * goes through [primary], and a photo [primary] rejects is offered once more through [fallback].
 */
class CloudUploadSource(
    private val isAvailable: () -> Boolean,
    private val primary: CloudAlbumApi,
    private val fallback: CloudAlbumApi,
    private val onProgress: ((Float) -> Unit)?,
) : PhotoUploadApi {
    override suspend fun invoke(photoData: ByteArray, uploadName: String): UploadResult {
        if (!isAvailable()) return UploadTemporaryFailure
        val result = upload(primary, photoData, uploadName)
        return if (result is UploadRejected) upload(fallback, photoData, uploadName) else result
    }

    // A successful complete call answers with its body, which counts as UploadSuccess.
    private suspend fun upload(api: CloudAlbumApi, photoData: ByteArray, uploadName: String): UploadResult =
        CoroutineTasks().uploadGalleryPhoto(uploadName, api, photoData, onProgress) as? UploadResult ?: UploadSuccess
}
