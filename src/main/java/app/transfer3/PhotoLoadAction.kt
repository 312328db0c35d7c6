/*
 * Runs one load of the camera photo grid: cached photo timestamps are read on the IO dispatcher,
 * then a page-load request is built from the current selection, page size, grid contents and a
 * priority list around the previewed photo, and passed to the use case's transport check. After
 * that call, results are dropped if the coroutine was cancelled or the load generation and session
 * no longer match, so a stale load never writes to the shared Compose state. On success the grid
 * is filled or merged, paging state and the page cursor are stored, and a cache merge may run
 * under a progress callback. The loadingShown flag is handed to both progress listeners and
 * decides in the finally block whether cleanup runs.
 */
package app.transfer3

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.camera.CameraReadSession
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera.cache.identityOf
import app.camera3.GalleryReadAttempt
import app.camera3.LoadErrorType
import app.camera3.PhotoPageLoad
import app.camera3.StorageLoadingUseCase
import transfer.TransferViewModel
import com.example.paimalink.util.FileLogger
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * All mutable parameters are Compose state owned by the caller; the action reports its outcome
 * only by writing into them.
 */
internal class PhotoLoadAction(
    private val store: PhotoCacheManager,
    private val viewModel: TransferViewModel,
    private val loadingUseCase: StorageLoadingUseCase,
    private val tag: String,
    private val scope: CoroutineScope,
    private val cameraSession: CameraReadSession,
    private val loadAttempt: GalleryReadAttempt,
    private val usbSession: UsbCameraSession,
    private val selectedPhotoIds: MutableState<Set<String>>,
    private val pageSize: MutableState<Int>,
    private val loadGeneration: MutableIntState,
    private val errorMessage: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val photos: MutableState<List<GridPhotoItem>>,
    private val allPhotos: List<GridPhotoItem>,
    private val hasMorePhotos: MutableState<Boolean>,
    private val totalPhotoCount: MutableIntState,
    private val currentLoadPage: MutableIntState,
    private val savedLoadAttempt: MutableState<GalleryReadAttempt?>,
    private val savedPageCursor: MutableState<Any?>,
    private val hasSavedHandles: MutableState<Boolean>,
    private val loadMode: MutableState<DisplayMode>
) {
    /**
     * Resets the shared loading UI; it also clears errorMessage, so it must not run after an error
     * has been set.
     */
    private fun cleanup() {
        isLoading.value = false
        errorMessage.value = ""
        loadMode.value = DisplayMode.Full
    }

    /**
     * Must be called from a coroutine; returning early leaves the grid and paging state as they
     * were.
     */
    suspend fun run() {
        // When still set at the end, the loading state is reset
        val loadingShown = Ref.BooleanRef()
        try {
            // A failed timestamp read is logged and treated as an empty map, so the load still
            // proceeds, just without cache hits.
            val cachedPhotoMap = try {
                withContext(Dispatchers.IO) {
                    store.getPhotoTimestamps()
                }
            } catch (e: Exception) {
                FileLogger.e("TransferActivity", "获取缓存照片映射失败", e)
                emptyMap()
            }

            FileLogger.i(
                "TransferActivity",
                "预加载缓存映射: ${cachedPhotoMap.size} 张照片"
            )

            // Values are read once here so the request keeps a consistent snapshot across the
            // suspension below.
            val selectedIds = selectedPhotoIds.value
            val limit = pageSize.value
            val onProgress = CacheProgressListener(
                loadAttempt,
                usbSession,
                loadGeneration,
                errorMessage,
                loadingShown,
                isLoading
            )
            val currentPhotos = photos.value
            val previewPhoto = viewModel.selectedItemFlow.value
            // The previewed photo followed by its neighbours in the full list
            val priorityPhotos = if (previewPhoto == null) {
                emptyList()
            } else {
                // When the preview is not in allPhotos, index is -1, so index - 1 gives null but
                // index + 1 is 0 and the list's first photo is added; when found at 5, photos 4
                // and 6 are added.
                val index = allPhotos.indexOfFirst { identityOf(it) == identityOf(previewPhoto) }
                listOf(previewPhoto) + listOfNotNull(
                    allPhotos.getOrNull(index - 1),
                    allPhotos.getOrNull(index + 1)
                )
            }

            val result = loadingUseCase.checkTransportState(
                cameraSession,
                PhotoPageLoad(
                    onProgress,
                    cachedPhotoMap,
                    selectedIds,
                    tag,
                    loadingUseCase,
                    currentPhotos,
                    cameraSession,
                    priorityPhotos,
                    limit,
                    scope
                )
            )
            // Throws CancellationException if the job was cancelled during the load; the finally
            // block still runs.
            coroutineContext.ensureActive()

            // A newer load or a different session makes this result stale; the finally check fails
            // as well, so nothing is reset.
            if (!loadAttempt.matches(loadGeneration.intValue, usbSession)) {
                return
            }

            if (result.status != LoadErrorType.SUCCESS) {
                // Clearing the flag keeps the finally block from calling cleanup, which would
                // erase the message set next.
                loadingShown.element = false
                isLoading.value = false
                errorMessage.value = result.message ?: "读取相机照片失败，请重试"
                FileLogger.w(
                    "TransferActivity",
                    "SD卡照片加载失败，保留现有九宫格与分页状态: status=${result.status}, message=${result.message}"
                )
                return
            }

            // An empty grid takes the result as is; otherwise the existing list is merged with the
            // new photos.
            if (photos.value.isEmpty()) {
                refreshLumixGalleryItems(usbSession, photos, result.photos)
                FileLogger.i(
                    "TransferActivity",
                    "✅ SD卡照片首次加载完成：${result.photos.size}张已加载到九宫格"
                )
            } else {
                refreshLumixGalleryItems(
                    usbSession,
                    photos,
                    loadingUseCase.mergePhotoLists(photos.value, result.photos)
                )
                FileLogger.i(
                    "TransferActivity",
                    "✅ SD卡照片增量加载完成：${result.photos.size}张已合并到九宫格"
                )
            }

            hasMorePhotos.value = result.hasMorePhotos
            totalPhotoCount.intValue = result.totalPhotoCount
            // The page counter restarts at 1 after every successful load.
            currentLoadPage.intValue = 1

            FileLogger.i(
                "TransferActivity",
                "设置分页状态: hasMorePhotos=${hasMorePhotos.value}, totalPhotoCount=${totalPhotoCount.intValue}, currentLoadPage=${currentLoadPage.intValue}"
            )

            // Without handles the previously saved attempt, cursor and flag are left unchanged.
            if (result.photoHandles.isNotEmpty()) {
                savedLoadAttempt.value = loadAttempt
                savedPageCursor.value = result.pageCursor
                hasSavedHandles.value = true
                FileLogger.i(
                    "TransferActivity",
                    "✅ 初始加载完成: 存储了 ${totalPhotoCount.intValue} 张照片句柄，供后续加载更多使用"
                )
            }

            if (result.hasCachedPhotos && result.cachedPhotoCount > 0) {
                FileLogger.i(
                    "TransferActivity",
                    "开始合并 ${result.cachedPhotoCount} 张缓存照片"
                )
                // The merge job gets the attempt, session and generation so it can detect
                // staleness on its own.
                PtpUtils.withProgress(
                    MergeProgressCallback(
                        loadAttempt,
                        usbSession,
                        loadingShown,
                        loadGeneration,
                        isLoading,
                        loadMode,
                        errorMessage
                    ),
                    CacheMergeJob(
                        store,
                        result,
                        loadAttempt,
                        usbSession,
                        loadingUseCase,
                        photos,
                        loadGeneration,
                        errorMessage
                    )::merge
                )
            }
        } finally {
            // Cleanup happens only while the flag is still set and this attempt is current, so a
            // newer load's state is never reset.
            if (loadingShown.element && loadAttempt.matches(loadGeneration.intValue, usbSession)) {
                cleanup()
            }
        }
    }
}
