package app.camera3

/**
 * Generated equals and hashCode compare photoData by reference, not by its bytes.
 */
data class ImportedPhotoInfo(
    val photoData: ByteArray,
    val filename: String,
    val fileSize: Long,
    val mimeType: String?
)
