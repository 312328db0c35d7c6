/*
 * Single callback class whose untyped constructor slots are reinterpreted by mode, with each
 * branch casting them to what it needs. Mode 0 switches an idle gallery to quick loading. Mode 1
 * starts loading the next MTP page through the camera monitor. Any other mode clears the import
 * cache and reloads the imported list in a coroutine. The casts happen only inside invoke, so a
 * mismatched slot is not detected at construction.
 */
package app.transfer3

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.camera3.LoadMode
import app.model.gallery.CameraMonitor
import app.model.gallery.ProgressState
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import screens.loadNextMtpPage
import app.mtp.importer.PhotoManagementUseCase
import android.widget.Toast
import app.mtp.importer.PhotoImportController
import transfer.TransferViewModel
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 传输页面共用的动作回调：mode 为 0 时切换到快速加载，为 1 时加载 MTP 下一页，其余为确认清除缓存
internal class TransferActionLambda(
    val loadingState: Any?, val hasMoreState: Any?, val flagState: Any?,
    val flagState2: Any?,
    val visibleState: Any?, val statusState: Any?, val messageState: Any?,
    val tabState: Any?,
    val countState: Any?,
    // 模式标识
    val mode: Int
) : () -> Unit {
    /**
     * Fixes mode 1 and places the monitor in the tabState slot and the importer in the countState
     * slot, which is where the mode 1 branch looks for them. flagState2 carries the ProgressState
     * provider that branch reads.
     */
    constructor(
        monitor: CameraMonitor,
        loadingState: MutableState<Boolean>,
        hasMoreState: MutableState<Boolean>,
        flagState: MutableState<Boolean>,
        flagState2: MutableState<ProgressState?>,
        visibleState: MutableState<Boolean>,
        statusState: MutableState<PhotoSession?>,
        importer: PhotoImportController,
        messageState: MutableState<*>
    ) : this(
        loadingState,
        hasMoreState,
        flagState,
        flagState2,
        visibleState,
        statusState,
        messageState,
        monitor,
        importer,
        1
    )

    override fun invoke() {
        when (mode) {
            0 -> {
                val c = loadingState as MutableState<Boolean>
                val d = hasMoreState as MutableState<Boolean>
                val e = flagState as MutableState<Boolean>
                val f = flagState2 as MutableState<Boolean>
                val g = visibleState as MutableState<Boolean>
                val h1 = statusState as MutableState<Any?>
                val i1 = messageState as MutableState<Any?>
                val j = tabState as MutableState<Any?>
                val k = countState as MutableState<*>
                // Applies only when loadingState and hasMoreState both hold false; otherwise the
                // call changes nothing and logs nothing.
                if (!c.value && !d.value) {
                    e.value = false
                    f.value = false
                    g.value = true
                    h1.value = DisplayMode.Inline
                    i1.value = "正在读取相机相册…"
                    // 填入加载方式为快速加载
                    j.value = LoadMode.QUICK
                    FileLogger.i(
                        "TransferActivity",
                        "Sony MTP用户选择快速加载: ${(k.value as Number).toInt()} 张"
                    )
                }
            }

            1 -> {
                val monitor = tabState as CameraMonitor
                val c = loadingState as MutableState<Boolean>
                val d = hasMoreState as MutableState<Boolean>
                val e = flagState as State<Boolean>
                val f = flagState2 as MutableState<ProgressState?>
                val g = visibleState as MutableState<Boolean>
                val h1 = statusState as MutableState<PhotoSession?>
                val k = countState as PhotoImportController
                val i1 = messageState as MutableState<List<PhotoGridItemWithBitmap>>
// 日志：标记加载更多的回调被调用
                FileLogger.d("TransferActivity", "onLoadMore callback invoked, 转发到 loadMTPNextPage")
// 日志：记录调用前的状态（是否正在加载、是否还有更多照片）
                FileLogger.d("TransferActivity", "loadMTPNextPage() called: mtpIsLoadingMore=" + c.value + ", mtpHasMorePhotos=" + d.value)
// 检查前置条件：已在加载或没有更多照片时不再加载
                if (!e.value && !c.value && d.value) {
// 获取当前的照片提供者
                    val value = f.value
                    // A missing provider, a monitor that is not ready or a failed
                    // isActiveConnection check ends the call silently, without the abort log
                    // below.
                    if (value != null && monitor.isReady()) {
                        if (isActiveConnection(g, f, h1, value)) {
                            // Loading is marked before the task is launched, so another invoke
                            // that arrives before the task runs fails the precondition above.
                            c.value = true
                            // The provider checked above is captured as a local value, so the task
                            // works with that one even if f changes later.
                            monitor.launchTask { loadNextMtpPage(value, k, g, f, h1, d, c, i1) }
                        }
                    }
                } else {
                    FileLogger.d("TransferActivity", "loadMTPNextPage() aborted: already loading or no more photos")
                }
            }

            else -> {
                val c = loadingState as (Boolean) -> Unit
                val d = hasMoreState as CoroutineScope
                val e = flagState as (Any?) -> Any?
                val f = flagState2 as (Any?) -> Any?
                val g = visibleState as () -> Any?
                val h1 = statusState as TransferViewModel
                val i1 = messageState as PhotoManagementUseCase
                val j = tabState as () -> Any?
                val k = countState as Context
                // The first callback receives false synchronously, before the coroutine starts.
                c.invoke(false)
                FileLogger.i("TransferActivity", "用户确认清除缓存")
                val coroutineScope = d
                val context = k
                coroutineScope.launch {
                    // Status first, then the records are cleared and the imported list reloaded.
                    e("正在清理缓存...")
                    f(-1)
                    g()
                    i1.clearCache()
                    h1.loadImportedPhotos()
                    j()
                    // The toast is shown from inside the coroutine, after all the preceding steps
                    // return, using the Context taken from the countState slot.
                    Toast.makeText(context, "相册提取记录已清理完毕", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
