/*
 * Handles a finished full-size load for a pager page. The result is applied only when the photo
 * still matches, by identityKey, the item at the pager's settled page. It then aligns the view
 * model's selection with that photo and may start one background CameraEventUseCase task per Nikon
 * photo. Finally it sets the current photo from the saved file's bytes or, lacking a file, from
 * the item's own photoData. The only state kept between calls is lastPhotoNames[0], held in the
 * array the caller passes in.
 */
package app.transfer3

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import app.camera.CameraBrand
import app.camera.CameraInfo
import app.camera3.CameraEventUseCase
import app.camera3.SuspendLambdaTask
import app.camera.cache.CurrentPhoto
import app.camera.cache.GridPhotoItem
import app.camera.cache.identityOf
import app.camera.cache.PhotoSyncState
import app.ui.identityKey
import transfer.TransferViewModel
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

// 照片加载完成后的回调：只有加载结果仍属于当前停留页面时才更新查看器状态
class PhotoLoadResultHandler(
    val photos: List<GridPhotoItem>, pagerState: PagerState,
    val viewModel: TransferViewModel, val lastPhotoNames: Array<String?>,
    val scope: CoroutineScope, val nikonState: State<CameraInfo?>,
    val repository: CameraEventUseCase
) : (Int, GridPhotoItem, File?) -> Unit {
    // 正在查看的页码
    val pagerState: PagerState = pagerState

    /**
     * 方法作用：处理照片加载结果，若仍是当前页面的照片则更新当前照片与同步状态，返回是否已处理
     */
    override fun invoke(
        page: Int,
        photo: GridPhotoItem,
        file: File?
    ) {
        // The large image reports the page's photo and its saved file (null when none is saved).
        val bs = file?.readBytes()
        val s = identityOf(photo)
        val booleanValue = false
        val b = photo.filename
        val c3 = pagerState
        val settledPage = c3.settledPage
        val b1 = photos
        // A settled page outside the list yields null from getOrNull instead of throwing.
        val j2 = b1.getOrNull(settledPage)
        val m0 = photo.identityKey
        // 加载结果是否属于当前停留的页面
        val b2 = (if (j2 != null) j2.identityKey else null) == m0
        if (!b2) {
            FileLogger.d("TransferActivity", "忽略已离开页面的照片加载结果")
        } else {
            val s1 = identityOf(photo)
            val d = viewModel
            val value = d.selectedItemFlow.value
            val m1 =
                if (value != null) value.identityKey else null
            // The selection is changed only when the selected item differs, so repeated results
            // for the same photo do not select it again.
            if (m1 != m0) {
                val settledPage1 = c3.settledPage
                var integer: Int? = settledPage1
                if (settledPage1 < 0 || settledPage1 >= b1.size) {
                    // 页码越界时改用当前选中的索引
                    integer = null
                }
                // The settled page is the preferred index; the view model's current selected index
                // is used only when that page lies outside the list.
                d.selectItem(photo, integer ?: d.selectedIndexFlow.value)
            }
            if (!booleanValue) {
                val value1 = nikonState.value
                // 尼康相机：同一张照片只触发一次后台任务
                if ((value1?.vendor == CameraBrand.NIKON) && photo.objectHandle > 0L) {
                    val e = lastPhotoNames
                    if (s1 != e[0]) {
                        e[0] = s1
                        val n1 =
                            SuspendLambdaTask(repository, photo, null, 19)
                        scope.launch { n1(this) }
                    }
                }
            }
            // With the saved file's bytes, those bytes are shown and the sync state is set.
            // Without a file, the item's own photoData is used.
            if (bs != null) {
                if (!booleanValue) {
                    viewModel.setCurrentTask(
                        CurrentPhoto(
                            bs,
                            b.substringBeforeLast('.', b),
                            photo.objectHandle,
                            photo.identity,
                            photo.captureDate,
                            identityOf(photo)
                        )
                    )
                    viewModel.updateUiState(
                        PhotoSyncState(isSynced = true, photoIdentifier = s)
                    )
                } else {
                    viewModel.setCurrentTask(null)
                }
            } else {
                // Without a file, the sync state is left as it was; only the current photo
                // changes.
                viewModel.setCurrentTask(
                    CurrentPhoto(
                        photo.photoData,
                        b.substringBeforeLast('.', b),
                        photo.objectHandle,
                        photo.identity,
                        photo.captureDate,
                        identityOf(photo)
                    )
                )
            }
        }
    }
}
