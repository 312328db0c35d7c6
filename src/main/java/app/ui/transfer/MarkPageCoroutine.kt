/*
 * Saves a photo's mark off the main thread, reports the result with a toast and, when auto-skip
 * applies, moves the pager back one photo. It is a suspend function object, so a caller can hand
 * it straight to a coroutine launcher. Every exit path runs the finally block, which removes
 * pageKey from pendingMarks: early returns, failures and cancellation all end there.
 */
package app.ui.transfer

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.camera.cache.CurrentPhoto
import app.camera.cache.GridPhotoItem
import app.transfer3.PhotoCacheManager
import com.example.paimalink.ui.screen.PhotoNoPrintUpdater
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class MarkPageCoroutine(
    private val settings: GridPhotoItem,
    private val saveAction: State<*>,
    private val markOn: Boolean,
    private val context: Context,
    private val mode: KeyboardPanelMode,
    private val autoSkip: Boolean,
    private val allowSkip: Boolean,
    private val rateLimiter: LongValueHolder,
    private val timestamp: Long,
    private val pageFilter: CurrentPhoto,
    private val pagerState: PagerState,
    private val pendingMarks: SnapshotStateList<String>,
    private val pageKey: String,
    private val coroutineScope: PhotoCacheManager,
    private val dateState: State<*>,
    private val typeState: State<*>,
    private val sizeState: State<*>,
    private val statusState: State<*>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // 保存标记
            val transferPhoto = settings.toTransferPhoto()

            // PhotoNoPrintUpdater runs on Dispatchers.IO and its result is cast to Boolean. A
            // false result stops here after a toast, before saveAction runs or any paging happens.
            val saved = withContext(
                context = Dispatchers.IO,
                block = PhotoNoPrintUpdater(coroutineScope, pageFilter, settings, markOn, transferPhoto)
            ) as Boolean
            if (!saved) {
                // 保存失败，显示提示但不进行后续操作
                Toast.makeText(context, "标记保存失败，请重试", Toast.LENGTH_SHORT).show()
                return
            }
            (saveAction.value as (GridPhotoItem, Boolean) -> Unit)(settings, markOn)

            // The confirmation label depends on markOn and on whether mode is TRANSFER_ONLY.
            Toast.makeText(context, getMarkLabel(markOn, mode == KeyboardPanelMode.TRANSFER_ONLY), Toast.LENGTH_SHORT).show()

            // 不打标记时，如果自动跳过功能开启且可以跳过，启动跳转逻辑（在保存成功后）
            if (markOn && autoSkip && allowSkip && rateLimiter.matches(timestamp)) {
                // Waits 50 ms before checking the selection. rateLimiter is checked again after
                // this wait, so a change to it during the wait cancels the jump.
                delay(50)
            } else {
                return
            }

            // 检查当前照片是否已被选中
            val isCurrentSelected = isCurrentPhotoSelected(
                dateState,
                typeState,
                pagerState,
                sizeState,
                statusState,
                pageFilter
            )

            // 条件不满足时不执行后续操作
            if (!isCurrentSelected || !rateLimiter.matches(timestamp)) {
                return
            }

            val currentPage = pagerState.currentPage
            // Goes back one page: from page 3 it scrolls to page 2, while on page 0 previousPage
            // is -1 and the pager does not move.
            val previousPage = currentPage - 1

            // 不打标记后，跳转到前一张
            if (previousPage >= 0) {
                FileLogger.i("NumberKeyboardPanel", "不打标记后自动跳转下一张: $currentPage -> $previousPage")
                pagerState.animateScrollToPage(previousPage)
            }
        } catch (e: CancellationException) {
            // 协程被取消属于正常情况，记录为 DEBUG 级别
            FileLogger.d("NumberKeyboardPanel", "不打标记操作被取消（正常）")
        } catch (e: Exception) {
            // Any other exception is logged and shown to the user with the same toast as a save
            // that returned false.
            FileLogger.e("NumberKeyboardPanel", "更新不打标记失败", e)
            // 显示失败提示
            Toast.makeText(context, "标记保存失败，请重试", Toast.LENGTH_SHORT).show()
        } finally {
            // 移除待处理状态
            pendingMarks.remove(pageKey)
        }
    }
}
