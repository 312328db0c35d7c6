package camera

import java.io.IOException

/** Why the image loader could not load a camera photo; [description] goes to the log. */
sealed interface PhotoLoadFailure {
    val description: String
}

enum class PhotoLoadError(override val description: String) : PhotoLoadFailure {
    STALE_SOURCE("source generation changed"),
    UNAVAILABLE("photo unavailable"),
}

/** No camera object to read (no handle, a Canon key without session, another object's bytes). */
object SourceUnavailable : PhotoLoadFailure {
    override val description = "camera object unavailable"
}

object NoActiveSession : PhotoLoadFailure {
    override val description = "no camera session"
}

object SessionClosed : PhotoLoadFailure {
    override val description = "camera session closed"
}

class TransferError(val error: Throwable) : PhotoLoadFailure {
    override val description get() = "transfer failed: ${error.message ?: error}"
}

class PhotoLoadException(val failure: PhotoLoadFailure) : IOException(failure.description)

/** The outcome of one camera object download for the image loader. */
sealed interface DownloadResult

class DownloadSuccess(val bytes: ByteArray) : DownloadResult

class DownloadFailure(val reason: PhotoLoadFailure) : DownloadResult
