package app.camera

/** A photo read was cancelled (PhotoDownloadCoroutine); the USB input was drained before it was thrown. */
class PhotoLoadCancelledException(message: String) : Exception(message)
