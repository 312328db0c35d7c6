/*
 * Turns one camera photo into a grid item, preferring the cached copy and branching on whether the
 * camera is Panasonic.
 */
package app.camera3

import app.camera.CameraBrand
import app.camera.PhotoInfo
import app.camera.cache.GridPhotoItem
import app.camera.session.CameraManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun photoSyncCoroutine(
    useCase: StorageLoadingUseCase,
    key: String,
    device: CameraManager,
    thumbnailStamp: Long,
    photoInfo: PhotoInfo,
    photoIndex: Int,
    scope: CoroutineScope,
    matchStamp: Long,
    resolvedPhotos: MutableList<GridPhotoItem>
): GridPhotoItem? {
    // On a cache miss, only Panasonic loads a thumbnail. It runs on the IO dispatcher with the
    // ThumbnailLoader added to the coroutine context. Every other brand gets null.
    val cachedPhoto = useCase.loadCachedPhoto(key)
    if (cachedPhoto == null) {
        if (device.brand === CameraBrand.PANASONIC) {
            return withContext(Dispatchers.IO, ThumbnailLoader(useCase, photoInfo, thumbnailStamp, false, photoIndex))
        }
        return null
    }
    return if (device.brand === CameraBrand.PANASONIC) {
        // If the refresh yields nothing, the object info is resolved and appended to
        // resolvedPhotos as a side effect. The cached item is still returned.
        useCase.refreshCachedPhoto(cachedPhoto, photoInfo, photoIndex) ?: run {
            useCase.resolveObjectInfo(photoInfo)?.let {
                resolvedPhotos.add(it)
            }
            cachedPhoto
        }
    } else {
        // Non-Panasonic cameras keep the cached item when matching against matchStamp produces no
        // result.
        useCase.matchCachedPhoto(cachedPhoto, photoInfo, photoIndex, matchStamp) ?: cachedPhoto
    }
}
