package app.camera.cache

/** Totals over the stored upload records, kept in prefs under "upload_stats". */
data class UploadStats(val totalPhotos: Int, val uploadedCount: Int, val failedCount: Int)
