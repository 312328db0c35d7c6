/*
 * Compose UI for picking a print template, either for an upload session or to re-send photos
 * already in the queue. TemplatePickerHost watches the controller's request flow, prepares the
 * template cache, starts refreshes, and shows TemplatePickerSheet only while a request is present.
 * The sheet keeps a local pick and matches it against the latest catalog by template id and
 * revision. It hands the final selection back to the host. The host clears the request, then
 * either applies the selection through the controller or passes a chosen template to
 * retransmitTemplates. The card and header composables draw the Auto option, each template and the
 * title row.
 */
package app.ui.transfer

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.paimalink.util.FileLogger
import app.camera3.TemplateCatalogController
import app.camera3.TemplatePickerRequest
import app.camera3.AutoTemplateSelection
import app.camera3.ChosenOutcome
import app.camera3.UploadQueueManager
import app.camera3.StaleOutcome
import app.camera3.TemplateSelection
import app.camera3.TemplateUiState
import app.transfer2.TemplateChoice
import app.transfer2.TemplateEntry
import image.Thumbnail as FileThumbnail
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Full-width card for the automatic option; being selected only changes the border, which becomes
 * 2.dp in the primary colour instead of 1.dp in the fixed unselected colour.
 */
@Composable
fun AutoCard(
    selected: Boolean,
    onClick: () -> Unit,
) {
    val primary = MaterialTheme.colorScheme.primary
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) primary else Color(0x33000000),
        ),
    ) { AutoCardContent() }
}

/** 顶部标题行：标题 / 取消 / 确定按钮；下方是错误提示。 */
@Composable
fun PickerHeader(
    request: TemplatePickerRequest,
    uiState: TemplateUiState,
    selected: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // A non-empty task id list means the sheet re-selects a template for queued photos; for three
    // ids the title shows a count of 3, and the confirm label switches as well.
    val isRetransmit = request.taskIds.isNotEmpty()
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (isRetransmit) "为 ${request.taskIds.size} 张照片重选模板" else "选择模板",
            modifier = Modifier.weight(1f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        // Cancel is disabled while a catalog refresh is running, and Confirm below accepts a click
        // only when the caller passes selected as true.
        TextButton(onClick = onCancel, enabled = !uiState.refreshing) { PickerCancelButtonContent(uiState) }
        Button(
            onClick = onConfirm,
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = selected,
        ) { with(PickerConfirmButtonContent(isRetransmit)) { Content() } }
    }
    // A refresh error, when present, is shown as a small red line under the header row rather than
    // inside it.
    uiState.refreshError?.let { Text(it, color = Color.Red, fontSize = 12.sp) }
}

/** 单个模板卡片：缩略图 + 名称 + 整套帧数·纸型 + 离线标记。 */
@Composable
fun TemplateCard(
    entry: TemplateEntry,
    selected: Boolean,
    controller: TemplateCatalogController,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // The aspect ratio is clamped so extreme templates still get a usable box: 1200x1800 gives
    // about 0.67 unchanged, while 100x400 gives 0.25, which is raised to 0.4.
    val aspect = (entry.widthPx / entry.heightPx.toFloat()).coerceIn(0.4f, 2.5f)
    // 缩略图按 (templateId, revision) 加载，未就绪前为空。
    val thumbnail = produceState<File?>(null, entry.templateId, entry.revision) {
        value = controller.loadThumbnail(entry)
    }
    val primary = MaterialTheme.colorScheme.primary
    // The card is dimmed to 0.55 alpha only when the template has printers and none of them is
    // online; with zero printers in total it stays fully opaque, and the same test decides the
    // offline label below.
    Column(
        modifier = Modifier
            .border(
                BorderStroke(
                    if (selected) 2.dp else 1.dp,
                    if (selected) primary else Color(0x33000000)
                ),
                shape
            )
            .clickable(onClick = onClick)
            .padding(6.dp)
            .alpha(if (entry.printersTotal > 0 && entry.printersOnline == 0) 0.55f else 1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspect)
                .background(Color(0xFFEEEEEE)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Until loadThumbnail returns, the box stays an empty grey area already sized by the
            // aspect ratio, so the card keeps its size when the image arrives.
            val t = thumbnail.value
            if (t != null) {
                FileThumbnail(t, entry.name, Modifier.fillMaxWidth().aspectRatio(aspect), ContentScale.Fit)
            }
        }
        Text(entry.name, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // 信息行整行按段拼接：纸型为空白时自动丢弃，避免“·  ·”这种残缺的分隔符。
        val info = listOfNotNull(
            "需 ${entry.frameCount} 张",
            entry.paperLabel.takeUnless { it.isBlank() },
        ).joinToString(separator = " · ")
        // For frameCount 4 and paper label A4 this shows 需 4 张 · A4; with a blank label only the
        // frame count remains.
        Text(info, fontSize = 11.sp, color = Color.Gray, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        if (entry.printersTotal > 0 && entry.printersOnline == 0) {
            Text("打印机离线", fontSize = 11.sp, color = Color.Red)
        }
    }
}

/** 入口：启动模板缓存与自动刷新两个副作用，订阅挑选请求，按需展示选择 Sheet。 */
@Composable
fun TemplatePickerHost(
    controller: TemplateCatalogController,
    uploadQueue: UploadQueueManager,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // 宿主存在期内按生命周期准备模板缓存。
    LaunchedEffect(controller, lifecycle) {
        // prepareCache is given the lifecycle and is called again whenever the controller or
        // lifecycle instance changes.
        controller.prepareCache(lifecycle)
    }
    // 队列发出刷新触发时刷新模板目录。
    LaunchedEffect(uploadQueue) {
        // Every trigger from the queue calls ensureRefreshing; collection stops when the host
        // leaves composition or uploadQueue changes.
        uploadQueue.templateRefreshTriggers().collect {
            controller.ensureRefreshing()
        }
    }
    // Retransmits are launched in the host's scope rather than the sheet's, because the sheet
    // leaves composition as soon as the request is cleared.
    val applyScope = rememberCoroutineScope()
    // With no open request nothing below is composed, so the sheet appears only while the catalog
    // state holds a request.
    val request =
        controller.catalogStateFlow.collectAsState().value ?: return
    // Closing the picker clears the open request.
    TemplatePickerSheet(controller, request, { controller.catalogState.value = null }) { selection ->
        controller.catalogState.value = null
        // The request is cleared first so the sheet closes before any work starts; an upload
        // session applies every selection kind, while a re-select acts only on a chosen template
        // and drops auto or stale outcomes.
        if (request.taskIds.isEmpty()) {
            controller.applySelection(selection)
        } else if (selection is ChosenOutcome) {
            applyScope.launch {
                retransmitTemplates(context, uploadQueue, request.taskIds, selection.choice)
            }
        }
    }
}

/**
 * 模板挑选 Sheet：[request] 的 [TemplatePickerRequest.taskIds] 为空是补传会话，非空是重选。
 * 进入时刷新一轮目录。关闭时调 [onDismiss]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemplatePickerSheet(
    controller: TemplateCatalogController,
    request: TemplatePickerRequest,
    onDismiss: () -> Unit,
    onSelect: (TemplateSelection) -> Unit,
) {
    val state = controller.uiState.collectAsState()
    // 补传会话进入时以当前选择为初值（在目录中找回对应模板）；重选初值恒空。
    var selection by remember {
        // The initial pick is computed once from the controller's current state, and later uiState
        // changes do not reset it; an upload session whose chosen template id is missing from the
        // catalog starts with nothing selected.
        val current = controller.uiState.value
        mutableStateOf<PickResult?>(
            if (request.taskIds.isEmpty()) {
                when (val chosen = current.selection) {
                    is AutoTemplateSelection -> GridContentBuilder
                    is StaleOutcome -> null
                    is ChosenOutcome -> current.catalog?.templates
                        ?.firstOrNull { it.templateId == chosen.choice.templateId }
                        ?.let { Template(it) }
                    else -> null
                }
            } else {
                null
            },
        )
    }
    var confirming by remember { mutableStateOf(false) }
    // Confirming only records the pick and arms canConfirm; onSelect is handed to the sheet
    // content rather than called here.
    val onConfirm: (PickResult?) -> Unit = { picked ->
        selection = picked
        confirming = true
    }
    // 进入时先刷新一轮。
    LaunchedEffect(controller) { controller.ensureRefreshing() }
    // A missing catalog counts as an empty list, so a Template pick cannot resolve until the
    // catalog has loaded.
    val templates = state.value.catalog?.templates ?: emptyList()
    // 选中项按 (templateId, revision) 对应到当前列表；对不上则视为未选。
    val resolved = when (val current = selection) {
        is Template -> templates.firstOrNull {
            // Both id and revision must match: if a refresh changes the revision of the picked
            // template, resolved becomes null and confirming is blocked until the template is
            // picked again.
            it.templateId == current.entry.templateId && it.revision == current.entry.revision
        }?.let { Template(it) }
        else -> current
    }
    // Picks that are not templates, including auto and no pick at all, count as one frame.
    val frameCount = (resolved as? Template)?.entry?.frameCount ?: 1
    // Confirming needs both a confirm action and a pick that still resolves; confirming alone does
    // not keep a pick that no longer matches the catalog.
    val canConfirm = confirming && resolved != null
    ModalBottomSheet(onDismissRequest = onDismiss) {
        TemplatePickerSheetContent(request, canConfirm, controller, resolved, onSelect, frameCount, onConfirm, templates, state)(this)
    }
}

/**
 * 重选收尾：在队列的协程作用域内对 [items] 应用选定模板并等待重传数量。
 * 结果以 Toast 告知，失败不抛出（取消除外）。
 */
suspend fun retransmitTemplates(
    context: android.content.Context,
    uploadQueue: UploadQueueManager,
    items: List<*>,
    choice: TemplateChoice,
) {
    val message = try {
        // The async runs in the queue's scope, not in the caller's scope, so if the caller is
        // cancelled only the await stops; applyTemplate keeps running and just the Toast is lost.
        val done = uploadQueue.scope.async {
            // applyTemplate returns how many items were re-sent; for 5 items and a result of 3,
            // the message reports 3 re-sent and 2 left, and points to the queue for the reason.
            uploadQueue.applyTemplate(items, choice)
        }.await()
        if (done == items.size) "已按新模板重新传输 $done 张"
        else "已重传 $done 张，其余 ${items.size - done} 张未能重传，原因见队列"
    } catch (e: CancellationException) {
        // 取消须原样上抛，不吞成 Toast。
        throw e
    } catch (e: Exception) {
        // Any other failure is logged and turned into a generic try-again message, so the
        // exception never reaches the caller.
        FileLogger.e("TemplatePickerSheet", "重选模板失败", e)
        "重选模板失败，请稍后再试"
    }
    // The Toast is shown for success, partial success and failure alike; only cancellation skips
    // it.
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

/** The Auto card's label: the PC applies its own template. */
@Composable
fun AutoCardContent() {
    // The label is fixed text, and its padding provides the card's inner spacing because AutoCard
    // adds none.
    Text("模板·自动", modifier = Modifier.padding(12.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/** The picker's cancel label. */
@Composable
fun PickerCancelButtonContent(uiState: TemplateUiState) {
    Text("取消")
}
