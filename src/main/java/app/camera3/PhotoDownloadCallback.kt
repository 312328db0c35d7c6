package app.camera3

import app.camera.PhotoInfo

/** Hears each original CameraEventUseCase.downloadPhoto reads off a Lumix session. */
fun interface PhotoDownloadCallback {
    fun onDownloaded(photo: PhotoInfo, bytes: ByteArray)
}
