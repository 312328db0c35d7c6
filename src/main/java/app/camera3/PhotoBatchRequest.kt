/*
 * Wraps one phone-gallery batch call as a suspend function object. Invoking it sends the photo ids
 * for the device serial either to batch delete or to fetch download URLs, and returns the API's
 * result.
 */
package app.camera3

import com.example.paimalink.api.GalleryApiService
import app.camera.cache.PhoneGalleryPhotoIdsRequest

class PhotoBatchRequest(
    private val repository: PhoneGalleryManager,
    private val deviceSerial: String,
    private val photoIds: List<String>,
    private val isDelete: Boolean
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val apiService: GalleryApiService = repository.apiService
        // isDelete alone picks the endpoint. Both branches wrap the same id list in a
        // PhoneGalleryPhotoIdsRequest.
        return if (isDelete) {
            apiService.batchDeletePhoneGalleryPhotos(deviceSerial, PhoneGalleryPhotoIdsRequest(photoIds))
        } else {
            apiService.getPhoneGalleryPhotoDownloadUrls(deviceSerial, PhoneGalleryPhotoIdsRequest(photoIds))
        }
    }
}
