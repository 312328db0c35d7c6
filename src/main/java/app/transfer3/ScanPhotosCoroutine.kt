/*
 * Loads the first photo page of a newly chosen storage and publishes it to shared UI state, but
 * only while the same connection and storage are still current. isActiveConnection is checked
 * before the scan, after the load returns, and in both error paths. A result or error that arrives
 * after the device or storage has changed is therefore dropped without touching the UI. A failed
 * Result and a thrown exception both end the loading state and show a toast, and cancellation is
 * rethrown.
 */
package app.transfer3

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.model.gallery.ProgressState
import app.mtp.importer.PhotoImportController
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException

/**
 * 切换存储后扫描照片协程
 */
internal class ScanPhotosCoroutine(
    private val storage: ProgressState,
    private val sdkController: PhotoImportController,
    private val storageId: Int,
    private val context: Context,
    private val isConnected: MutableState<Boolean>,
    private val selectedStorage: MutableState<ProgressState?>,
    private val connectedDevice: MutableState<PhotoSession?>,
    private val scanMessage: MutableState<String>,
    private val isLoadingMore: MutableState<Boolean>,
    private val hasMorePhotos: MutableState<Boolean>,
    private val photoList: MutableState<List<PhotoGridItemWithBitmap>>,
    private val isLoadingPhotos: MutableState<Boolean>
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Skips the whole scan if the user has already moved to another device or storage since
        // this coroutine was created.
        if (!isActiveConnection(isConnected, selectedStorage, connectedDevice, storage)) return

        try {
            scanMessage.value = "正在扫描照片..."
            // Both paging flags are cleared before the scan, so no "load more" is offered for the
            // previous storage while this one loads.
            isLoadingMore.value = false
            hasMorePhotos.value = false

            // Scans the chosen storage and loads only its first page. Later pages are not fetched
            // here.
            val scanResult: Result<List<PhotoGridItemWithBitmap>> = sdkController.loadPhotoPage(storageId)

            // A Result is either success or failure, so exactly one of this block and the error
            // block below runs.
            if (scanResult.isSuccess) {
                val allPhotos = scanResult.getOrThrow()

                // 验证连接状态 - 确保设备和存储切换都没有发生
                if (!isActiveConnection(isConnected, selectedStorage, connectedDevice, storage)) return

                // 更新UI
                photoList.value = allPhotos
                isLoadingPhotos.value = false
                // Read after loadPhotoPage so it reflects the page just loaded. For example, with
                // 120 photos and a 50-photo page, the controller reports a next page.
                hasMorePhotos.value = sdkController.hasNextPage()
                isLoadingMore.value = false

                FileLogger.i("TransferActivity", "✓ 存储切换成功，加载 ${allPhotos.size} 张照片")
                // The controller's allPhotos total can be larger than the page just shown, since
                // only the first page is loaded here.
                FileLogger.i(
                    "TransferActivity",
                    "统计: 总照片数=${sdkController.allPhotos.size}, 还有下一页=${hasMorePhotos.value}"
                )
            }

            // exceptionOrNull is null on success, so this runs only for a failed scan that still
            // belongs to the current connection.
            val error = scanResult.exceptionOrNull()
            if (error != null && isActiveConnection(isConnected, selectedStorage, connectedDevice, storage)) {
                isLoadingPhotos.value = false
                hasMorePhotos.value = false
                isLoadingMore.value = false
                Toast.makeText(context, error.message ?: "加载照片失败", Toast.LENGTH_SHORT).show()
                FileLogger.e("TransferActivity", "加载照片列表失败", error)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 验证连接状态
            if (!isActiveConnection(isConnected, selectedStorage, connectedDevice, storage)) return

            // Reaching here means the connection is still current. On a stale connection the
            // exception above is dropped without even being logged.
            FileLogger.e("TransferActivity", "切换存储设备异常", e)
            isLoadingPhotos.value = false
            Toast.makeText(context, "加载照片失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
