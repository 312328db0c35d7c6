package app.camera3

// ============== Data Class ==============

data class PhotoUploadResult(
    val success: Boolean,
    val attempts: Int,
    val errorMessage: String? = null,
    val waitingForConnection: Boolean = false,
    val errorCode: String? = null,
    val activeMillis: Long = 0L
)
