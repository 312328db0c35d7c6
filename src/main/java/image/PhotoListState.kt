package image

import androidx.compose.runtime.MutableState
import model.GalleryPhoto
import store.PhotoStore

object PhotoListState {
    /** Replaces the photo list in [store] and in the screen's [state]. */
    fun setPhotoList(store: PhotoStore, state: MutableState<List<GalleryPhoto>>, photos: List<GalleryPhoto>) {
        store.photos = photos
        state.value = photos
    }
}
