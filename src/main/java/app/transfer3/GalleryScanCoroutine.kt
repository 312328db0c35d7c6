/*
 * Runs one gallery scan after a camera connects, and writes its progress and results into the
 * Compose state holders passed to the constructor. run() stops early unless the status is
 * connected, no scan is running and the storage list is empty. It also stops early for an MTP
 * SonyCameraManager with no LoadMode chosen, or a PTP one with auto-load on. Otherwise it bumps
 * scanAttemptCounter, tags a GalleryReadAttempt with that id and session, and calls
 * loadUnifiedLibrary. Results and the final progress reset apply only while that attempt still
 * matches, so a newer scan's state is left alone.
 */
package app.transfer3

import app.camera.StorageInfo
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.camera.CameraBrand
import app.camera.CameraInfo
import app.camera.CameraReadSession
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import com.example.paimalink.util.FileLogger
import app.camera.sony.ConnectMode
import app.camera3.GalleryReadAttempt
import app.camera3.LoadStatus
import app.camera3.StorageLoadingUseCase
import app.camera3.LoadMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import app.camera.session.SonyCameraManager

/**
 * Every field is a caller-owned state holder, and the class keeps no state of its own, so the
 * caller can see every effect of run().
 */
class GalleryScanCoroutine(private val scanContext: UsbCameraSession, private val galleryRepository: StorageLoadingUseCase, private val scanScope: CoroutineScope, private val connectionStatus: State<String>, private val scanningFlag: MutableState<Boolean>, private val storageItems: MutableState<List<StorageInfo>>, private val deviceInfo: State<CameraInfo?>, private val sessionState: MutableState<LoadMode?>, private val showLoadingFlag: MutableState<Boolean>, private val refreshFlag: MutableState<Boolean>, private val autoLoadEnabled: MutableState<Boolean>, private val gridItems: MutableState<List<GridPhotoItem>>, private val loadMode: MutableState<String?>, private val progressVisible: MutableState<Boolean>, private val statusText: MutableState<String>, private val progressPhase: MutableState<DisplayMode>, private val scanAttemptCounter: MutableIntState, private val retryPolicy: MutableState<Int>, private val pendingPage: MutableState<GalleryReadAttempt?>, private val pagingFlag: MutableState<Boolean>, private val hasMore: MutableState<Boolean>, private val totalCount: MutableIntState, private val pageCount: MutableIntState, private val unifiedLoaded: MutableState<Boolean>, private val completeFlag: MutableState<Boolean>, private val finalFlag: MutableState<Boolean>, private val summaryVisible: MutableState<Boolean>) {
    suspend fun run() {
        // A running scan or a loaded storage list makes repeated calls do nothing; only an empty
        // storage list lets a scan start again.
        if (connectionStatus.value == "已连接" && !scanningFlag.value && storageItems.value.isEmpty()) {
            val manager = scanContext.activeSession as? SonyCameraManager
            // Either the reported vendor or a SonyCameraManager session is enough to take the
            // vendor-specific branches below.
            val isSonyCamera = deviceInfo.value?.vendor == CameraBrand.SONY || manager != null
            // With MTP and no LoadMode picked yet, it raises the loading-choice flag and returns,
            // and the log notes that it waits for the user to choose how to load.
            if (isSonyCamera && manager?.connectMode == ConnectMode.MTP && sessionState.value == null) {
                showLoadingFlag.value = true
                refreshFlag.value = false
                FileLogger.i("TransferActivity", "Sony纯MTP连接完成，等待用户选择快速加载、全量加载或不加载")
                return
            }
            val connectMode = manager?.connectMode
            val autoLoad = autoLoadEnabled.value
            // PTP with auto-load keeps the grid already shown and skips the scan entirely.
            if (isSonyCamera && connectMode == ConnectMode.PTP && autoLoad) {
                loadMode.value = "sony_realtime"
                FileLogger.i("TransferActivity", "Sony纯PTP实时模式复用已恢复九宫格，跳过连接后的重复缓存扫描: grid=${gridItems.value.size}")
                refreshFlag.value = false
                return
            }
            if (isSonyCamera) {
                gridItems.value.isEmpty()
            }
            val activeSession = galleryRepository.cameraService.activeSession
            val session = if (activeSession != null) CameraReadSession(activeSession.generation, activeSession) else null
            // With no active session it returns before touching any flag, so refreshFlag keeps its
            // value.
            if (session == null) {
                return
            }
            scanningFlag.value = true
            progressVisible.value = true
            statusText.value = "正在读取相机相册…"
            progressPhase.value = DisplayMode.Inline
            // If the counter is 3, this scan becomes attempt 4, and any later run that bumps it to
            // 5 makes attempt 4 stale.
            scanAttemptCounter.intValue = scanAttemptCounter.intValue + 1
            val attemptId = scanAttemptCounter.intValue
            val attempt = GalleryReadAttempt(attemptId, session)
            val startedAt = System.currentTimeMillis()
            // This stays CANCELLED if the load throws or the attempt goes stale, and the summary
            // log in finally reports it.
            var outcome = "CANCELLED"
            try {
                val result = galleryRepository.loadUnifiedLibrary(deviceInfo.value, scanScope, { message ->
                    // Only the scan that is still current may update the status text
                    if (attempt.matches(scanAttemptCounter.intValue, scanContext)) {
                        statusText.value = message
                    }
                }, sessionState.value ?: LoadMode.QUICK, retryPolicy.value, session)
                // This throws if scanScope was cancelled during the load, so no results are
                // applied and finally still runs.
                scanScope.coroutineContext.ensureActive()
                if (attempt.matches(scanAttemptCounter.intValue, scanContext)) {
                    // A null outcome is logged as NONE.
                    outcome = result.galleryScanOutcome?.name ?: "NONE"
                    storageItems.value = result.storageList
                    if (result.photos.isNotEmpty()) {
                        FileLogger.i("TransferActivity", "加载Sony缓存照片: ${result.photos.size}张")
                        // New photos are merged with the current grid instead of replacing it.
                        refreshLumixGalleryItems(scanContext, gridItems, galleryRepository.mergePhotoLists(gridItems.value, result.photos))
                    }
                    result.loadMode?.let { loadMode.value = it }
                    // For the unified mode this sets up paging for later pages: page 1 is loaded,
                    // and pendingPage keeps this attempt.
                    if (result.loadMode == "sony_unified") {
                        pendingPage.value = attempt
                        clearFlag(pagingFlag)
                        hasMore.value = result.hasMorePhotos
                        totalCount.intValue = result.totalPhotoCount
                        pageCount.intValue = 1
                        unifiedLoaded.value = true
                        FileLogger.i("TransferActivity", "Sony统一图库分页状态: hasMore=${hasMore.value}, total=${totalCount.intValue}")
                    }
                    if (result.shouldShowStorageDialog) {
                        completeFlag.value = true
                    }
                    val wasIncomplete = finalFlag.value
                    // Example: if the flag was true and this load did not succeed, it stays true.
                    // If it was false, the flag is set only by a partial load or a FAILED outcome.
                    finalFlag.value = result.galleryPartial || (wasIncomplete && !result.galleryLoadSucceeded) || result.galleryScanOutcome == LoadStatus.FAILED
                    refreshFlag.value = false
                }
            } finally {
                // Only the current attempt resets progress, so a stale scan cannot clear a newer
                // scan's indicators.
                if (attempt.matches(scanAttemptCounter.intValue, scanContext)) {
                    scanningFlag.value = false
                    progressVisible.value = false
                    summaryVisible.value = false
                    statusText.value = ""
                    progressPhase.value = DisplayMode.Full
                }
                // The summary is logged for every attempt, stale ones included.
                val elapsed = System.currentTimeMillis() - startedAt
                FileLogger.i("TransferActivity", "gallery_scan_summary attempt=$attemptId outcome=$outcome durationMs=$elapsed grid=${gridItems.value.size} storage=${storageItems.value.size}")
            }
        }
    }

}
