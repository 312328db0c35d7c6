package app.transfer3

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.remember
import app.callback.ComposeHelpers
import app.camera.UsbCameraSession
import app.camera3.CameraEventUseCase
import app.camera3.SonyPhotoFetchService
import app.camera3.UploadQueueManager
import app.model.gallery.DevicePredicate
import app.model.gallery.ProgressState
import app.mtp.importer.PhotoImportController
import transfer.TransferViewModel
import com.example.paimalink.ftp.FtpStatus
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import com.example.paimalink.ui.screen.StateSupplier
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException

fun setBooleanState2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun isConnectedState2(state: MutableState<Boolean>): Boolean = state.value

fun isLoadingState2(state: MutableState<Boolean>): Boolean = state.value

fun isScanningState(state: MutableState<Boolean>): Boolean = state.value

fun readFtpStatus(state: State<FtpStatus>): FtpStatus = state.value

fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

fun readBoolState(state: MutableState<Boolean>): Boolean = state.value

@Composable
fun rememberTemplateBadgeOverlay(
    viewModel: TransferViewModel
): v5.g_2 {
    // Keying on viewModel keeps one lambda instance across recompositions and makes a new one only
    // when the view model changes.
    return remember(viewModel) {
        composableLambdaInstance(1461795437, true, TemplateBadgeOverlayContent(viewModel)) as v5.g_2
    }
}

/**
 * toInt truncates any fractional part.
 */
fun readIntValueState(state: MutableState<Number>): Int = state.value.toInt()

fun readIntState3(state: MutableIntState): Int = state.intValue

// True when the number before the '/' of a "n/total" counter is 1 or a multiple of 12.
fun isEveryTwelfthFrame(
    frameText: String
): Boolean {
    val startIndex = frameText.lastIndexOf('/')
    if (startIndex > 0) {
        // Only the text after the last space before the '/' is parsed. For example, "IMG 24/100"
        // parses 24, which gives true. A '/' at position 0 or a non-numeric count gives false.
        val start = frameText.lastIndexOf(' ', startIndex - 1)
        val photoIndex = frameText.substring(if (start >= 0) start + 1 else 0, startIndex).toIntOrNull()
        if (photoIndex != null && (photoIndex == 1 || photoIndex % 12 == 0)) {
            return true
        }
    }
    return false
}

// Copies the thumbnails of the updates onto the matching items; updates without a match are skipped.
fun applyThumbnailsToList(
    current: List<PhotoGridItemWithBitmap>,
    updates: List<PhotoGridItemWithBitmap>
): List<PhotoGridItemWithBitmap> {
    // With no updates, the same list instance is returned, not a copy.
    if (updates.isEmpty()) {
        return current
    }
    val list = current.toMutableList()
    for (update in updates) {
        // Both index and photoInfo must match, so an update with the same index from a different
        // listing is skipped. Only the first match is replaced.
        val index = list.indexOfFirst { it.index == update.index && it.photoInfo == update.photoInfo }
        if (index >= 0) {
            list[index] = list[index].copy(thumbnail = update.thumbnail)
        } else {
            FileLogger.w(
                "TransferActivity",
                "applyThumbnailsToList: index ${update.index} 在 current 中未找到, 跳过"
            )
        }
    }
    return list
}

suspend fun collectMtpThumbnails(
    importer: PhotoImportController,
    connectVisible: MutableState<Boolean>,
    startEnabled: MutableState<Boolean>,
    cardExpanded: MutableState<Boolean>,
    deviceName: MutableState<String?>,
    storage: MutableState<String?>,
    progress: MutableState<ProgressState?>,
    photos: MutableState<List<PhotoGridItemWithBitmap>>,
    label: MutableState<ButtonLabel?>,
    hasNextPage: MutableState<Boolean>,
    isLoadingNextPage: MutableState<Boolean>,
    context: Context,
    expectedLabel: DevicePredicate
): Boolean {
    var connectionActivated = false
    setVisible(connectVisible, false)
    setEnabled(startEnabled, true)
    setExpanded(cardExpanded, false)
    val metadataResult = importer.openDevice(expectedLabel)
    metadataResult.onSuccess { (metadata, photoInfos) ->
        if (!expectedLabel.test()) {
            throw CancellationException("相机已切换")
        }
        connectionActivated = true
        deviceName.value = metadata.deviceName
        storage.value = metadata.storageList
        val gridState = ProgressState(
            expectedLabel,
            metadata.selectedStorageId
        )
        progress.value = gridState
        val photoCount = photoInfos.size
        FileLogger.i(
            "TransferActivity",
            "[MTP 渐进式] 元数据扫描完成，共 $photoCount 张照片"
        )
        // Every photo is listed at once with a null thumbnail, so the grid shows full size before
        // any thumbnail arrives.
        photos.value = photoInfos.mapIndexed { index, photoInfo ->
            PhotoGridItemWithBitmap(
                index = index,
                photoInfo = photoInfo,
                thumbnail = null,
                false
            )
        }
        // Only page 0 is loaded here. Results are applied only while gridState is still the active
        // progress, so a slow load cannot overwrite a newer connection's grid.
        importer.loadThumbnails(0).onSuccess { firstPageThumbnails ->
            if (isActiveConnection(startEnabled, progress, label, gridState)) {
                photos.value = applyThumbnailsToList(
                    photos.value,
                    firstPageThumbnails
                )
                setSelected(
                    hasNextPage,
                    importer.hasNextPage()
                )
                clearSelected(isLoadingNextPage)
                FileLogger.i(
                    "TransferActivity",
                    "✓ MTP渐进式导入成功，第一页 ${firstPageThumbnails.size} 张照片"
                )
                hasNextPage.value = importer.hasNextPage()
            }
        }.onFailure { error ->
            if (isActiveConnection(startEnabled, progress, label, gridState)) {
                FileLogger.e("TransferActivity", "[MTP 渐进式] 加载缩略图失败", error)
                Toast.makeText(
                    context,
                    "缩略图加载失败: ${error.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }.onFailure { error ->
        if (startEnabled.value && label.value?.predicate === expectedLabel && expectedLabel.test()) {
            setVisible(connectVisible, false)
            startEnabled.value = false
            setExpanded(cardExpanded, false)
            setSelected(hasNextPage, false)
            clearSelected(isLoadingNextPage)
            Toast.makeText(context, error.message ?: "MTP 导入失败", Toast.LENGTH_LONG).show()
            FileLogger.e("TransferActivity", "MTP 元数据扫描失败", error)
            FileLogger.i("TransferActivity", "MTP导入失败，恢复PTP事件轮询")
        }
    }
    // This is true once metadata opened for the expected device, even if the first thumbnail page
    // failed.
    return connectionActivated
}

suspend fun collectScanResults(
    coordinator: SessionStartCoordinator,
    cameraSession: UsbCameraSession,
    eventUseCase: CameraEventUseCase,
    photoFetchService: SonyPhotoFetchService,
    uploadQueueManager: UploadQueueManager,
    context: Context,
    firstStateSupplier: StateSupplier,
    firstToggleListener: ToggleListener,
    secondStateSupplier: StateSupplier,
    secondToggleListener: ToggleListener,
    timerViewModel: TimerViewModel,
    thirdToggleListener: ToggleListener,
    helpers: ComposeHelpers
) {
    // This suspends until the event flow completes or the calling coroutine is cancelled.
    cameraSession.eventFlow.collect(
        ScanResultCollector(
            cameraSession,
            thirdToggleListener,
            firstStateSupplier,
            firstToggleListener,
            secondStateSupplier,
            photoFetchService,
            uploadQueueManager,
            context,
            coordinator,
            eventUseCase,
            secondToggleListener,
            timerViewModel,
            helpers
        )
    )
}
