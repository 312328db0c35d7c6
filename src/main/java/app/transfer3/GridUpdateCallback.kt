package app.transfer3

import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession

class
GridUpdateCallback(
    val camera: UsbCameraSession,
    gridState: MutableState<*>,
    val mode: Int
) : (List<Any?>) -> Unit {
    @Suppress("UNCHECKED_CAST")
    val gridState = gridState as MutableState<Any?>

    /**
     * 方法作用：将照片列表写入网格状态，替代原有列表
     */
    override fun invoke(list: List<Any?>) {
        // All modes make the same call to setGridPhotos. The new list fully replaces the previous
        // grid contents.
        when (mode) {
            0 -> {
                ComposeUtils.setGridPhotos(camera, gridState, list)
            }
            1 -> { 
                var d = gridState
                ComposeUtils.setGridPhotos(camera, d, list)
            }
            else -> {
                var d = gridState
                ComposeUtils.setGridPhotos(camera, d, list)
            }
        }
    }
}
