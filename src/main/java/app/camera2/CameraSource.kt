package app.camera2

import app.camera.cache.CameraPhotoKey

/**
 * Every method takes the caller's continuation as its last argument.
 */
interface CameraSource {
    suspend fun fetchPage(count: Int): CameraVisiblePage

    suspend fun getThumbnail(key: CameraPhotoKey): ByteArray?

    suspend fun fetchDirectoryPage(cursor: CameraPageCursor, limit: Int): CameraVisiblePage

    suspend fun getAvailability(): CameraLibrarySnapshot
}
