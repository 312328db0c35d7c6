package photo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.camera.cache.GridPhotoItem

/** What the large-image viewer shows: [currentPhoto] is null while no photo is open. */
class PhotoViewerState {
    var currentPhoto: GridPhotoItem? by mutableStateOf(null)
}
