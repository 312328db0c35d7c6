package app.camera.session

import app.camera.PhotoInfo

/** A capture event from the camera: the new object's handle and time, and its info when the event carries it. */
data class CameraEvent(
    val handle: Long,
    val timestamp: Long,
    val lastPhotoInfo: PhotoInfo? = null
)
