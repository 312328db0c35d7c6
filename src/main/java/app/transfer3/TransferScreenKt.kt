/*
 * Builds the Compose transfer screen for photos from a USB-connected camera. It starts the effects
 * that follow the connection status, camera events, Sony buffer fetches, FTP receipt and the
 * upload queue, and it hosts the bottom settings panel and the screen's dialogs. TransferScreen
 * keeps each piece of UI state in its own remembered holder and passes the holders by reference to
 * the effect and callback objects, so a write from any of them recomposes the screen. The
 * top-level suspend helpers run the MTP side: openCameraConnection records a PhotoSession,
 * collectMtpThumbnails fills the import list, and disconnectCamera releases a session at most
 * once. The sync collector and addGalleryItem write grid changes through refreshLumixGalleryItems,
 * which lets the camera session resolve each item.
 */
package app.transfer3

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.camera.CameraInfo
import app.transfer2.StreamTarget
import app.camera.StorageInfo
import app.camera3.GalleryReadAttempt
import app.camera3.CloudAlbumVerifier
import app.camera3.ConnectionState
import app.camera3.UploadQueueManager
import app.camera3.StarTransferHandler
import androidx.lifecycle.StarTransferDependencies
import app.model.gallery.ProgressState
import kotlin.math.min
import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.pager.PagerState
import app.camera.UsbCameraSession
import app.camera3.AutoTemplateSelection
import app.camera3.PcConnectionMonitor
import app.camera3.TemplateCatalogController
import app.ui.transfer.KeyboardPanelMode
import app.ui.transfer.NumberKeyboardPanel
import app.ui.transfer.PcOfflineHint
import app.ui.transfer.TemplateBadge
import kotlinx.coroutines.CoroutineScope
import transfer.TransferViewModel
import app.imageloader.TransferActionProvider
import app.imageloader.DependencyProvider
import android.os.Build
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.camera.CameraBrand
import camera.CameraSyncEffect
import app.camera.CompositeLambda
import camera.NumberSearchReference
import app.camera.CaptureLambda1
import camera.TransferStartAction
import camera.ViewModelCallback
import com.example.paimalink.ui.screen.MtpStorageInfo
import app.model.gallery.CameraMonitor
import app.mtp.importer.ImportState
import app.mtp.importer.PhotoImporter
import app.mtp.importer.PhotoManagementUseCase
import app.ui.transfer.MTPLoadingDialog
import com.example.paimalink.ftp.FtpStatus
import com.example.paimalink.ui.screen.MTPImportScreen
import com.example.paimalink.ui.screen.ScreenCounterAction
import com.example.paimalink.ui.screen.PagerJumpAction
import com.example.paimalink.ui.screen.SettingsPrefListener
import com.example.paimalink.ui.screen.RefreshAction
import com.example.paimalink.ui.screen.ActionCallback
import com.example.paimalink.ui.screen.UsbPermissionCoroutine
import com.example.paimalink.ui.screen.MainContentArea
import app.ui.transfer.ImportModeDialog
import app.ui.transfer.PhonePhotoSourceDialog
import common.toSafeSet
import java.util.Locale
import panels.CameraFeedEffect
import app.ui.transfer.MTPImportProgressOverlay
import app.ui.transfer.CloudUploadSettingsPanel
import app.ui.transfer.NetworkDetailDialog
import app.ui.transfer.DialogActionCallback
import app.ui.transfer.FtpStatusDialog
import app.ui.transfer.FtpStartDialog
import app.ui.transfer.UiActionHandler
import app.ui.transfer.PendingPhotoCheck
import screens.runScanCollection
import app.ui.transfer.UsbRecoveryFailedDialog
import app.ui.transfer.ReprintPanel
import app.ui.transfer.LoadModeDialog
import app.ui.transfer.StateSetterLambda
import panels.StorageDialogCloseAction
import app.ui.transfer.TemplatePickerHost
import app.ui.transfer.TransferSettingsPanel
import app.photo.util.PhotoUtils
import ui.dialog.UploadQueueDialog
import shared.PageCountProvider
import shared.SharedAction
import tabs.TabSelectAction
import templates.TemplateSelectReference
import app.camera3.CameraEventUseCase
import app.camera3.CameraPhotoCache
import app.camera3.SonyPhotoFetchService
import transfer.TransferInvoker
import screens.PhotoUpdateCallback
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import app.camera.session.CameraManager
import app.camera.session.LumixCameraSession
import app.camera.session.SonyCameraManager
import app.camera.cache.GridPhotoItem
import app.camera.cache.identityOf
import com.example.paimalink.util.FileLogger
import app.camera.sony.ConnectMode
import app.mtp.fallback.FallbackPolicy
import app.mtp.fallback.FallbackReason
import app.mtp.fallback.FallbackRequest
import app.camera3.LoadMode
import app.camera3.StorageLoadingUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.model.gallery.DevicePredicate
import app.model.gallery.MtpDeviceManager
import kotlin.coroutines.coroutineContext
import java.util.concurrent.CancellationException
import androidx.compose.runtime.internal.composableLambdaInstance
import app.mtp.importer.PhotoImportController
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap

// Transfer-screen helpers: small state accessors, layout constants, the cloud session effects
// and the loading overlay.
internal fun isFlagSet(state: State<Boolean>): Boolean = state.value

internal fun clearFlag(state: MutableState<Boolean>) {
    state.value = false
}

private fun isEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun setExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

private fun getStatusMessage(state: State<String>): String = state.value

private fun getRange(state: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? = state.value

private fun isRunning(state: State<Boolean>): Boolean = state.value

private fun isVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun getCurrentDialog(state: State<CameraInfo?>): CameraInfo? = state.value

private fun isToggled(state: State<Boolean>): Boolean = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun getUiState(state: MutableState<ProgressState>): ProgressState = state.value

private fun getPickerState(state: MutableState<PhotoSession?>): PhotoSession? = state.value

internal fun setEnabled(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun isActive(state: State<Boolean>): Boolean = state.value

private fun isChecked(state: MutableState<Boolean>): Boolean = state.value

private fun setSelected(state: MutableState<Boolean>, selected: Boolean) {
    state.value = selected
}

private fun getTitleText(state: MutableState<String>): String = state.value

internal fun clearSelected(state: MutableState<Boolean>) {
    state.value = false
}

private fun getItemList(state: MutableState<List<PhotoGridItemWithBitmap>>): List<PhotoGridItemWithBitmap> = state.value

private fun getEntries(state: State<List<PhotoGridItemWithBitmap>?>): List<PhotoGridItemWithBitmap>? = state.value

private fun isSelected(state: MutableState<Boolean>): Boolean = state.value

private fun getIdSet(state: MutableState<Set<String>>): Set<String> = state.value

private fun getKeySet(state: MutableState<Set<String>>): Set<String> = state.value

private fun getCount(state: MutableIntState): Int = state.intValue

private fun getIndex(state: MutableIntState): Int = state.intValue

/**
 * Holds the same 44dp as BUTTON_SIZE and TransferBarHeight further down; they are separate values,
 * so changing one leaves the others unchanged.
 */
private val HeaderHeight = 44.dp

/**
 * Holds the same 32dp as TransferIconSize below; the two are independent values.
 */
private val IconSize = 32.dp

/**
 * This is one of three 70dp values, with GRID_CELL_SIZE and gridCellSize. The grid-mode top inset
 * of the PC hint reads GRID_CELL_SIZE, not this one.
 */
private val CellSizeDp = 70.dp

@Composable
private fun CloudSessionEffects(
    verifier: CloudAlbumVerifier,
    queueManager: UploadQueueManager
) {
    val context = LocalContext.current
    // collectAsState subscribes for as long as this composable stays in composition. Each emission
    // recomposes it, so busy and authState always hold the latest flow values.
    val busy by verifier.busyFlow.collectAsState()
    val authState by verifier.authFlow.collectAsState()
    // Because busy is a key, the effect runs again on every change and passes the new phone-busy
    // flag to the queue. A different queueManager instance also restarts it, so the new manager
    // receives the current flag.
    LaunchedEffect(busy, queueManager) {
        queueManager.setPhoneBusy(busy)
    }
    LaunchedEffect(authState) {
        if (authState is ConnectionState.Needed) {
            (context as? Activity)?.let { activity ->
            }
        }
    }
}

/**
 * Holds the same 8dp as BADGE_INSET further down; the badge host reads BADGE_INSET.
 */
private val BadgeInset = 8.dp

@Composable
fun LoadingOverlay(
    visible: Boolean,
    progressText: String,
    modifier: Modifier,
    layout: LoadingOverlayLayout
) {
    // Returning early leaves nothing of the overlay in composition. The remembered parse in the
    // FROSTED_TOP branch is therefore dropped each time the overlay hides and is computed again
    // when it reappears.
    if (!visible) return
    // CENTER_DIM and FROSTED_TOP cover the whole screen with a dark layer. BOTTOM_CENTER draws no
    // layer and only places a small chip inside the given modifier.
    when (layout) {
        LoadingOverlayLayout.CENTER_DIM -> {
            // A 40% black scrim. Unlike FROSTED_TOP, it installs no tap detector.
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.40f)),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    modifier = Modifier.padding(16.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = Color.White.copy(alpha = 0.95f)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Called without a progress value, so the bar is indeterminate; this
                        // layout never shows a count.
                        androidx.compose.material3.LinearProgressIndicator(
                            modifier = Modifier.padding(end = 12.dp),
                        )
                        Text(text = progressText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        LoadingOverlayLayout.BOTTOM_CENTER -> {
            // The box has no size of its own here, so the caller's modifier sets the area in which
            // the chip aligns to the bottom centre.
            Box(
                modifier = modifier
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = Color.White.copy(alpha = 0.95f),
                    tonalElevation = 2.dp,
                    shadowElevation = 4.dp
                ) {
                    Text(
                        text = progressText,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        LoadingOverlayLayout.FROSTED_TOP -> {
            // Parses a "current/total" pair around the last '/' of the text, clamping current to total.
            val importStage = remember(progressText) {
                var result: Pair<Int, Int>? = null
                // Example: "merge 12/40 files" has its last '/' between the numbers. Scanning left
                // to the previous space gives "12", and scanning right to the next space gives
                // "40", so the result is (12, 40). "50/40" gives (40, 40) after clamping.
                val slashIdx = progressText.lastIndexOf('/')
                // slashIdx > 0 rejects both a missing slash (-1) and a leading '/', and the second
                // test rejects a trailing '/'. Either way, both sides get at least one character
                // to parse.
                if (slashIdx > 0 && slashIdx != progressText.lastIndex) {
                    // The backward search for a space starts just before the slash. If it finds
                    // none (-1), the left number starts at index 0, as in "7/9".
                    val leftStart = progressText.lastIndexOf(' ', slashIdx - 1).let { if (it >= 0) it + 1 else 0 }
                    val left = progressText.substring(leftStart, slashIdx).trim().toIntOrNull()
                    val rightEnd = progressText.indexOf(' ', slashIdx + 1).let { if (it < 0) progressText.length else it }
                    val right = progressText.substring(slashIdx + 1, rightEnd).trim().toIntOrNull()
                    // right > 0 means the bar never divides by zero. A negative left value such as
                    // "-3/5", a zero total such as "3/0" or a non-numeric side leaves the result
                    // null, and the spinner branch is drawn instead.
                    if (left != null && right != null && left >= 0 && right > 0) {
                        val total = right
                        val current = min(left, total)
                        result = Pair(current, total)
                    }
                }
                result
            }
            // The empty tap detector takes taps on the scrim, so while this panel shows they do
            // not reach the content beneath.
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.38f))
                    .pointerInput(Unit) { detectTapGestures { } },
                contentAlignment = Alignment.Center
            ) {
                // The panel width stays between 220dp and 320dp whatever the text length; longer
                // text wraps to two lines and is then cut with an ellipsis.
                Surface(
                    modifier = Modifier
                        .padding(24.dp)
                        .widthIn(min = 220.dp, max = 320.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = Color.White.copy(alpha = 0.96f),
                    tonalElevation = 4.dp,
                    shadowElevation = 6.dp
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        if (importStage != null) {
                            // Shows the clamped pair, so when the raw text's current value exceeds
                            // the total, this line differs from the full text printed below it.
                            val rangeText = "${importStage.first}/${importStage.second}"
                            Text(
                                text = rangeText,
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.primary,
                                textAlign = TextAlign.Start,
                                modifier = Modifier.fillMaxWidth()
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            LinearProgressIndicator(
                                progress = { importStage.first.toFloat() / importStage.second.coerceAtLeast(1) },
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.primary,
                                trackColor = MaterialTheme.colorScheme.surfaceVariant
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = progressText,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.fillMaxWidth()
                            )
                        } else {
                            // With no parsable "n/total" pair, this branch shows an indeterminate
                            // spinner with the raw text beneath it.
                            CircularProgressIndicator(
                                modifier = Modifier.size(40.dp),
                                strokeWidth = 4.dp,
                                color = MaterialTheme.colorScheme.primary
                            )
                            Spacer(modifier = Modifier.height(20.dp))
                            Text(
                                text = progressText,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}

private val BUTTON_SIZE = 44.dp

/**
 * In grid mode the PC offline hint uses this value as its top padding, so the hint starts one cell
 * height below the top edge.
 */
private val GRID_CELL_SIZE = 70.dp
private val BADGE_INSET = 8.dp
private val HINT_TOP_SHORT = 32.dp

/** PC 连接状态提示：仅在确认离线时显示，顶部居中。
 *  普通模式 top=32dp，grid 模式 top=70dp（避开格子）。靠 Alignment + 顶部留白定位。 */
@Composable
internal fun BoxScope.PcOfflineHintHost(monitor: PcConnectionMonitor, showGrid: Boolean) {
    val state by monitor.state.collectAsState()
    if (!state.isConfirmedOffline) return
    // align comes from BoxScope, which is why this host is an extension on BoxScope and only works
    // inside a Box.
    PcOfflineHint(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(
                start = 8.dp, end = 8.dp,
                top = if (showGrid) GRID_CELL_SIZE else HINT_TOP_SHORT,
            ),
    )
}

/** 当前模板徽章：目录中没有模板且当前为自动选择时隐藏（目录尚未加载时也一样）。 */
@Composable
internal fun BoxScope.TemplateBadgeHost(
    controller: TemplateCatalogController,
    showGrid: Boolean,
){
    val state by controller.uiState.collectAsState()
    val catalog = state.catalog
    val hasTemplates = catalog?.templates?.isNotEmpty() == true
    // With an empty or missing catalog, the badge still shows whenever the selection is anything
    // other than AutoTemplateSelection. It hides only when both conditions hold.
    if (!hasTemplates && state.selection is AutoTemplateSelection) return
    // 默认左 8dp 贴底；grid 模式改到顶部
    val modifier = if (showGrid) Modifier
        .align(Alignment.TopStart)
        .padding(start = BADGE_INSET, top = BUTTON_SIZE)
    else Modifier
        .align(Alignment.BottomStart)
        .padding(start = BADGE_INSET)
    // The click lambda is remembered per controller, so the badge receives the same callback
    // across recompositions; a tap calls ensureRefreshing on the controller.
    TemplateBadge(
        selection = state.selection,
        onClick = remember(controller) { {
                controller.ensureRefreshing()
        } },
        modifier = modifier,
    )
}

@Composable
internal fun NumberKeyboardPanelHost(
    numberSearch: NumberSearchReference,
    viewModel: TransferViewModel,
    numberGridLayout: String,
    zeroButtonAtStart: Boolean,
    stayInLargeImageMode: Boolean,
    autoNextPhoto: Boolean,
    compressionLevel: Int,
    photos: List<GridPhotoItem>,
    pagerState: PagerState,
    uploadQueueManager: UploadQueueManager,
    photoCacheManager: PhotoCacheManager,
    usbCameraSession: UsbCameraSession,
    context: Context,
    scope: CoroutineScope,
    onClose: () -> Unit,
    onSubmit: PhotoUpdateCallback,
    onAction: TransferInvoker,
) {
    // Each collectAsState subscribes this host, so a new task, selection or UI state recomposes it
    // and hands fresh values to the panel.
    val currentTask = viewModel.currentTaskFlow.collectAsState().value
    val selectedItem = viewModel.selectedItemFlow.collectAsState().value
    val transferUiState = viewModel.uiStateFlow.collectAsState().value

    // 没有相簿校验器时按份数模式；校验结果未知且尚未得出结论时显示加载中
    val verifier = viewModel.cloudVerifier
    // With no verifier, the ?. chain skips both subscriptions, verified is null and resolved
    // defaults to true.
    val verified = verifier?.verifiedFlow?.collectAsState()?.value
    val resolved = verifier?.resolvedFlow?.collectAsState()?.value ?: true
    // Traced cases with a verifier: verified null and resolved false gives LOADING; verified false
    // gives TRANSFER_ONLY; verified true gives COPIES; verified null but resolved true also falls
    // through to COPIES.
    val mode = when {
        verifier == null -> KeyboardPanelMode.COPIES
        verified == null && !resolved -> KeyboardPanelMode.LOADING
        verified == false -> KeyboardPanelMode.TRANSFER_ONLY
        else -> KeyboardPanelMode.COPIES
    }

    // The lambda is remembered per service and context. When transferService is null, the ?. call
    // makes a tap do nothing.
    val templateCatalog = viewModel.transferService
    val onOpenTemplateConfig: () -> Unit = remember(templateCatalog, context) { { templateCatalog?.openConfig(context) } }

    // Positional, in the order of the panel's restart lambda (ScreenComposable).
    NumberKeyboardPanel(
        currentTask,
        selectedItem,
        transferUiState,
        numberGridLayout,
        zeroButtonAtStart,
        stayInLargeImageMode,
        autoNextPhoto,
        compressionLevel,
        photos,
        pagerState,
        uploadQueueManager,
        photoCacheManager,
        usbCameraSession,
        context,
        scope,
        onClose,
        onSubmit,
        onAction,
        mode,
        numberSearch,
        onOpenTemplateConfig,
    )
}

/** The effect bodies below run these screen coroutines. */
private fun effectOf(block: suspend CoroutineScope.() -> Unit) = block

/** The screen's kind-selected callbacks answer a value; the buttons and dialogs take () -> Unit. */
private fun unit(action: () -> Any?): () -> Unit = { action() }

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

/** 与 [readToggle] 对称的写入同伴。 */
internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Public bar and icon sizes, equal in value to the private HeaderHeight and IconSize above.
 */
val TransferBarHeight: Dp = 44.dp
val TransferIconSize: Dp = 32.dp

/**
 * Every state holder is created with remember, and most effects and callbacks are built with
 * remember over those holders. They therefore write state by reference instead of capturing
 * values, and a remember key list decides when a new action or effect body is built. The
 * positional calls to MainContentArea, TransferDataDialogs and the other hosts must keep their
 * argument order.
 */
@Composable
fun TransferScreen(
    viewModel: TransferViewModel,
    hostPageIndicator: String,
    cameraService: UsbCameraSession,
    usbCameraConnected: Boolean,
    onShowExitConfirmDialog: () -> Unit,
    messageBoxVisible: Boolean,
    onExitConfirmChanged: (Any?) -> Unit,
    onExit: () -> Unit,
    modifier: Modifier
) {
    val context = LocalContext.current
    // Each persisted setting is read from this one private preferences file when its state is
    // first remembered. Later changes to the file are not read again while the screen stays
    // composed.
    val transferPrefs = remember(context) { context.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE) }
    val cloudPhotoSource = viewModel.cloudPhotoSource
    val photoUploadManager = viewModel.uploadManager
    val uploadQueue = viewModel.uploadQueue
    // Remembered without keys, so the service keeps the context and cloudPhotoSource from the
    // first composition for the life of the screen.
    val sonyPhotoFetchService = remember { SonyPhotoFetchService(context, cloudPhotoSource) }
    val sonyFetchEffect: suspend CoroutineScope.() -> Unit = remember(cameraService, sonyPhotoFetchService) { {
        // A USB disconnect pauses the Sony buffer service; the next connection resumes it.
        cameraService.connectStatus.collect { status ->
            if (status == "已连接") sonyPhotoFetchService.resumeService()
            else if (status == "未连接") sonyPhotoFetchService.pauseService("usb_disconnected")
        }
    } }
    // The service is remembered without keys, so this collector starts once and keeps running
    // until the screen leaves composition.
    LaunchedEffect(sonyPhotoFetchService, block = sonyFetchEffect)
    // The event use case, storage loader and photo cache are all remembered without keys, so each
    // is built once from the first cameraService, cloudPhotoSource and uploadQueue.
    val transferController = remember {
        CameraEventUseCase(context, cameraService, sonyPhotoFetchService, cloudPhotoSource, uploadQueue)
    }
    val photoLoader = remember { StorageLoadingUseCase(context, cameraService, cloudPhotoSource) }
    val cameraEvents = remember { CameraPhotoCache(cameraService, cloudPhotoSource) }

    val pcConnection = viewModel.pcConnection
    // Null when the view model has no PC connection; every later read of it goes through ?. and
    // falls back accordingly.
    val pcOfflineStatus = pcConnection?.state?.collectAsState()
    // The remember key is the State holder, not its value. The derived state itself tracks the
    // value, so a new connection state recomputes pcConnected without rebuilding it.
    val pcConnected = remember(pcOfflineStatus) {
        derivedStateOf { TransferUiAction(0, null, pcOfflineStatus)() as Boolean }
    }
    // Only a confirmed offline PC counts as unreachable; with no PC connection it is reachable.
    val pcReachable = pcOfflineStatus?.value?.isConfirmedOffline != true
    // The observer is composed only while a connection object exists; if pcConnection later
    // becomes null, it leaves composition.
    if (pcConnection != null) {
        PcConnectionObserver(pcConnection, uploadQueue)
    }
    // The connection's latencyMs is passed on under this name to the content area and the device
    // dialog, and it is null when there is no connection.
    val pcLastUploadTime = pcOfflineStatus?.value?.latencyMs
    val userId = viewModel.currentUserId ?: ""
    val appVersion = viewModel.appVersion ?: ""

    val showDeviceInfo = remember { mutableStateOf(false) }
    // Built once per screen. The available-storage figure is therefore taken at first composition
    // and is not refreshed afterwards.
    val deviceInfo = remember {
        PhotoUtils.logBrand()
        // Only the first character is upper-cased, with the root locale, so "abc" becomes "Abc"
        // whatever the phone's language.
        val brand = Build.BRAND.replaceFirstChar { it.uppercase(Locale.ROOT) }
        PhotoUtils.logModel()
        mapOf(
            "brand" to brand,
            "model" to Build.MODEL,
            "memory" to PhotoUtils.formatTotalMemory(context),
            "storage" to PhotoUtils.formatTotalStorage(context),
            "available" to PhotoUtils.formatAvailableStorage(context)
        )
    }
    val showHelpDialog = remember { mutableStateOf(false) }
    val photos = remember { mutableStateOf<List<GridPhotoItem>>(emptyList()) }
    // Restores the collapsed hour groups saved by saveCollapsedTransferHourKeys and
    // saveCollapsedCaptureHourKeys below, under the same two preference keys.
    val collapsedTransferHours = remember {
        mutableStateOf(toSafeSet(transferPrefs.getStringSet("collapsed_transfer_hour_keys", emptySet())))
    }
    val collapsedCaptureHours = remember {
        mutableStateOf(toSafeSet(transferPrefs.getStringSet("collapsed_capture_hour_keys", emptySet())))
    }
    val pendingTransferRange = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // A one-slot array rather than snapshot state, so the page and swipe handlers can share the
    // current page key by mutation without causing recomposition.
    val pageKeyHolder = remember { arrayOfNulls<String>(1) }
    val photoStatusMap = remember { mutableStateOf(emptyMap<String, Any>()) }
    val focusedPhoto = remember { mutableStateOf<GalleryReadAttempt?>(null) }
    val isRefreshing = remember { mutableStateOf(false) }
    val currentPhotoIndex = remember { mutableIntStateOf(0) }
    val scrollAnchorIndex = remember { mutableIntStateOf(0) }
    val scrollAnchorOffset = remember { mutableIntStateOf(0) }
    val sortByCaptureTime = remember { mutableStateOf(transferPrefs.getBoolean("sort_by_capture_time", false)) }

    // Keyed on the photo list and the sort flag values, so the grouping is computed again whenever
    // either changes and reused on every other recomposition.
    val grouping = remember(photos.value, sortByCaptureTime.value) {
        PhotoUtils.sortAndGroupPhotos(photos.value, sortByCaptureTime.value)
    }
    val groupedPhotos = grouping.photos
    val hourGroups = grouping.groups
    // Rebuilt whenever groupedPhotos changes. rememberPagerState stores the supplier from the
    // latest composition, so the pager sees the new count without being recreated.
    val pageCount = remember(groupedPhotos) { PageCountProvider(groupedPhotos, 25) }
    val pagerState = rememberPagerState(initialPage = 0, pageCount = pageCount)

    // isLoadingPhotos, isDownloading, loadingMessage and loadingStyle together decide the loading
    // overlay drawn at the end of the screen.
    val isLoadingPhotos = remember { mutableStateOf(false) }
    val loadingMessage = remember { mutableStateOf("") }
    val loadingStyle = remember { mutableStateOf<DisplayMode>(DisplayMode.Full) }
    val listRefreshRequested = remember { mutableStateOf(false) }
    val queueBadgeCount = remember { mutableIntStateOf(0) }
    val lastCaptureTime = remember { mutableLongStateOf(0L) }
    val cloudPhotos = remember { mutableStateOf<List<StorageInfo>>(emptyList()) }
    val selectedPhotos = remember { mutableStateOf<Set<String>>(emptySet()) }
    val storageBrowseActive = remember { mutableStateOf(false) }
    val showQuickLoadDialog = remember { mutableStateOf(false) }
    val showSortDialog = remember { mutableStateOf(false) }
    val showSonyStorage = remember { mutableStateOf(false) }
    val sonyStorageFolder = remember { mutableStateOf<LoadMode?>(null) }
    val selectedHourKey = remember { mutableStateOf<String?>(null) }
    // reloadToken is a key of the photo filter effect below, so any change to its value cancels
    // that effect's run and starts it again.
    val reloadToken = remember { mutableIntStateOf(0) }
    val showFilterDialog = remember { mutableStateOf(false) }
    val showLayoutDialog = remember { mutableStateOf(false) }
    val isCameraBusy = remember { mutableStateOf(false) }
    val isSyncing = remember { mutableStateOf(false) }
    val isDownloading = remember { mutableStateOf(false) }
    val isPreviewLoading = remember { mutableStateOf(false) }
    // refreshCounter is a key of the photo refresh effect and is handed to RefreshAction, which
    // connects the refresh button to a restarted load.
    val refreshCounter = remember { mutableIntStateOf(0) }
    val downloadedCount = remember { mutableIntStateOf(0) }
    // Constructed directly and kept by remember rather than taken from a view model store, so it
    // lives only as long as this composition.
    val serialTaskRunner = remember { com.example.paimalink.ui.screen.TransferViewModel() }

    val ftpServerManager = viewModel.ftpServer
    val showFtpDialog = remember { mutableStateOf(false) }
    val showFtpInfo = remember { mutableStateOf(false) }
    // Observed so that the FTP info dialog near the end is composed only while the status is
    // Running.
    val ftpStatus = ftpServerManager.ftpStatus.collectAsState()
    val uploadCoordinator = remember { PhotoManagementUseCase(cloudPhotoSource, photoUploadManager, uploadQueue) }
    val ftpPhotoReceiver = remember(ftpServerManager) { app.nortedor.FtpPhotoHandlerContext(cloudPhotoSource, ftpServerManager) }
    val showCloudSourceDialog = remember { mutableStateOf(false) }
    // Defaults used when a key is absent: auto transfer off, a 3x3 number grid, the zero button
    // not at the start, 45 photos per quick load, large-image mode kept, auto next on, medium
    // preview quality and compression level 10.
    val autoTransferEnabled = remember { mutableStateOf(transferPrefs.getBoolean("auto_transfer_enabled", false)) }
    val showStoragePermission = remember { mutableStateOf(false) }
    val numberGridLayout = remember {
        mutableStateOf(transferPrefs.getString("number_grid_layout", "3x3") ?: "3x3")
    }
    val zeroButtonAtStart = remember { mutableStateOf(transferPrefs.getBoolean("zero_button_at_start", false)) }
    val quickLoadPhotoCount = remember { mutableStateOf(transferPrefs.getInt("quick_load_photo_count", 45)) }
    val quickLoadActive = remember { mutableStateOf(false) }
    val sonyPollingActive = remember { mutableStateOf(false) }
    val quickLoadPage = remember { mutableIntStateOf(1) }
    val quickLoadLoaded = remember { mutableIntStateOf(0) }
    val lazyGridState = rememberLazyGridState()
    val isPanelExpanded = remember { mutableStateOf(true) }
    // Tab 1 is the initial selection because it is valid in both tab ranges set up further down.
    val selectedPanelTab = remember { mutableIntStateOf(1) }
    val stayInLargeImageMode = remember {
        mutableStateOf(transferPrefs.getBoolean("stay_in_large_image_mode", true))
    }
    val autoNextPhoto = remember { mutableStateOf(transferPrefs.getBoolean("auto_next_photo", true)) }
    val previewImageQuality = remember {
        mutableStateOf(transferPrefs.getString("preview_image_quality", "medium") ?: "medium")
    }
    val compressionLevel = remember { mutableIntStateOf(transferPrefs.getInt("transfer_compression_level", 10)) }
    val showCloudFileDialog = remember { mutableStateOf(false) }
    val showCloudMessage = remember { mutableStateOf(false) }
    // The device manager is remembered without keys, so the two importers keyed on it are in
    // practice built once as well.
    val cloudApiClient = remember { MtpDeviceManager(context) }
    val scope = rememberCoroutineScope()
    val cloudDownloadTask = remember { mutableStateOf<PhotoSession?>(null) }
    // The monitor is tied to this screen's coroutine scope, which is cancelled when the screen
    // leaves composition.
    val cloudSession = remember(scope) { CameraMonitor(scope) }
    val cloudFolderName = remember { mutableStateOf("") }
    val cloudFolders = remember { mutableStateOf<List<MtpStorageInfo>>(emptyList()) }
    val cloudDownloadManager = remember(cloudApiClient) {
        PhotoImportController(context, cloudApiClient, cloudPhotoSource)
    }
    val cloudVideoDownloader = remember(cloudApiClient) {
        PhotoImporter(context, cloudApiClient, cloudPhotoSource)
    }
    val cloudDownloadState = remember { mutableStateOf(ImportState()) }
    val showDownloadDetails = remember { mutableStateOf(false) }
    val showQueueDialog = remember { mutableStateOf(false) }

    val queueItems = uploadQueue.tasksFlow.collectAsState()
    val queueStats = uploadQueue.statsFlow.collectAsState()
    // The effect is keyed on the pending count, so each change copies the new pending number into
    // queueBadgeCount, which the content area and the dialogs read.
    val queueBadgeEffect: suspend CoroutineScope.() -> Unit = remember(queueStats) { {
        queueBadgeCount.intValue = queueStats.value.pending
    } }
    LaunchedEffect(queueStats.value.pending, block = queueBadgeEffect)

    val selectedCloudFolder = remember { mutableStateOf<ProgressState?>(null) }
    val cloudFiles = remember { mutableStateOf<List<PhotoGridItemWithBitmap>>(emptyList()) }
    val isCloudListLoading = remember { mutableStateOf(false) }
    val cloudStatusMessage = remember { mutableStateOf("") }
    val cloudDownloadRunning = remember { mutableStateOf(false) }
    val cloudDownloadOriginal = remember { mutableStateOf(false) }
    // Only the MTP import screen reads these four states. cloudProgress and cloudCounts hold
    // pairs, which are split with .first and .second when that screen is drawn.
    val cloudLoggedIn = cloudDownloadManager.loadingThumbnailsState.collectAsState()
    val cloudLoginBusy = cloudDownloadManager.importingState.collectAsState()
    val cloudProgress = cloudDownloadManager.filenameState.collectAsState()
    val cloudCounts = cloudDownloadManager.progressState.collectAsState()
    val previewState = remember { mutableStateOf(PreviewState()) }
    val showReconnectHint = remember { mutableStateOf(false) }
    // Zoom and pan animatables for the large image, shared by the content area and the swipe
    // handler so both act on the same values.
    val photoScale = remember { Animatable(1f) }
    val photoOffsetX = remember { Animatable(0f) }
    val photoOffsetY = remember { Animatable(0f) }
    val photoScaleValue = photoScale.value
    val photoOffset = Offset(photoOffsetX.value, photoOffsetY.value)

    val cameraDevice = cameraService.cameraFlow.collectAsState()
    val connectionStatus = cameraService.statusTextFlow.collectAsState()
    // With no task, the ?. chain gives null, which is not == false, so nothing is cleared. Only a
    // task whose scheduler test answers false clears the monitor.
    val downloadTaskEffect: suspend CoroutineScope.() -> Unit = remember(cloudSession) { {
        // An MTP session whose device binding has ended (camera switched or gone) stops its import.
        if (cloudDownloadTask.value?.scheduler?.test() == false) cloudSession.clear()
    } }
    LaunchedEffect(cameraDevice.value, connectionStatus.value, cloudDownloadTask.value, block = downloadTaskEffect)
    val lastCameraEvent = remember { mutableStateOf<Any?>(null) }
    val cameraBusy = cameraService.busyFlow.collectAsState()
    val cameraReady = cameraService.readyFlow.collectAsState()

    // The cast treats the effect object as the coroutine body. The effect below is keyed only on
    // cameraService, so it restarts only when the camera service changes.
    val cameraFeedEffect = remember(cameraService, viewModel, pagerState) {
        CameraFeedEffect(
            cameraService, viewModel, pagerState, photos, currentPhotoIndex, sortByCaptureTime
        ) as suspend CoroutineScope.() -> Unit
    }
    LaunchedEffect(cameraService, block = cameraFeedEffect)
    val cameraSyncEffect = remember(cloudPhotoSource, cameraService, viewModel) {
        CameraSyncEffect(
            cloudPhotoSource, viewModel, photos, cameraService, currentPhotoIndex
        ) as suspend CoroutineScope.() -> Unit
    }
    LaunchedEffect(cloudPhotoSource, block = cameraSyncEffect)
    // Rebuilt for each cameraReady holder, and the effect restarts on every cameraReady value,
    // handing it isCameraBusy to update.
    val cameraReadyEffect = remember(cameraReady) {
        LoadingVisibilityJob(cameraReady, isCameraBusy, 1)
    }
    LaunchedEffect(cameraReady.value, block = cameraReadyEffect)
    // The remember keys are State holders, not values. The effect is keyed on
    // connectionStatus.value, so each new status text cancels the previous run and starts
    // CameraConnectionEffect again with the same holders.
    val cameraStatusEffect = remember(
        connectionStatus, cameraDevice, context, transferController, cloudSession, viewModel, cloudPhotoSource,
        cameraEvents
    ) {
        effectOf { CameraConnectionEffect(
            context, transferController, cloudSession, viewModel, cameraEvents, connectionStatus, cameraDevice,
            showCloudMessage, showCloudFileDialog, cloudDownloadState, cloudPhotos, selectedPhotos,
            currentPhotoIndex, lastCameraEvent, cloudPhotoSource, selectedHourKey, loadingMessage,
            storageBrowseActive, isLoadingPhotos, downloadedCount, focusedPhoto, photoStatusMap, isRefreshing,
            sonyPollingActive, loadingStyle, showQuickLoadDialog, showSortDialog, showSonyStorage,
            sonyStorageFolder, isCameraBusy, isDownloading, isPreviewLoading, lastCaptureTime).run() }
    }
    LaunchedEffect(connectionStatus.value, block = cameraStatusEffect)
    val connectionStartEffect = remember(
        usbCameraConnected, cameraService, onShowExitConfirmDialog, context, scope, cloudPhotoSource
    ) {
        effectOf { CameraInitCoroutine(
            usbCameraConnected, cameraService, onShowExitConfirmDialog, context, scope, cloudPhotoSource, photos).run() }
    }
    // The Unit key starts the camera initialisation once, when the screen first enters
    // composition.
    LaunchedEffect(Unit, block = connectionStartEffect)
    val photoRefreshEffect = remember(serialTaskRunner, connectionStatus, cameraService, cameraDevice, photoLoader) {
        effectOf { LoadPhotosJob(
            serialTaskRunner, listRefreshRequested, cameraService, photoLoader, connectionStatus,
            storageBrowseActive, cloudPhotos, cameraDevice, sonyStorageFolder, showSonyStorage, isCameraBusy,
            photos, selectedHourKey, isDownloading, loadingMessage, loadingStyle, downloadedCount,
            quickLoadPhotoCount, focusedPhoto, sonyPollingActive, quickLoadActive, quickLoadLoaded, quickLoadPage,
            isRefreshing, showQuickLoadDialog, isPreviewLoading, isLoadingPhotos).run(this) }
    }
    // A change of status text, Sony storage folder, refresh request flag or refreshCounter cancels
    // any running load and starts a new one.
    LaunchedEffect(
        connectionStatus.value,
        sonyStorageFolder.value,
        listRefreshRequested.value,
        refreshCounter.intValue,
        block = photoRefreshEffect
    )
    val photoFilterEffect = remember(
        viewModel, cameraDevice, photoLoader, cloudPhotoSource, cameraService, groupedPhotos, scope
    ) {
        // This runs again whenever the selected photos, the selected hour key or reloadToken
        // change; the final argument is passed as null.
        LoadStateCollector(
            viewModel, photoLoader, selectedHourKey, selectedPhotos, cameraDevice, loadingStyle, downloadedCount,
            focusedPhoto, isRefreshing, sonyPollingActive, cloudPhotoSource, scope, cameraService,
            quickLoadPhotoCount, loadingMessage, isLoadingPhotos, photos, groupedPhotos, quickLoadActive,
            quickLoadLoaded, quickLoadPage, photoStatusMap, null
        ) as suspend CoroutineScope.() -> Unit
    }
    LaunchedEffect(selectedPhotos.value, selectedHourKey.value, reloadToken.intValue, block = photoFilterEffect)
    val initialLoadEffect = remember(photoLoader, cameraService, viewModel) {
        effectOf { UsbPermissionCoroutine(
            photoLoader, viewModel, photos, isLoadingPhotos, loadingStyle, loadingMessage, cameraService,
            listRefreshRequested).invoke(this) }
    }
    // The initial load starts once with the Unit key; only the block from the first composition
    // ever runs.
    LaunchedEffect(Unit, block = initialLoadEffect)
    val photoSyncEffect = remember(
        connectionStatus, cameraDevice, cameraService, sonyPhotoFetchService, pcConnected, uploadQueue, photoLoader
    ) {
        // The Sony re-check for photos still waiting in the camera's buffer after a capture.
        effectOf { PendingPhotoCheck(
            1, 0L, cameraService, connectionStatus, cameraDevice, autoTransferEnabled, pcConnected, null, uploadQueue,
            null, photos, null, lastCaptureTime, sonyPhotoFetchService, photoLoader, null).run() }
    }
    // Starts again after each capture time change, each change of camera brand and each status
    // text change.
    LaunchedEffect(
        lastCaptureTime.longValue,
        cameraDevice.value?.brand,
        connectionStatus.value,
        block = photoSyncEffect
    )
    // Panasonic event polling is bound only while all of these hold: the brand is PANASONIC, the
    // status text equals this exact connected string, and the session is a LumixCameraSession whose
    // camera has an event channel. When any of them stops holding, the branch leaves composition, and the
    // DisposableEffect below runs its dispose step.
    if (cameraDevice.value?.brand == CameraBrand.PANASONIC && connectionStatus.value == "\u5df2\u8fde\u63a5") {
        val panasonic = cameraService.session as? LumixCameraSession
        if (panasonic != null && panasonic.supportsEventChannel()) {
            val lifecycle = LocalLifecycleOwner.current.lifecycle
            // Built again only when the pcConnected holder changes. rememberUpdatedState then lets
            // the long-lived binding read the newest check without being rebuilt.
            val autoTransferCheck = remember(pcConnected) { TransferUiAction(autoTransferEnabled, pcConnected) }
            val currentAutoTransferCheck = rememberUpdatedState(autoTransferCheck)
            val lifecycleBinding = remember(
                currentAutoTransferCheck, transferController, panasonic, cameraService, lifecycle
            ) {
                CaptureLambda1(
                    panasonic, lifecycle, transferController, currentAutoTransferCheck, cameraService,
                    photos as MutableState<Any?>
                )
            }
            // The effect restarts when the Panasonic session or the lifecycle changes. The binding
            // is invoked with the effect scope, and its result is cast to the handle whose dispose
            // step runs when the branch leaves.
            DisposableEffect(panasonic, lifecycle) { lifecycleBinding(this) as DisposableEffectResult }
        }
    }
    val cameraConnectEffect = remember(
        photoLoader, cameraService, transferController, sonyPhotoFetchService, uploadQueue, context, cameraDevice,
        pcConnected
    ) {
        // The camera event collection (collectScanResults) for the life of the screen.
        effectOf { runScanCollection(
            photoLoader, cameraService, transferController, sonyPhotoFetchService, uploadQueue, context, cameraDevice,
            photos, autoTransferEnabled, pcConnected, showReconnectHint, isSyncing) }
    }
    // The key is Unit, so only the block built in the first composition runs, even if later
    // compositions rebuild it with new remember keys.
    LaunchedEffect(Unit, block = cameraConnectEffect)
    // Shared by the star-rating transfers launched below on Dispatchers.IO, which can run at the
    // same time, hence a concurrent map.
    val starRatings = remember { java.util.concurrent.ConcurrentHashMap<String, Int>() }
    val syncEffect: suspend CoroutineScope.() -> Unit = remember(transferController, cameraService, viewModel, cloudPhotoSource, context) { {
        // Results the event use case publishes outside the event collector (removals, ratings,
        // sync indicator, toasts) are applied to the grid; stale camera sessions are skipped.
        transferController.updateFlow.collect { result ->
            val generation = result.connectionGeneration
            // Generation 0 is accepted from any session. A non-zero generation must match the
            // active session's generation: result 3 with active session 4 is skipped, and so is
            // any non-zero result while no session is active.
            if (generation != 0L && cameraService.activeSession?.generation != generation) return@collect
            // Handles are compared as strings because removedHandles and ratingUpdates are keyed
            // by the handle's string form.
            val kept = photos.value.filterNot { it.objectHandle.toString() in result.removedHandles }
            // A new photo whose identity is already in the kept list is not added twice. The
            // remaining new photos go in front, because the list is built as added + kept.
            val added = result.newPhotos.filter { n -> kept.none { identityOf(it) == identityOf(n) } }
            // A rating in ratingUpdates takes precedence over resolveRating. When both are null
            // the item is kept as it was, and the merged list then goes through the camera's
            // resolve step.
            refreshLumixGalleryItems(cameraService, photos, (added + kept).map { p ->
                (result.ratingUpdates[p.objectHandle.toString()] ?: result.resolveRating(p))?.let { p.copy(rating = it) } ?: p
            })
            // A rating changed on the camera goes to the star-rating transfer (it sends a 0 -> n change).
            for (p in kept) result.ratingUpdates[p.objectHandle.toString()]?.let { rating ->
                launch(Dispatchers.IO) {
                    // Each rating change gets its own IO coroutine. A non-null message returned by
                    // the handler is shown as a toast after switching to Main, since a Toast must
                    // be shown from the main thread.
                    StarTransferHandler(StarTransferDependencies(transferPrefs, cameraService, cloudPhotoSource, uploadQueue, starRatings), rating, p).handle()
                        ?.let { withContext(Dispatchers.Main) { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
                }
            }
            // A null indicator value leaves isSyncing as it was; only explicit true or false
            // changes the busy overlay.
            result.shouldShowSyncIndicator?.let { isSyncing.value = it }
            result.showToast?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
        }
    } }
    LaunchedEffect(Unit, block = syncEffect)
    val ftpReceiveEffect = remember(
        ftpServerManager, ftpPhotoReceiver, cameraService, pcConnected, uploadQueue, transferPrefs
    ) {
        effectOf { UsbPermissionCoroutine(
            ftpServerManager, ftpPhotoReceiver, uploadQueue, transferPrefs, photos, cameraService,
            autoTransferEnabled, pcConnected).invoke(this) }
    }
    LaunchedEffect(Unit, block = ftpReceiveEffect)
    // Remembered per view model, the same lambda that rememberTemplateBadgeOverlay builds further
    // down.
    val photoMenu: @Composable BoxScope.(Boolean) -> Unit = remember(viewModel) { { showGrid -> TemplateBadgeOverlay(viewModel, showGrid) } }

    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().animateContentSize(animationSpec = tween(300))) {
            // Without a PC connection, null is passed on in place of the settings action.
            val openPcSettings = if (pcConnection != null) {
                remember(context) { TransferActionProvider(context, 3) }
            } else {
                null
            }
            val exitAction = remember(onExitConfirmChanged) { DialogActionCallback(onExitConfirmChanged, 4) }
            val openFilterDialog = remember { ActionCallback(showFilterDialog, 25) }
            val ftpToggle = remember(ftpServerManager) { UiActionHandler(ftpServerManager, showFtpInfo, showFtpDialog, 10) }
            val openCloudSource = remember(cameraDevice) {
                UiActionHandler(cameraDevice, showSonyStorage, showCloudSourceDialog, 11)
            }
            val openQuickLoad = remember { StorageDialogAction(showQuickLoadDialog, 0) }
            val openDeviceInfo = remember { ActionCallback(showDeviceInfo, 17) }
            // Rebuilt when the status holder or the camera service changes; the action receives
            // the loading flags and the refreshCounter it updates.
            val refreshAction = remember(connectionStatus, cameraService) {
                RefreshAction(
                    cameraService, connectionStatus, isDownloading, storageBrowseActive, isLoadingPhotos,
                    sonyPollingActive, refreshCounter
                )
            }
            val pageAction = remember(
                groupedPhotos, pagerState, viewModel, cameraDevice, pageKeyHolder, scope, transferController
            ) {
                PhotoLoadResultHandler(
                    groupedPhotos, pagerState, viewModel, pageKeyHolder, scope, cameraDevice, transferController
                )
            }
            val viewModelCallback = remember(viewModel) { ViewModelCallback(viewModel, 24) }
            val swipeAction = remember(
                groupedPhotos, pagerState, viewModel, pageKeyHolder, scope, photoScale, photoOffsetX, photoOffsetY
            ) {
                PhotoClickHandler(
                    groupedPhotos, pagerState, viewModel, pageKeyHolder, scope, currentPhotoIndex, isPanelExpanded,
                    selectedPanelTab, photoScale, photoOffsetX, photoOffsetY
                )
            }
            // Keeps the grid's first visible item and its offset, so the scroll position survives a
            // switch to the large image and back.
            val scrollAnchorAction: (Int, Int) -> Unit = remember { { index, offset ->
                scrollAnchorIndex.intValue = index
                scrollAnchorOffset.intValue = offset
            } }
            // The collapse action receives both collapsed-hour states and the preferences, so it
            // can switch and persist whichever grouping the sort flag selects.
            val hourCollapseAction = remember(transferPrefs) {
                SharedAction(sortByCaptureTime, collapsedCaptureHours, transferPrefs, collapsedTransferHours, 6)
            }
            val openQueueDialog = remember { ActionCallback(showQueueDialog, 28) }
            val panelTabSetter = remember { IntStateSetter(selectedPanelTab, 1) }
            val transferAction = remember(cameraDevice, cameraService, scope, photoLoader, viewModel) {
                LoadMoreAction(
                    cameraService, scope, cameraDevice, selectedHourKey, focusedPhoto, downloadedCount,
                    sonyPollingActive, quickLoadActive, selectedPhotos, isRefreshing, photoStatusMap, photoLoader,
                    viewModel, loadingMessage, quickLoadPage, quickLoadLoaded, photos
                )
            }
            val pagerJumpAction = remember(pagerState, groupedPhotos, viewModel) {
                PagerJumpAction(
                    pagerState, groupedPhotos, viewModel, scrollAnchorIndex, scrollAnchorOffset, currentPhotoIndex, 3
                )
            }
            val openLayoutDialog = remember { ActionCallback(showLayoutDialog, 15) }
            val startTransferAction = remember(scope, transferController) {
                TransferStartAction(scope, pendingTransferRange, transferController, photos, 6)
            }
            // The arguments are positional, so their order must match MainContentArea's parameter
            // list exactly. Reading each .value here subscribes TransferScreen to that state.
            MainContentArea(
                Modifier.weight(1f),
                hostPageIndicator,
                groupedPhotos.size,
                cameraDevice.value,
                connectionStatus.value,
                cameraBusy.value,
                isPreviewLoading.value,
                pcConnected.value,
                pcLastUploadTime,
                viewModel.cloudVerifier?.gallery?.galleryId,
                selectedHourKey.value,
                cloudPhotos.value,
                selectedPhotos.value,
                isLoadingPhotos.value,
                isDownloading.value,
                ftpServerManager.isRunning(),
                exitAction,
                unit(openFilterDialog),
                unit(ftpToggle),
                unit(openCloudSource),
                unit(openQuickLoad),
                unit(openDeviceInfo),
                refreshAction,
                openPcSettings?.let { unit(it) },
                pcReachable,
                viewModel.selectedItemFlow,
                viewModel.selectedIndexFlow,
                pagerState,
                groupedPhotos,
                previewImageQuality.value,
                queueBadgeCount.intValue,
                photos.value,
                hourGroups,
                collapsedTransferHours.value,
                collapsedCaptureHours.value,
                lazyGridState,
                scrollAnchorIndex.intValue,
                scrollAnchorOffset.intValue,
                photoScale,
                photoOffsetX,
                photoOffsetY,
                numberGridLayout.value,
                zeroButtonAtStart.value,
                stayInLargeImageMode.value,
                isSyncing.value,
                sortByCaptureTime.value,
                queueStats.value,
                quickLoadActive.value,
                sonyPollingActive.value,
                loadingMessage.value,
                pageAction,
                viewModelCallback,
                swipeAction,
                scrollAnchorAction,
                hourCollapseAction,
                unit(openQueueDialog),
                panelTabSetter,
                transferAction,
                pagerJumpAction,
                unit(openLayoutDialog),
                startTransferAction,
                pendingTransferRange.value,
                cloudPhotoSource,
                cameraService,
                photoUploadManager,
                uploadQueue,
                transferController,
                cameraDevice.value?.brand,
                scope,
                photoMenu
            )
            // The panel tab range depends on whether a PC connection exists. With one, the tabs
            // are 0..5, so the reprint tab 0 (it prints on that PC) is shown and cloud upload tab 6
            // is hidden. Without one, the tabs are 1..6. The initial selection, tab 1, lies inside both ranges.
            val firstTab = if (pcConnection != null) 0 else 1
            val lastTab = if (pcConnection != null) 5 else 6
            // The tab row and panel exist only while expanded; collapsing removes them and their
            // remembered swipe and scroll state.
            if (isPanelExpanded.value) {
                Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF5E6))) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFFFE6CC))
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(
                            onClick = remember { unit(ActionCallback(isPanelExpanded, 16)) },
                            modifier = Modifier.size(32.dp)
                        ) {
                            Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
                        }
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // With a PC connection this draws six dots, for tabs 0 to 5; without
                            // one it also draws six, for tabs 1 to 6.
                            for (tabIndex in firstTab..lastTab) {
                                Box(
                                    modifier = Modifier
                                        .padding(horizontal = 4.dp)
                                        .size(8.dp)
                                        .background(
                                            if (selectedPanelTab.intValue == tabIndex) Color(0xFFFF8800)
                                            else Color(0xFFFFCC99),
                                            CircleShape
                                        )
                                        .clickable(
                                            onClick = remember(tabIndex) { TabSelectAction(selectedPanelTab, tabIndex) }
                                        )
                                )
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            // Any value outside 0..6 shows an empty title.
                            val tabTitle = when (selectedPanelTab.intValue) {
                                0 -> "\u8865\u6253"
                                1 -> "\u6570\u5b57\u952e\u76d8"
                                2 -> "\u4f20\u8f93\u8bbe\u7f6e"
                                3 -> "\u5e03\u5c40\u8bbe\u7f6e"
                                4 -> "\u5927\u56fe\u8bbe\u7f6e"
                                5 -> "\u538b\u7f29\u8bbe\u7f6e"
                                6 -> "\u4e91\u7aef\u4e0a\u4f20"
                                else -> ""
                            }
                            Text(
                                text = tabTitle,
                                color = Color(0xFF666666),
                                fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        Spacer(modifier = Modifier.size(32.dp))
                    }
                    val swipeOffset = remember { mutableFloatStateOf(0f) }
                    // Built again with the current firstTab and lastTab limits, so the swipe
                    // bounds follow whether a PC connection exists.
                    val swipeHandler = remember(lastTab, firstTab) {
                        DragSelectHandler(swipeOffset, lastTab, firstTab, selectedPanelTab)
                    }
                    Box(modifier = Modifier.fillMaxWidth().pointerInput(Unit, swipeHandler)) {
                        // 24sp is converted with the current font scale. At scale 1, (6 + 24) * 5
                        // = 150dp is below the 180dp floor, so 180dp is used; at scale 1.5 the
                        // keys are 36dp, which gives 210dp.
                        val keyHeight = with(LocalDensity.current) { 24.sp.toDp() }
                        // At least 180dp, growing to fit five keypad rows.
                        val panelHeight = maxOf(180.dp, (6.dp + keyHeight) * 5)
                        var scrollModifier: Modifier = Modifier
                        // Only the keypad tab gets a vertical scroll; the other tabs sit in the
                        // fixed-height box with nothing added.
                        if (selectedPanelTab.intValue == 1) {
                            scrollModifier = Modifier.verticalScroll(rememberScrollState())
                        }
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp)
                                .height(panelHeight)
                                .then(scrollModifier),
                            contentAlignment = Alignment.Center
                        ) {
                            when (selectedPanelTab.intValue) {
                                0 -> ReprintPanel(context, hostPageIndicator, Modifier.fillMaxWidth())
                                1 -> {
                                    // The keypad's helpers are remembered inside this branch, so
                                    // they are dropped and rebuilt each time the user leaves tab 1
                                    // and returns.
                                    val numberSearch = remember(photoLoader) { NumberSearchReference(photoLoader) }
                                    val keypadClose = remember { DependencyProvider(7) }
                                    val keypadSubmit = remember(cameraService, viewModel) {
                                        PhotoUpdateCallback(viewModel, photos, cameraService)
                                    }
                                    val keypadAction = remember(viewModel) { TransferInvoker(viewModel, 2) }
                                    // The grouped and sorted list is passed, not the raw photos
                                    // list, so the keypad sees photos in the pager's order.
                                    NumberKeyboardPanelHost(
                                        numberSearch,
                                        viewModel,
                                        numberGridLayout.value,
                                        zeroButtonAtStart.value,
                                        stayInLargeImageMode.value,
                                        autoNextPhoto.value,
                                        compressionLevel.intValue,
                                        groupedPhotos,
                                        pagerState,
                                        uploadQueue,
                                        cloudPhotoSource,
                                        cameraService,
                                        context,
                                        scope,
                                        unit(keypadClose),
                                        keypadSubmit,
                                        keypadAction
                                    )
                                }
                                2, 3, 4, 5 -> {
                                    // Tabs 2 to 5 map to settings sections 1 to 4 through the "-
                                    // 1"; for example tab 3 opens section 2.
                                    TransferSettingsPanel(
                                        selectedPanelTab.intValue - 1,
                                        numberGridLayout.value,
                                        autoTransferEnabled.value,
                                        sortByCaptureTime.value,
                                        zeroButtonAtStart.value,
                                        stayInLargeImageMode.value,
                                        autoNextPhoto.value,
                                        previewImageQuality.value,
                                        compressionLevel.intValue,
                                        transferPrefs,
                                        remember { StateSetterLambda(autoTransferEnabled, 8) },
                                        remember { StateSetterLambda(sortByCaptureTime, 9) },
                                        remember { StateSetterLambda(numberGridLayout, 10) },
                                        remember { StateSetterLambda(zeroButtonAtStart, 11) },
                                        remember { StateSetterLambda(stayInLargeImageMode, 12) },
                                        remember { StateSetterLambda(autoNextPhoto, 13) },
                                        remember { StateSetterLambda(previewImageQuality, 14) },
                                        remember { IntStateSetter(compressionLevel, 0) }
                                    )
                                }
                                // This tab is reachable only without a PC connection, since the
                                // tab range then ends at 6.
                                6 -> CloudUploadSettingsPanel()
                                else -> {}
                            }
                        }
                    }
                }
            }
            // The collapsed bar is the only way back: its click action receives isPanelExpanded
            // and selectedPanelTab.
            if (!isPanelExpanded.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFE6CC))
                        .clickable(onClick = remember { unit(TransferUiAction(5, isPanelExpanded, selectedPanelTab)) })
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "\u2191",
                        color = Color(0xFFFF8800),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "\u70b9\u51fb\u5c55\u5f00",
                        color = Color(0xFF666666),
                        fontSize = 12.sp
                    )
                }
            }
        }
        // The 70% scrim appears while the camera is busy or syncing. The spinner shows only while
        // syncing, so a busy camera alone shows an empty white card.
        if (isCameraBusy.value || isSyncing.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.7f))
                    .clickable(enabled = false, onClick = remember { unit(DependencyProvider(8)) }),
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier.padding(32.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    if (isSyncing.value) {
                        CircularProgressIndicator(modifier = Modifier.padding(24.dp))
                    }
                }
            }
        }
    }

    // The overlay is shown for either photo loading or downloading, and the text and style depend
    // on which one. While loading photos, the message is shown as is, even when empty, in
    // loadingStyle. When only downloading, an empty message falls back to the fixed text and the
    // overlay is a bottom chip.
    val showLoading = isLoadingPhotos.value || isDownloading.value
    // Example: downloading with an empty message shows the fixed fallback text, while loading with
    // an empty message shows an empty line.
    val loadingText = if (isLoadingPhotos.value) {
        loadingMessage.value
    } else {
        loadingMessage.value.ifEmpty { "\u6b63\u5728\u8bfb\u53d6\u76f8\u673a\u76f8\u518c\u2026" }
    }
    LoadingOverlay(
        showLoading,
        loadingText,
        Modifier.fillMaxSize(),
        when {
            // Traced: downloading only gives BOTTOM_CENTER; loading with BlockingProgress gives
            // FROSTED_TOP; loading with any other style gives CENTER_DIM.
            !isLoadingPhotos.value -> LoadingOverlayLayout.BOTTOM_CENTER
            // A cache merge blocks the grid and reports "n/total", which the frosted panel draws as a bar.
            loadingStyle.value == DisplayMode.BlockingProgress -> LoadingOverlayLayout.FROSTED_TOP
            else -> LoadingOverlayLayout.CENTER_DIM
        }
    )
    // Sits in its own full-size box aligned to the bottom centre, drawn above the loading overlay
    // composed just before it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        MTPImportProgressOverlay(
            cloudDownloadState.value,
            remember { unit(ActionCallback(showDownloadDetails, 18)) },
            Modifier
        )
    }

    val closeSonyStorage = remember { DependencyProvider(8) }
    // The close action receives every loading flag together with the chosen folder and quick load
    // count, so closing the dialog can leave the loading state consistent in one step.
    val sonyStorageClose = remember {
        DialogCloseAction(
            isLoadingPhotos, storageBrowseActive, showSonyStorage, isCameraBusy, isDownloading, loadingStyle,
            loadingMessage, sonyStorageFolder, quickLoadPhotoCount, 0
        )
    }
    val sonyStorageDismiss = remember {
        StorageDialogCloseAction(
            isLoadingPhotos, storageBrowseActive, showSonyStorage, isCameraBusy, isDownloading, loadingStyle,
            loadingMessage, sonyStorageFolder
        )
    }
    val sonyStorageJump = remember {
        PagerJumpAction(showSonyStorage, selectedHourKey, quickLoadActive, isCameraBusy, isLoadingPhotos, loadingMessage)
    }
    val quickLoadCountSetter = remember(transferPrefs) { SettingsPrefListener(transferPrefs, quickLoadPhotoCount, 2) }
    // Positional arguments; the quick-load count setter writes both the state and the preference
    // file.
    LoadModeDialog(
        showSonyStorage.value,
        "Sony \u76f8\u673a\u5b58\u50a8",
        quickLoadPhotoCount.value,
        unit(closeSonyStorage),
        sonyStorageClose,
        sonyStorageDismiss,
        sonyStorageJump,
        quickLoadCountSetter
    )

    val downloadDetailsSetter = remember { StateSetterLambda(showDownloadDetails, 15) }
    val quickLoadDialogSetter = remember { StateSetterLambda(showQuickLoadDialog, 16) }
    val sortDialogSetter = remember { StateSetterLambda(showSortDialog, 17) }
    val filterDialogSetter = remember { StateSetterLambda(showFilterDialog, 18) }
    val layoutDialogSetter = remember { StateSetterLambda(showLayoutDialog, 19) }
    val selectedPhotosSetter = remember { StateSetterLambda(selectedPhotos, 20) }
    val quickLoadCountStateSetter = remember { StateSetterLambda(quickLoadPhotoCount, 21) }
    val loadingPhotosSetter = remember { StateSetterLambda(isLoadingPhotos, 22) }
    val loadingStyleSetter = remember { StateSetterLambda(loadingStyle, 23) }
    val loadingMessageSetter = remember { StateSetterLambda(loadingMessage, 24) }
    val hourKeySetter = remember { StateSetterLambda(selectedHourKey, 25) }
    val reloadAction = remember { ScreenCounterAction(reloadToken, 1) }
    val helpDialogSetter = remember { StateSetterLambda(showHelpDialog, 26) }
    val queueBadgeAction = remember { ScreenCounterAction(queueBadgeCount, 2) }
    val collapseAllAction = remember(transferPrefs) {
        UiActionHandler(transferPrefs, collapsedTransferHours, collapsedCaptureHours, 9)
    }
    val hourToggleAction = remember(transferPrefs) {
        CompositeLambda(collapsedCaptureHours, transferPrefs, collapsedTransferHours, 8)
    }
    val clearPhotosAction = remember { ActionCallback(photos, 19) }
    val cameraPhotoAction = remember(cameraService) { GridUpdateCallback(cameraService, photos, 0) }
    val cloudDownloadDialogAction = remember(cloudSession) { ClickAction(cloudSession, cloudDownloadState, 0) }
    // The two { _: Int -> ... } lambdas ignore their index and read photos.value when they are
    // called, not when they are built, so they see the list as it is at click time.
    TransferDataDialogs(
        showDownloadDetails.value,
        downloadDetailsSetter,
        showQuickLoadDialog.value,
        quickLoadDialogSetter,
        showSortDialog.value,
        sortDialogSetter,
        messageBoxVisible,
        onExitConfirmChanged,
        onExit,
        showFilterDialog.value,
        filterDialogSetter,
        showLayoutDialog.value,
        layoutDialogSetter,
        cloudDownloadState.value,
        cloudPhotos.value,
        selectedPhotos.value,
        selectedPhotosSetter,
        quickLoadPhotoCount.value,
        quickLoadCountStateSetter,
        isLoadingPhotos.value,
        loadingPhotosSetter,
        loadingStyleSetter,
        loadingMessageSetter,
        hourKeySetter,
        unit(reloadAction),
        helpDialogSetter,
        unit(queueBadgeAction),
        unit(collapseAllAction),
        { _: Int -> hourToggleAction(photos.value) },
        groupedPhotos,
        pagerState,
        unit(clearPhotosAction),
        { _: Int -> cameraPhotoAction(photos.value) },
        cloudDownloadDialogAction,
        uploadCoordinator,
        cloudPhotoSource,
        viewModel,
        scope,
        context,
        transferPrefs
    )

    val closeFtpDialog = remember { ActionCallback(showFtpDialog, 20) }
    val startFtpAction = remember(ftpServerManager, scope, context) {
        SharedAction(ftpServerManager, scope, context, showFtpInfo, 5)
    }
    FtpStartDialog(showFtpDialog.value, unit(closeFtpDialog), startFtpAction)

    // The fallback label used for any device-info entry whose value is null.
    val unknownValue = "\u672a\u77e5"
    val deviceBrand = deviceInfo["brand"] ?: unknownValue
    val deviceModel = deviceInfo["model"] ?: unknownValue
    val deviceMemory = deviceInfo["memory"] ?: unknownValue
    val deviceStorage = deviceInfo["storage"] ?: unknownValue
    val deviceAvailable = deviceInfo["available"] ?: unknownValue
    val closeDeviceInfo = remember { ActionCallback(showDeviceInfo, 21) }
    NetworkDetailDialog(
        showDeviceInfo.value,
        hostPageIndicator,
        userId,
        appVersion,
        pcLastUploadTime,
        pcConnected.value,
        deviceBrand,
        deviceModel,
        deviceMemory,
        deviceStorage,
        deviceAvailable,
        unit(closeDeviceInfo)
    )

    // Reading the status into a local lets the smart cast to Running expose ip, port and
    // credentials. The dialog exists only while the server runs, even if showFtpInfo is true.
    val status = ftpStatus.value
    if (status is FtpStatus.Running) {
        val closeFtpInfo = remember { ActionCallback(showFtpInfo, 22) }
        val stopFtpAction = remember(ftpServerManager, context) { TransferUiAction(6, ftpServerManager, context) }
        FtpStatusDialog(
            showFtpInfo.value,
            status.ip,
            status.port,
            status.username,
            status.password,
            unit(closeFtpInfo),
            unit(stopFtpAction)
        )
    }

    val closeCloudSource = remember { ActionCallback(showCloudSourceDialog, 23) }
    val openStoragePermission = remember { ActionCallback(showStoragePermission, 24) }
    // Keyed on all of its dependencies, so a new scope, session or importer builds a fresh import
    // action.
    val startCloudDownload = remember(
        cameraService, context, cloudSession, cloudApiClient, scope, cloudVideoDownloader, transferPrefs
    ) {
        StorageImportAction(
            cloudSession, cameraService, cloudApiClient, context, cloudDownloadState, scope, cloudDownloadTask,
            cloudVideoDownloader, transferPrefs, photos
        )
    }
    val openCloudFiles = remember(cameraService, context, cloudSession, cloudApiClient, scope, cloudDownloadManager) {
        StoragePreviewImportAction(
            cloudSession, cameraService, cloudApiClient, context, showCloudMessage, cloudStatusMessage, scope,
            cloudDownloadTask, isCloudListLoading, cloudDownloadManager, showCloudFileDialog, cloudFolderName,
            cloudFolders, selectedCloudFolder, cloudFiles, cloudDownloadRunning, cloudDownloadOriginal
        )
    }
    ImportModeDialog(
        showCloudSourceDialog.value,
        unit(closeCloudSource),
        unit(openStoragePermission),
        startCloudDownload,
        openCloudFiles
    )

    val closeStoragePermission = remember { ActionCallback(showStoragePermission, 26) }
    val grantStorageAction = remember(context) { TransferActionProvider(context, 4) }
    val openStorageSettings = remember(context) { TransferActionProvider(context, 5) }
    PhonePhotoSourceDialog(showStoragePermission.value, unit(closeStoragePermission), unit(grantStorageAction), unit(openStorageSettings))

    val closeReconnectHint = remember { ActionCallback(showReconnectHint, 27) }
    val reconnectAction = remember { DependencyProvider(9) }
    UsbRecoveryFailedDialog(showReconnectHint.value, unit(closeReconnectHint), unit(reconnectAction))

    // The MTP file browser is composed only for non-Sony cameras; with a Sony camera the flag may
    // be true and nothing is drawn.
    if (showCloudFileDialog.value && cameraDevice.value?.brand != CameraBrand.SONY) {
        // Counted on every recomposition from the current file list; the count is not stored in
        // state.
        val selectedFileCount = cloudFiles.value.count { it.isSelected }
        val closeCloudFiles = remember(cloudSession) { ClickAction(cloudSession, showCloudFileDialog, 1) }
        val cloudFileAction = remember(cloudSession, cloudDownloadManager, context) {
            CameraSwitchHandler(
                cloudSession, cloudDownloadTask, selectedCloudFolder, cloudFiles, isCloudListLoading,
                cloudDownloadManager, context, showCloudFileDialog, cloudStatusMessage, cloudDownloadOriginal,
                cloudDownloadRunning
            )
        }
        val previewSelectFirst = remember { PreviewSelectAction(previewState, cloudFiles, 0) }
        val previewSelectSecond = remember { PreviewSelectAction(previewState, cloudFiles, 1) }
        val confirmCloudDownload = remember(cloudSession, cloudDownloadManager, scope, cameraService, context) {
            StartImportAction(
                cloudSession, selectedCloudFolder, showCloudFileDialog, cloudDownloadTask, isCloudListLoading,
                cloudFiles, cloudDownloadManager, context, scope, cloudStatusMessage, photos, cameraService,
                cloudDownloadRunning, cloudDownloadOriginal
            )
        }
        val cancelCloudDownload = remember(cloudSession, cloudDownloadManager) {
            TransferActionLambda(
                cloudSession, cloudDownloadOriginal, cloudDownloadRunning, isCloudListLoading, selectedCloudFolder,
                showCloudFileDialog, cloudDownloadTask, cloudDownloadManager, cloudFiles
            )
        }
        val previewNavigateFirst = remember { SelectionActions(previewState, cloudFiles, 1) }
        val previewNavigateSecond = remember { SelectionActions(previewState, cloudFiles, 2) }
        val previewNavigateThird = remember { SelectionActions(previewState, cloudFiles, 3) }
        // Positional arguments again, with the progress and count pairs split into separate
        // values.
        MTPImportScreen(
            cloudFolderName.value,
            cloudFolders.value,
            selectedCloudFolder.value?.selectedStorageId,
            cloudFiles.value,
            isCloudListLoading.value,
            cloudStatusMessage.value,
            selectedFileCount,
            cloudDownloadRunning.value,
            cloudDownloadOriginal.value,
            cloudLoginBusy.value,
            cloudProgress.value.first,
            cloudProgress.value.second,
            cloudLoggedIn.value,
            cloudCounts.value.first,
            cloudCounts.value.second,
            closeCloudFiles,
            cloudFileAction,
            previewSelectFirst,
            previewSelectSecond,
            confirmCloudDownload,
            cancelCloudDownload,
            previewNavigateFirst,
            previewNavigateSecond,
            previewNavigateThird,
            Modifier
        )
    }

    val closeCloudMessage = remember(cloudSession) { ClickAction(cloudSession, showCloudMessage, 2) }
    MTPLoadingDialog(showCloudMessage.value, cloudStatusMessage.value, closeCloudMessage)

    val closeQueueDialog = remember { ActionCallback(showQueueDialog, 29) }
    val templateController = viewModel.transferService
    // Without a template controller the dialog receives null instead of a selection callback.
    val onTemplateSelected = if (templateController == null) {
        null
    } else {
        remember(templateController) { TemplateSelectReference(templateController) }
    }
    UploadQueueDialog(
        showQueueDialog.value,
        uploadQueue,
        queueItems.value,
        queueStats.value,
        unit(closeQueueDialog),
        onTemplateSelected
    )
    viewModel.transferService?.let { controller ->
        TemplatePickerHost(controller, uploadQueue)
    }
}

/**
 * A third public 70dp constant, independent of CellSizeDp and GRID_CELL_SIZE.
 */
val gridCellSize = 70.dp

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readIntValue(state: MutableIntState): Int = state.intValue

/**
 * Answers whether the legacy MTP entry may go ahead: any camera model other than SONY passes at
 * once. For Sony the fallback policy decides, and a denial is logged with its metric reason and a
 * short toast.
 */
internal fun requestSonyLegacyMtp(
    camera: UsbCameraSession,
    appContext: Context
): Boolean {
    // Only cameraModel is compared; the session type matters only for the connect mode passed in
    // the request below.
    val isLegacy = camera.cameraModel == CameraBrand.SONY
    if (!isLegacy) return true

    // When the active session is not a SonyCameraManager, the request falls back to
    // ConnectMode.PTP.
    val decision = FallbackPolicy.decide(
        FallbackRequest(
            reason = FallbackReason.LEGACY_UI_REQUEST,
            connectMode = (camera.activeSession as? SonyCameraManager)?.connectMode ?: ConnectMode.PTP,
            productId = 0
        )
    )
    if (!decision.allowed) {
        FileLogger.w("TransferActivity", "Sony legacy MTP entry denied: ${decision.metricReason}")
        Toast.makeText(appContext, "相机照片已在当前九宫格中", Toast.LENGTH_SHORT).show()
    }
    return decision.allowed
}

private fun readLongState(state: MutableLongState): Long = state.longValue

private fun isConnectedState(state: MutableState<Boolean>): Boolean = state.value

private fun readSessionState(state: MutableState<LoadMode>): LoadMode = state.value

private fun isSelectedState(state: MutableState<Boolean>): Boolean = state.value

private fun isVisibleState(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun updateFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The state is updated first so the grid recomposes at once, then the keys are persisted in the
 * background with apply(). With null preferences, !! throws after the state has already changed.
 */
internal fun saveCollapsedCaptureHourKeys(
    preferences: SharedPreferences?,
    collapsedKeys: MutableState<Set<String>>,
    keys: Set<String>
) {
    collapsedKeys.value = keys
    val editor = preferences!!.edit()
    // A fresh HashSet is stored, so later changes to the caller's set do not alter the saved
    // value.
    editor.putStringSet("collapsed_capture_hour_keys", keys.toHashSet())
    editor.apply()
}

/**
 * The same state-then-persist order as the capture-hour helper, writing to the transfer-hour
 * preference key.
 */
internal fun saveCollapsedTransferHourKeys(
    preferences: SharedPreferences?,
    collapsedKeys: MutableState<Set<String>>,
    keys: Set<String>
) {
    collapsedKeys.value = keys
    val editor = preferences!!.edit()
    editor.putStringSet("collapsed_transfer_hour_keys", keys.toHashSet())
    editor.apply()
}

private fun isLoadingState(state: MutableState<Boolean>): Boolean = state.value

private fun isBusyState(state: MutableState<Boolean>): Boolean = state.value

/**
 * True only when all of these hold: the start flag is on; predicate is the very ProgressState
 * object held in state (=== identity); its connection is the scheduler of the current
 * PhotoSession; and that connection reports ready. A newer scan replaces the ProgressState, so an
 * older scan's results fail the check.
 */
internal fun isActiveConnection(
    connectedState: MutableState<Boolean>,
    phoneStateState: MutableState<ProgressState?>,
    session: MutableState<PhotoSession?>,
    predicate: ProgressState
): Boolean {
    val marker = connectedState.value &&
        predicate === phoneStateState.value &&
        predicate.connection === session.value?.scheduler
    return marker && predicate.connection.isReady()
}

/**
 * Opens the MTP side for the captured session and stores the resulting PhotoSession in session
 * before returning it. Depending on the session, it runs a Lumix close task, releases the Sony PTP
 * connection or pauses the PTP session.
 */
internal suspend fun openCameraConnection(
    camera: UsbCameraSession,
    scope: CoroutineScope,
    phoneStateState: MtpDeviceManager,
    session: MutableState<PhotoSession?>,
    predicate: CameraManager?,
    camDevice: UsbDevice?
): PhotoSession {
    // Identity comparison: if the camera has switched sessions since the caller captured
    // predicate, the call ends with a CancellationException, which coroutines treat as
    // cancellation, not failure.
    if (camera.activeSession !== predicate) {
        throw CancellationException("相机已切换")
    }
    // The USB device is checked before any branch, so even the Sony path, which uses the device
    // from the released identity, needs a non-null camDevice.
    val device = camDevice ?: throw IllegalStateException("未检测到目标 MTP 设备")
    // The caller's Job ties the session's lifetime to the coroutine that opened it; with no Job in
    // the context this throws.
    val predicateJob = coroutineContext[Job] ?: throw IllegalStateException("Required value was null.")
    val detachPause = { camera.onMtpDetached(predicate) }
    if (predicate is LumixCameraSession) {
        // The lambda completes ready, then joins the opening coroutine's job, and closes the Lumix
        // connection in finally, whether the join ends normally or is cancelled.
        val closeJob = predicate.launchTask(scope, StreamTarget { _, ready ->
            ready.complete(Unit)
            try { predicateJob.join() } finally { phoneStateState.closeLumixConnection() }
        })
        // The job returned by launchTask goes into the predicate in place of the caller's job,
        // together with the plain detach step.
        return PhotoSession(predicate, phoneStateState, DevicePredicate(device, closeJob, predicate, detachPause), null).also { session.value = it }
    }

    if (predicate?.brand == CameraBrand.SONY) {
        // NonCancellable lets the release finish even if the caller is cancelled midway; a null
        // identity means the release failed.
        val identity = withContext(NonCancellable) {
            camera.releaseSonyPtpConnection(predicate)
        } ?: throw IllegalStateException("无法释放 Sony PTP 连接")
        // The Sony session keeps the released identity and detaches through onSonyMtpDetached
        // instead of the generic detach step.
        return PhotoSession(predicate, phoneStateState, DevicePredicate(identity.device, predicateJob, null) { camera.onSonyMtpDetached(identity) }, identity).also { session.value = it }
    }

    // If the pause is cancelled, the PTP session is resumed under NonCancellable before the
    // exception is rethrown, so a cancelled open does not leave PTP paused.
    try {
        camera.pausePtpSession(predicate)
    } catch (e: CancellationException) {
        withContext(NonCancellable) { camera.resumePtpSession(predicate) }
        throw e
    }
    return PhotoSession(predicate, phoneStateState, DevicePredicate(device, predicateJob, null, detachPause), null).also { session.value = it }
}

/**
 * Releases a session at most once. The dirty flag is set before release, so a repeated call or a
 * null target returns at once. Release runs under NonCancellable, and finally clears the shared
 * state only if it still holds this same session, so a newer session opened meanwhile is kept.
 */
internal suspend fun disconnectCamera(
    camera: UsbCameraSession,
    appContext: Context,
    session: MutableState<PhotoSession?>,
    targetSession: PhotoSession?
) {
    if (targetSession == null || targetSession.dirty) return
    targetSession.dirty = true
    try {
        withContext(NonCancellable) {
            targetSession.release(camera, appContext)
        }
    } finally {
        if (session.value === targetSession) {
            session.value = null
        }
    }
}

/**
 * Generates the thumbnail first, then adds the item at the front only if no item with the same
 * identity is present, checking the list as it stands after the suspending call.
 */
internal suspend fun addGalleryItem(
    storage: StorageLoadingUseCase,
    galleryItems: MutableState<List<GridPhotoItem>>,
    camera: UsbCameraSession,
    item: GridPhotoItem
) {
    val completed = storage.generateThumbnail(item)
    if (galleryItems.value.none { identityOf(it) == identityOf(completed) }) {
        val mergedItems = listOf(completed) + galleryItems.value
        refreshLumixGalleryItems(camera, galleryItems, mergedItems)
    }
}

/**
 * The sync collector in TransferScreen and addGalleryItem both write the grid through here, so
 * each item is resolved by the camera session before display.
 */
internal fun refreshLumixGalleryItems(
    camera: UsbCameraSession,
    galleryItems: MutableState<List<GridPhotoItem>>,
    items: List<GridPhotoItem>
) {
    // Items that resolveCardItem maps to null are dropped from the grid.
    galleryItems.value = items.asSequence()
        .mapNotNull(camera::resolveCardItem)
        .toList()
}

fun setBooleanState2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun isConnectedState2(state: MutableState<Boolean>): Boolean = state.value

fun isLoadingState2(state: MutableState<Boolean>): Boolean = state.value

fun isScanningState(state: MutableState<Boolean>): Boolean = state.value

fun readFtpStatus(state: State<FtpStatus>): FtpStatus = state.value

fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

fun readBoolState(state: MutableState<Boolean>): Boolean = state.value

/**
 * Remembered per view model, so the content area receives the same composable lambda across
 * recompositions.
 */
@Composable
fun rememberTemplateBadgeOverlay(
    viewModel: TransferViewModel
): @Composable BoxScope.(Boolean) -> Unit {
    return remember(viewModel) {
        { shouldShow -> TemplateBadgeOverlay(viewModel, shouldShow) }
    }
}

/**
 * toInt truncates any fraction, so 2.9 becomes 2.
 */
fun readIntValueState(state: MutableState<Number>): Int = state.value.toInt()

fun readIntState3(state: MutableIntState): Int = state.intValue

// True when the number before the '/' of a "n/total" counter is 1 or a multiple of 12.
fun isEveryTwelfthFrame(
    frameText: String
): Boolean {
    // Example: "photo 24/100" gives 24, a multiple of 12, so true; "13/100" gives false; "1/100"
    // and "0/5" give true, since 0 % 12 is 0. No '/', a '/' at index 0 or a non-numeric token
    // gives false.
    val startIndex = frameText.lastIndexOf('/')
    if (startIndex > 0) {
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
    // Empty updates return the very same list instance; otherwise a new list is built and
    // returned.
    if (updates.isEmpty()) {
        return current
    }
    val list = current.toMutableList()
    for (update in updates) {
        // An entry matches only if both index and photoInfo are equal, and only the first match is
        // updated; an entry whose photoInfo has changed since the update was read is skipped and
        // logged.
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

/**
 * Runs one MTP scan. It resets the UI flags, opens the device, publishes the storages, the device
 * model and a placeholder list, then loads the first thumbnail page and merges it. It returns true
 * once metadata succeeded for a binding that is still current, even if the thumbnails then fail.
 */
internal suspend fun collectMtpThumbnails(
    importer: PhotoImportController,
    connectVisible: MutableState<Boolean>,
    startEnabled: MutableState<Boolean>,
    cardExpanded: MutableState<Boolean>,
    deviceName: MutableState<String>,
    storage: MutableState<List<MtpStorageInfo>>,
    progress: MutableState<ProgressState?>,
    photos: MutableState<List<PhotoGridItemWithBitmap>>,
    label: MutableState<PhotoSession?>,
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
    metadataResult.onSuccess { photoInfos ->
        if (!expectedLabel.test()) {
            throw CancellationException("相机已切换")
        }
        connectionActivated = true
        val storages = importer.deviceManager.getStorages()
        deviceName.value = importer.deviceManager.getDeviceInfo()?.model ?: ""
        storage.value = storages
        // Storage id 0 is used when the device reports no storages.
        val gridState = ProgressState(
            expectedLabel,
            storages.firstOrNull()?.id ?: 0
        )
        progress.value = gridState
        val photoCount = photoInfos.size
        FileLogger.i(
            "TransferActivity",
            "[MTP 渐进式] 元数据扫描完成，共 $photoCount 张照片"
        )
        // Every photo starts with no thumbnail, so the grid shows all entries at once and fills
        // thumbnails page by page.
        photos.value = photoInfos.mapIndexed { index, photoInfo ->
            PhotoGridItemWithBitmap(
                index = index,
                photoInfo = photoInfo,
                thumbnail = null,
                false
            )
        }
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
        if (startEnabled.value && label.value?.scheduler === expectedLabel && expectedLabel.test()) {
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
    return connectionActivated
}

suspend fun collectScanResults(
    addItem: suspend (GridPhotoItem) -> Unit,
    camera: UsbCameraSession,
    eventUseCase: CameraEventUseCase,
    fetchService: SonyPhotoFetchService,
    uploadQueue: UploadQueueManager,
    context: Context,
    currentPhotoList: () -> Any?,
    sendPhotos: () -> Any?,
    currentState: () -> Any?,
    onStateChanged: () -> Any?,
    onIndexChanged: (List<GridPhotoItem>) -> Unit,
    onProgressUpdated: () -> Any?,
    onComplete: (Boolean) -> Unit
) {
    // The suppliers answer untyped values; the collector reads them as the camera info, the two
    // flags and the current photo list.
    @Suppress("UNCHECKED_CAST")
    val currentPhotos = { onStateChanged() as List<GridPhotoItem> }
    // Each cast runs whenever the collector calls its wrapper, so a supplier that answers a
    // different type fails with ClassCastException at that call, not here.
    camera.eventFlow.collect(
        CameraEventCollector(
            camera,
            { onProgressUpdated() },
            { currentPhotoList() as CameraInfo? },
            { sendPhotos() as Boolean },
            { currentState() as Boolean },
            fetchService,
            uploadQueue,
            context,
            addItem,
            eventUseCase,
            currentPhotos,
            onIndexChanged,
            onComplete
        )
    )
}
