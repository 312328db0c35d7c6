package app.transfer3

/** A photo the keypad sent could not be put in the upload queue (its bytes could not be kept). */
class UploadQueueException(message: String, cause: Throwable? = null) : Exception(message, cause)
