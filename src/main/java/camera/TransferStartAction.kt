package camera

import androidx.compose.runtime.MutableState
import app.camera.cache.GridPhotoItem
import app.camera3.CameraEventUseCase
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Kind 6, the grid's refresh of ratings: reads each photo's rating again through the event use
 * case, replacing the photos it returns updated. The range holds (done, total) while it runs, and
 * null after; a tap while a run is in progress does nothing.
 */
class TransferStartAction(
    private val scope: CoroutineScope,
    private val range: MutableState<Pair<Int, Int>?>,
    private val useCase: CameraEventUseCase,
    private val photos: MutableState<List<GridPhotoItem>>,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        if (range.value != null) return
        val items = photos.value
        if (items.isEmpty()) return
        range.value = 0 to items.size
        scope.launch {
            try {
                items.forEachIndexed { index, photo ->
                    val updated = useCase.refreshRating(photo)
                    if (updated != null) {
                        photos.value = photos.value.map { if (it === photo) updated else it }
                    }
                    range.value = (index + 1) to items.size
                }
                FileLogger.i("TransferActivity", "评分刷新完成: ${items.size} 张")
            } finally {
                range.value = null
            }
        }
    }
}
