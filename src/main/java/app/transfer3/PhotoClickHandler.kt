/*
 * Reacts to a tap on a grid photo. It scrolls the pager to the tapped index when that index is in
 * range, selects the item in TransferViewModel and publishes it as the current photo with a sync
 * state. It also opens the number pad on first selection and starts the viewer animations in the
 * given scope. The view model, Compose states and animatables are all passed in and changed
 * directly, so the handler keeps no state of its own.
 */
package app.transfer3

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.camera.cache.CurrentPhoto
import app.camera.cache.GridPhotoItem
import app.camera.cache.identityOf
import app.camera.cache.PhotoSyncState
import transfer.TransferViewModel
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 照片点击处理器：定位并选中照片、更新当前照片状态、自动展开数字键盘并启动动画
class
PhotoClickHandler(
    val photos: List<GridPhotoItem>, val pagerState: PagerState,
    val viewModel: TransferViewModel, val lastPhotoNames: Array<String?>,
    val scope: CoroutineScope, val selectedIndexState: MutableIntState,
    val selectedState: MutableState<Boolean>, val expandState: MutableIntState,
    val alphaAnimatable: Animatable<Float, *>,
    val scaleAnimatable: Animatable<Float, *>,
    val offsetAnimatable: Animatable<Float, *>
) : (GridPhotoItem, Int) -> Unit {

    /**
     * 处理照片点击事件，更新当前照片、选中索引和同步状态，必要时展开数字键盘，并播放动画。
     */
    override fun invoke(
        j1: GridPhotoItem, intValue: Int
    ) {
        // An out-of-range index only skips the scroll; the item is still selected with that index
        // below.
        if (intValue >= 0 && intValue < photos.size) {
//            数值验证，防止越界错误
            pagerState.requestScrollToPage(intValue, 0f)
            FileLogger.i("TransferActivity", "预定位到照片索引: $intValue (排序列表)")
        }
        val d = viewModel
        d.selectItem(j1, intValue)
        val g = selectedIndexState
        // The state is incremented rather than set, so every tap changes it, even when the same
        // photo is tapped twice.
        g.intValue = g.intValue + 1
        // PhotoLoadResultHandler starts its Nikon task only when the photo identity differs from
        // slot 0. Where the array is shared, clearing the slot lets that task run again for this
        // photo.
        lastPhotoNames[0] = null
        val s = identityOf(j1)
        val b = j1.filename
        d.setCurrentTask(
            CurrentPhoto(
                j1.photoData,
                b.substringBeforeLast('.', b),
                j1.objectHandle,
                j1.identity,
                j1.captureDate, identityOf(j1)
            )
        )
        // With local photoData the photo counts as synced; without it, only its identifier is set.
        d.updateUiState(
            if (j1.photoData != null) PhotoSyncState(isSynced = true, photoIdentifier = s) else PhotoSyncState(isLoading = false, photoIdentifier = s)
        )
        val h1 =
            selectedState
        // 未选中时自动展开数字键盘
        if (!h1.value) {
            h1.value = true;
            // The pad is expanded only on the switch from unselected to selected; taps while
            // already selected leave expandState alone.
            expandState.intValue = 1
            FileLogger.i("TransferActivity", "选中照片，自动展开数字键盘")
        }
        scope.launch {
            // The large image's zoom (scale 1, no offset) is reset for the newly selected photo.
            launch { alphaAnimatable.animateTo(1f) }
            // The alpha and scale animations run as child coroutines, so all three animate at the
            // same time.
            launch { scaleAnimatable.animateTo(0f) }
            offsetAnimatable.animateTo(0f)
        }
    }
}
