package app.transfer3

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.camera.UsbCameraSession
import app.camera3.AutoTemplateSelection
import app.camera3.PcConnectionMonitor
import app.camera3.TemplateCatalogController
import app.camera3.UploadQueueManager
import app.ui.transfer.KeyboardPanelMode
import app.ui.transfer.NumberKeyboardPanel
import app.ui.transfer.PcOfflineHint
import app.ui.transfer.TemplateBadge
import kotlinx.coroutines.CoroutineScope
import transfer.TransferViewModel

/**
 * Also used as the badge's top inset in grid mode.
 */
private val BUTTON_SIZE = 44.dp

private val GRID_CELL_SIZE = 70.dp
private val BADGE_INSET = 8.dp
private val HINT_TOP_SHORT = 32.dp

/** PC 连接状态提示：仅在确认离线时显示，顶部居中。
 *  普通模式 top=32dp，grid 模式 top=70dp（避开格子）。靠 Alignment + 顶部留白定位。 */
@Composable
private fun BoxScope.PcOfflineHintHost(monitor: PcConnectionMonitor, showGrid: Boolean) {
    val state by monitor.stateFlow.collectAsState()
    // Returns before composing anything, so an unknown or online state draws no hint.
    if (!state.isConfirmedOffline) return
    // In grid mode the top inset equals one grid cell (70dp), keeping the hint below the first
    // row.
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
private fun BoxScope.TemplateBadgeHost(
    controller: TemplateCatalogController,
    showGrid: Boolean,
){
    val state by controller.uiStateFlow.collectAsState()
    val catalog = state.catalog
    // A catalog that is not loaded yet (null) counts the same as an empty one.
    val hasTemplates = catalog?.templates?.isNotEmpty() == true
    // The badge hides only when both hold. A manual selection stays visible even with no
    // templates.
    if (!hasTemplates && state.selection is AutoTemplateSelection) return
    // 默认左 8dp 贴底；grid 模式改到顶部
    val modifier = if (showGrid) Modifier
        .align(Alignment.TopStart)
        .padding(start = BADGE_INSET, top = BUTTON_SIZE)
    else Modifier
        .align(Alignment.BottomStart)
        .padding(start = BADGE_INSET)
    // Keyed on controller so the tap handler keeps the same instance across recompositions. A tap
    // only refreshes the catalog.
    TemplateBadge(
        selection = state.selection,
        onClick = remember(controller) { {
                controller.refresh()
        } },
        modifier = modifier,
    )
}

@Composable
private fun NumberKeyboardPanelHost(
    onNumberInput: (String) -> Unit,
    viewModel: TransferViewModel,

    displayName: String,
    panelExpanded: Boolean,
    panelHasRecords: Boolean,
    showRecordsOverlay: Boolean,
    autoCenterToken: Int,
    records: List<PrintTransactionRecord>,
    autoCenterPagerState: PagerState,
    uploadQueueManager: UploadQueueManager,
    photoCacheManager: PhotoCacheManager,
    usbCameraSession: UsbCameraSession,
    context: Context,
    scope: CoroutineScope,

    onCleared: () -> Unit,
    onCopiesChanged: (Int) -> Unit,
    onToggleExpand: () -> Unit,) {
    val currentTask = viewModel.currentTaskFlow.collectAsState().value
    val selectedItem = viewModel.selectedItemFlow.collectAsState().value
    val transferUiState = viewModel.uiStateFlow.collectAsState().value

    // 没有相簿校验器时按份数模式；校验结果未知且尚未得出结论时显示加载中
    val verifier = viewModel.cloudAlbumVerifier
    val verified = verifier?.verifiedFlow?.collectAsState()?.value
    // Defaults to true when there is no verifier, so a missing flow never counts as still pending.
    val resolved = verifier?.resolvedFlow?.collectAsState()?.value ?: true
    val mode = when {
        verifier == null -> KeyboardPanelMode.COPIES
        // Only an explicit false gives TRANSFER_ONLY. A null result shows LOADING only while
        // unresolved; once resolved, null falls through to COPIES, as does true.
        verified == null && !resolved -> KeyboardPanelMode.LOADING
        verified == false -> KeyboardPanelMode.TRANSFER_ONLY
        else -> KeyboardPanelMode.COPIES
    }

    val templateCatalog = viewModel.templateCatalog
    // Re-created only when the catalog or context instance changes.
    val onOpenTemplateConfig = remember(templateCatalog, context) { { templateCatalog.openConfig(context) } }

    NumberKeyboardPanel(
        currentTask = currentTask,
        selectedItem = selectedItem,

        transferUiState = transferUiState,
        displayName = displayName,

        panelExpanded = panelExpanded,
        panelHasRecords = panelHasRecords,
        showRecordsOverlay = showRecordsOverlay,
        autoCenterToken = autoCenterToken,
        records = records,
        autoCenterPagerState = autoCenterPagerState,
        uploadQueueManager = uploadQueueManager,
        photoCacheManager = photoCacheManager,
        usbCameraSession = usbCameraSession,
        context = context,
        scope = scope,

        onClear = onCleared,
        onAdd = onCopiesChanged,
        onToggleExpand = onToggleExpand,

        mode = mode,
        onNumberInput = onNumberInput,
        onOpenTemplateConfig = onOpenTemplateConfig,
    )
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

/** 与 [readToggle] 对称的写入同伴。 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
