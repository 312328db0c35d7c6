package app.exit

/** The process state saved with an exit snapshot (PipelineHelper.saveMetricsSnapshot). */
data class ExitReasonStore(
    val connected: Boolean,
    val active: Boolean,
    val foreground: Boolean,
    val pendingReason: String?,
    val wakeCount: Int,
    val lastPhotoTime: Long?,
    val snapshotTime: Long,
)
