package app.coroutine

import app.camera.cache.PhotoMetadata
import app.camera2.CameraPhotoDescriptor

object CoroutineUtils {
    /**
     * True when the cached entry can stand for [desc]: same file name, and size and capture time agree
     * wherever both sides know them.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isCompatible(meta: PhotoMetadata, desc: CameraPhotoDescriptor, fromFg: Boolean): Boolean =
        meta.filename.equals(desc.filename, ignoreCase = true) &&
            (meta.size <= 0L || desc.sizeBytes <= 0L || meta.size == desc.sizeBytes) &&
            (meta.captureDate <= 0L || desc.captureTimestamp <= 0L || meta.captureDate == desc.captureTimestamp)
}
