/*
 * Holds the click callbacks for the storage-card preview import and the load-more button, plus the
 * suspend routine that fetches the next page. Both callbacks work on Compose state objects handed
 * in by the caller. The preview action forwards them to MtpImportCoroutine inside the repository's
 * import job. LoadMoreAction checks paging state, sets loadingMore and launches loadMorePhotos,
 * which loads the next page, confirms the read attempt is still current, merges photos and always
 * clears loadingMore.
 */
package app.transfer3

import android.content.Context
import android.hardware.usb.UsbDevice
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.paimalink.util.FileLogger
import app.camera.CameraBrand
import app.camera.CameraInfo
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera3.GalleryReadAttempt
import app.camera3.LoadErrorType
import java.util.concurrent.CancellationException
import app.camera3.StorageLoadingUseCase
import app.model.gallery.CameraMonitor
import app.model.gallery.MtpDeviceManager
import app.model.gallery.ProgressState
import com.example.paimalink.ui.screen.MtpStorageInfo
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import app.mtp.importer.PhotoImportController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import transfer.TransferViewModel

/**
 * 从存储卡选择导入（预览模式）的点击回调
 */
internal class StoragePreviewImportAction(
    private val storageRepository: CameraMonitor,
    private val cameraService: UsbCameraSession,
    private val deviceProvider: MtpDeviceManager,
    private val context: Context,
    private val importingFlag: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val scope: CoroutineScope,
    private val loadingFlag: MutableState<PhotoSession?>,
    private val readyFlag: MutableState<Boolean>,
    private val importController: PhotoImportController,
    private val previewPhotos: MutableState<Boolean>,
    private val previewHandles: MutableState<String>,
    private val handleCache: MutableState<List<MtpStorageInfo>>,
    private val currentPage: MutableState<ProgressState?>,
    private val errorMessage: MutableState<List<PhotoGridItemWithBitmap>>,
    private val totalCount: MutableState<Boolean>,
    private val previewActive: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // When requestSonyLegacyMtp returns false the click does nothing; an import job that is
        // still running makes it a no-op too.
        if (requestSonyLegacyMtp(cameraService, context)) {
            val importJob = storageRepository.importJob
            // 没有正在进行的导入任务时才启动预览
            if (importJob == null || importJob.isCompleted) {
                // The active session's device is preferred; without a session the first device
                // from deviceProvider is used, and usbDevice is null when none is listed.
                val mtpDevice = cameraService.activeSession
                val usbDevice: UsbDevice? = if (mtpDevice != null) mtpDevice.device
                    else deviceProvider.listDevices().firstOrNull()
                FileLogger.i("TransferActivity", "用户选择从存储卡选择导入（预览模式）")
                // Set before the job starts so the screen shows progress as soon as the click is
                // handled.
                importingFlag.value = true
                statusText.value = "正在检测 MTP 设备..."
                storageRepository.launchImport {
                    // All state holders are forwarded unchanged, and the coroutine is run with the
                    // launchImport block's receiver.
                    MtpImportCoroutine(
                        mtpDevice,
                        usbDevice,
                        context,
                        cameraService,
                        scope,
                        deviceProvider,
                        loadingFlag,
                        readyFlag,
                        statusText,
                        storageRepository,
                        importController,
                        importingFlag,
                        previewPhotos,
                        previewHandles,
                        handleCache,
                        currentPage,
                        errorMessage,
                        totalCount,
                        previewActive
                    ).invoke(this)
                }
            }
        }
    }
}

/**
 * 加载更多按钮点击回调
 */
class LoadMoreAction(
    private val cameraService: UsbCameraSession,
    private val scope: CoroutineScope,
    private val cameraInfoState: State<CameraInfo?>,
    private val fetchModeState: MutableState<String?>,
    private val pagerState: MutableState<GalleryReadAttempt?>,
    private val currentPage: MutableIntState,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val cachedHandles: MutableState<Set<String>>,
    private val initialLoadDone: MutableState<Boolean>,
    private val handleCache: MutableState<Map<String, Any>>,
    private val storageLoadingUseCase: StorageLoadingUseCase,
    private val viewModel: TransferViewModel,
    private val photoList: MutableState<String>,
    private val nextIndex: MutableIntState,
    private val totalCount: MutableIntState,
    private val statusMessage: MutableState<List<GridPhotoItem>>
) : () -> Unit {

    override fun invoke() {
        FileLogger.i("TransferActivity", "🔄 加载更多回调被触发")

        // Sony 统一模式不依赖缓存句柄
        val cameraInfo = cameraInfoState.value
        // Sony unified mode needs both a Sony vendor and this exact fetch-mode string; a null
        // camera info or any other mode takes the cached-handle path.
        val isSonyUnified = cameraInfo?.vendor == CameraBrand.SONY && fetchModeState.value == "sony_unified"

        val pager = pagerState.value
        // All conditions must hold: a read attempt still matching currentPage and cameraService,
        // no load in progress, more photos to fetch, and either Sony unified mode or at least one
        // cached handle.
        if (pager != null && pager.matches(currentPage.intValue, cameraService)
            && !loadingMore.value && hasMore.value
            && (isSonyUnified || cachedHandles.value.isNotEmpty())
        ) {
            // Outside Sony unified mode a load also needs the initial load finished and a
            // non-empty handleCache; otherwise only a warning is logged and loadingMore stays
            // false.
            if (!isSonyUnified && (!initialLoadDone.value || handleCache.value.isEmpty())) {
                FileLogger.w("TransferActivity", "⚠️ 初始加载未完成或无缓存句柄，跳过加载更多")
            } else {
                // Set synchronously before launching, so a second tap before the coroutine runs
                // fails the loadingMore check instead of starting a duplicate load; loadMorePhotos
                // clears it in its finally block.
                loadingMore.value = true
                scope.launch {
                    loadMorePhotos(
                        isSonyUnified,
                        storageLoadingUseCase,
                        pager,
                        scope,
                        cameraService,
                        viewModel,
                        currentPage,
                        photoList,
                        nextIndex,
                        handleCache,
                        totalCount,
                        hasMore,
                        statusMessage,
                        loadingMore
                    )
                }
            }
        }
    }
}

/**
 * 加载更多：读取相机的下一页照片并合并到九宫格。读取期间相机切换或开始了新的读取时丢弃结果；
 * 无论成败都清除 loadingMore。
 */
internal suspend fun loadMorePhotos(
    isSonyUnified: Boolean,
    loadingUseCase: StorageLoadingUseCase,
    loadAttempt: GalleryReadAttempt,
    scope: CoroutineScope,
    cameraService: UsbCameraSession,
    viewModel: TransferViewModel,
    loadGeneration: MutableIntState,
    errorMessage: MutableState<String>,
    currentLoadPage: MutableIntState,
    handleCache: MutableState<Map<String, Any>>,
    totalPhotoCount: MutableIntState,
    hasMorePhotos: MutableState<Boolean>,
    photos: MutableState<List<GridPhotoItem>>,
    loadingMore: MutableState<Boolean>
) {
    // The next page is one past the stored page, e.g. stored 2 requests page 3; the counter
    // advances only after success, so a failed load asks for the same page again.
    val page = currentLoadPage.intValue + 1
    try {
        FileLogger.i("TransferActivity", "开始加载第 $page 页照片: sonyUnified=$isSonyUnified, 已有 ${photos.value.size} 张")
        val result = loadingUseCase.loadMorePhotos(page, loadAttempt.session)
        // The read suspends, so the attempt is checked again afterwards; a changed camera or newer
        // read drops the result, leaving all state untouched except loadingMore in finally.
        if (!loadAttempt.matches(loadGeneration.intValue, cameraService)) return
        if (result.status != LoadErrorType.SUCCESS) {
            // A null message falls back to a generic retry text.
            errorMessage.value = result.message ?: "加载更多照片失败，请重试"
            FileLogger.w("TransferActivity", "加载更多失败: status=${result.status}, message=${result.message}")
            return
        }
        // The use case merges the existing and new photos, and the merged list goes with the
        // photos state to refreshLumixGalleryItems.
        refreshLumixGalleryItems(cameraService, photos, loadingUseCase.mergePhotoLists(photos.value, result.photos))
        hasMorePhotos.value = result.hasMorePhotos
        totalPhotoCount.intValue = result.totalPhotoCount
        currentLoadPage.intValue = page
        FileLogger.i("TransferActivity", "✅ 第 $page 页加载完成: ${result.photos.size} 张, hasMore=${result.hasMorePhotos}")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        FileLogger.e("TransferActivity", "加载更多照片异常", e)
        // The error is shown only while the attempt is still current, so a stale failure does not
        // overwrite the screen of a newer read.
        if (loadAttempt.matches(loadGeneration.intValue, cameraService)) errorMessage.value = "加载更多照片失败: ${e.message}"
    } finally {
        loadingMore.value = false
    }
}
