package viewer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import model.GalleryPhoto
import model.PhotoDetails
import model.PreviewRequest

/** The photo viewer's state: its photo list, the photo shown and its index, details and preview. */
class PhotoViewerModel {
    val photos: MutableState<List<GalleryPhoto>> = mutableStateOf(emptyList())
    private val current = mutableStateOf<GalleryPhoto?>(null)
    val currentPhoto: State<GalleryPhoto?> get() = current
    private val index = mutableStateOf(0)
    val currentIndex: State<Int> get() = index
    val details: MutableState<PhotoDetails?> = mutableStateOf(null)
    val preview: MutableState<PreviewRequest?> = mutableStateOf(null)

    fun setPhotos(list: List<GalleryPhoto>) {
        photos.value = list
    }

    fun setCurrentPhoto(photo: GalleryPhoto, at: Int) {
        current.value = photo
        index.value = at
    }

    fun updateDetails(value: PhotoDetails) {
        details.value = value
    }

    fun requestPreview(request: PreviewRequest) {
        preview.value = request
    }
}
