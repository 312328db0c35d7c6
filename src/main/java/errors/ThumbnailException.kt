package errors

/** A camera thumbnail that could not be decoded or cached; [code] is the PTP response, 0 if none. */
class ThumbnailException(message: String, val code: Int) : Exception(message)
