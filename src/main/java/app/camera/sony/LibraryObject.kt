/*
 * Describes one stored object by storage, handle, name, format and size; the other metadata
 * defaults to zero, true or null.
 */
package app.camera.sony

data class LibraryObject(
    val storageId: Int,
    val objectHandle: Long,
    val filename: String,
    val objectFormat: Int,
    val sizeBytes: Long,
    val captureTimestamp: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val cardAndFileType: Int = 0,
    val thumbnailAvailable: Boolean = true,
    val mimeType: String? = null,
)
