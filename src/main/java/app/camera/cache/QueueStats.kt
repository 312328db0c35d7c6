package app.camera.cache

/** Task counts of the cloud upload queue and its mean progress (0..1). */
data class QueueStats(
    val totalTasks: Int,
    val pendingTasks: Int,
    val uploadingTasks: Int,
    val uploadedTasks: Int,
    val failedTasks: Int,
    val overallProgress: Float,
)
