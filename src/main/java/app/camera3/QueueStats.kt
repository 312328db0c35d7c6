package app.camera3

/** Counts of the upload queue's tasks by state, and the copies ordered by the uploaded ones. */
data class QueueStats(
    val total: Int,
    val pending: Int,
    val uploading: Int,
    val uploaded: Int,
    val failed: Int,
    val uploadedPrintedFrameTotal: Int,
)
