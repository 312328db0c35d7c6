package app.camera.session

/** Runs one of the camera manager's reads of object [handle] (thumbnail, object info), chosen by kind. */
class DispatchContinuation(private val kind: Int, private val owner: CameraManager, private val handle: Long) {
    /**
     * Kinds 0 and 1 need a LumixCameraSession owner and other kinds a SonyCameraManager; a
     * mismatch throws ClassCastException.
     */
    suspend operator fun invoke(): Any? = when (kind) {
        0 -> (owner as LumixCameraSession).fetchThumbnail(handle)
        1 -> (owner as LumixCameraSession).fetchObjectInfoAsync(handle)
        else -> (owner as SonyCameraManager).fetchThumbnail(handle)
    }
}
