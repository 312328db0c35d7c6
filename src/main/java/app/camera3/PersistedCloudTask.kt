package app.camera3

/** A queued cloud upload as tasks.json keeps it; the photo itself stays in its own file. */
internal data class PersistedCloudTask(
    val id: String,
    val filename: String,
    val markNumber: String,
    val originalName: String,
    val createdTime: Long,
    val retryCount: Int,
)
