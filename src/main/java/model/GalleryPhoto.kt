package model

import android.graphics.Bitmap

/** A photo's metadata as the gallery keeps it: [identifier] names the photo, [revision] counts its changes. */
data class PhotoMetadata(val identifier: String, val revision: Long)

/** A gallery photo: its id, file name, shot time, metadata and the thumbnail cached for it. */
data class GalleryPhoto(
    val id: String,
    val name: String,
    val dateTaken: Long,
    val metadata: PhotoMetadata?,
    val cachedThumbnail: Bitmap?,
)

/** What the viewer shows about its current photo. */
data class PhotoDetails(
    val title: String?,
    val baseName: String,
    val id: String,
    val metadata: PhotoMetadata,
    val dateTaken: Long,
    val previewSource: Any,
)

/** Asks the viewer to show [source] as the preview. */
data class PreviewRequest(val source: Any, val placeholder: Any?, val force: Boolean, val priority: Int, val animate: Boolean)

object GalleryPhotoSources {
    /** A photo's preview is read from its cached thumbnail, else by its id. */
    fun previewSourceOf(photo: GalleryPhoto): Any = photo.cachedThumbnail ?: photo.id
}
