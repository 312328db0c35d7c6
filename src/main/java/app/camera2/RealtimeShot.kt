/*
 * Pairs a photo descriptor with its original bytes, which may be absent.
 */
package app.camera2

data class RealtimeShot(
    val descriptor: CameraPhotoDescriptor,
    val originalData: ByteArray?,
)
