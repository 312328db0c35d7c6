/*
 * Pairs a camera object address with the cached metadata that claims it, and decides whether a
 * newly listed camera photo is that same original.
 */
package app.camera.cache

import app.camera.PhotoInfo

/**
 * The match fails if the cached owner has Lumix evidence or the incoming info has an identity. A
 * storageId of 0 on either side matches any storage. Times are compared by whole second, so 5999
 * and 6000 ms fail.
 */
data class CanonOriginalSource(
    val address: CameraPhotoKey,
    val cachedOwner: PhotoMetadata,
) {
    // Same object handle and storage, same filename ignoring case, same size and same capture second.
    fun matches(info: PhotoInfo): Boolean =
        cachedOwner.lumixCameraEvidence == null &&
            info.objectHandle == address.objectHandle &&
            info.identity == null &&
            (info.storageId == 0 || info.storageId == address.storageId) &&
            (cachedOwner.storageId == 0 || cachedOwner.storageId == address.storageId) &&
            info.filename.equals(cachedOwner.filename, ignoreCase = true) &&
            info.size > 0 &&
            info.size == cachedOwner.size &&
            info.captureDate > 0 &&
            cachedOwner.captureDate > 0 &&
            info.captureDate / 1000 == cachedOwner.captureDate / 1000
}
