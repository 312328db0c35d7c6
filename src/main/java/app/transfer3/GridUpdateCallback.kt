/*
 * Receives a photo list and passes it, with the camera session and the grid state, to
 * refreshLumixGalleryItems.
 */
package app.transfer3

import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem

class
GridUpdateCallback(
    val camera: UsbCameraSession,
    gridState: MutableState<*>,
    val mode: Int
) : (List<GridPhotoItem>) -> Unit {
    // The constructor accepts a star-projected state. This unchecked cast lets it be written with
    // a GridPhotoItem list; a state of another element type is not detected here, only later when
    // its contents are used.
    @Suppress("UNCHECKED_CAST")
    val gridState = gridState as MutableState<List<GridPhotoItem>>

    /**
     * 方法作用：将照片列表写入网格状态，替代原有列表
     */
    override fun invoke(list: List<GridPhotoItem>) {
        // All modes make the same call to refreshLumixGalleryItems. The new list fully replaces the previous
        // grid contents.
        when (mode) {
            0 -> {
                refreshLumixGalleryItems(camera, gridState, list)
            }
            1 -> { 
                var d = gridState
                refreshLumixGalleryItems(camera, d, list)
            }
            else -> {
                var d = gridState
                refreshLumixGalleryItems(camera, d, list)
            }
        }
    }
}
