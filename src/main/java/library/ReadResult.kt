package library

/** The value a camera library read gave back within its time budget. */
class ReadResult(val value: Any?)

/** A camera library read that failed or ran past its budget. */
class CameraLibraryException(message: String, cause: Throwable?) : Exception(message, cause)
