package app.transfer3

import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import com.example.paimalink.util.FileLogger

/** Publishes a new photo list to the grid state of the transfer screen. */
fun updatePhotoGrid(session: UsbCameraSession, grid: MutableState<List<GridPhotoItem>>, photos: List<GridPhotoItem>) {
    grid.value = photos
    FileLogger.i(session.logTag, "照片网格已更新: ${photos.size} 张")
}
