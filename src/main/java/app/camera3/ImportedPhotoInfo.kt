package app.camera3

/**
 * Generated equals and hashCode compare bytes by reference, not by its bytes.
 */
data class ImportedPhotoInfo(
    val bytes: ByteArray,
    val fileName: String,
    val size: Long,
    val mimeType: String?
)
