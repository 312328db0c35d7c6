package app.camera

import app.camera.cache.PhotoIdentity

/** The camera screen's state as the pending-photo check reads it: the photo whose request awaits validation. */
data class CameraUiState(val pendingPhoto: PhotoIdentity? = null)
