package app.camera.session

/** Runs one of the camera manager's timed operations, chosen by kind. */
class DispatchContinuation(private val kind: Int, private val owner: CameraManager, private val timeout: Long) {
    /**
     * Kinds 0 and 1 need a LumixCameraSession owner and other kinds a SonyCameraManager; a
     * mismatch throws ClassCastException.
     */
    suspend operator fun invoke(): Any? = when (kind) {
        0 -> CameraManager.downloadThumbnail(timeout, owner as LumixCameraSession)
        1 -> CameraManager.fetchObjectInfo(timeout, owner as LumixCameraSession)
        else -> CameraManager.downloadThumbnail(timeout, owner as SonyCameraManager)
    }
}
