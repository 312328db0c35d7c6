@file:JvmName("KeyboardComponents")

package app.ui.transfer

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera.UsbCameraSession
import app.camera.cache.CurrentPhoto
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import app.camera.cache.PhotoSyncState
import app.camera.cache.identityOf
import app.camera3.UploadQueueManager
import app.transfer.MultiCollector
import app.transfer3.PhotoCacheManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Key height (dp) in the compact panel, where the keys keep a fixed size. */
@JvmField
val buttonSize: Float = 44f

/**
 * Tab 1 of the bottom panel: the number keypad. A number key queues the photo on screen for the
 * PC with that many copies (0 sends it without copies), the zero row marks it "do not print" or
 * saves it to the album. After a send or mark the screen moves to the next photo or back to the
 * grid, as the layout settings say.
 */
@Composable
fun NumberKeyboardPanel(
    currentPhoto: CurrentPhoto?,
    selectedItem: GridPhotoItem?,
    syncState: PhotoSyncState?,
    numberGridLayout: String,
    zeroButtonAtStart: Boolean,
    stayInLargeImageMode: Boolean,
    autoNextPhoto: Boolean,
    compressionLevel: Int,
    photos: List<GridPhotoItem>,
    pagerState: PagerState,
    uploadQueueManager: UploadQueueManager,
    photoCacheManager: PhotoCacheManager,
    cameraSession: UsbCameraSession,
    context: Context,
    scope: CoroutineScope,
    onClose: () -> Unit,
    onMarkSaved: (GridPhotoItem, Boolean) -> Unit,
    onBackToGrid: () -> Any?,
    mode: KeyboardPanelMode,
    originalPathOf: suspend (GridPhotoItem) -> String?,
    onOpenTemplateConfig: () -> Unit,
) {
    // The coroutines started by a key check, when they finish, that the same photo is still on
    // screen; they read these live states in isCurrentPhotoSelected's order.
    val currentState = rememberUpdatedState(currentPhoto)
    val selectedState = rememberUpdatedState(selectedItem)
    val idleState = rememberUpdatedState(!pagerState.isScrollInProgress)
    val photosState = rememberUpdatedState(photos)
    val markSaver = rememberUpdatedState(onMarkSaved)
    val pageToken = remember { LongValueHolder() }
    val pendingKeys = remember { mutableStateListOf<String>() }
    val vibrator = remember(context) { context.getSystemService(Vibrator::class.java)!! }
    // A page change, another photo or a new swipe makes every pending auto-move stale.
    LaunchedEffect(pagerState) {
        snapshotFlow { Triple(pagerState.currentPage, currentState.value?.sourcePhotoKey, pagerState.isScrollInProgress) }
            .collect(MultiCollector(2, Ref.ObjectRef<Triple<*, *, *>?>(), pageToken))
    }

    val photoKey = currentPhoto?.sourcePhotoKey
    val busy = syncState?.isLoading == true
    val sendKey = PhotoTransferAction(
        // Copy counts need the album check to have passed; 0 (send only) always goes.
        { mode != KeyboardPanelMode.COPIES },
        selectedItem, currentPhoto, busy, photoKey, pendingKeys, pageToken, uploadQueueManager, scope,
        currentState, selectedState, pagerState, idleState, photosState, vibrator, stayInLargeImageMode,
        autoNextPhoto, { onBackToGrid() }, cameraSession, context, originalPathOf, photoCacheManager,
        compressionLevel,
    )
    val markAction = AddPageAction(
        selectedItem, currentPhoto, busy, photoKey, pendingKeys, pageToken, scope, currentState, selectedState,
        pagerState, idleState, photosState, markSaver, context, mode, stayInLargeImageMode, autoNextPhoto,
        photoCacheManager,
    )
    val saveAction: () -> Unit = {
        if (currentPhoto != null && isCurrentPhotoSelected(currentState, selectedState, pagerState, idleState, photosState, currentPhoto)) {
            scope.launch { savePhoto(currentPhoto, selectedItem, photos, photoCacheManager, context, {}, onClose) }
        }
    }

    val (rows, columns) = gridSize(numberGridLayout)
    val keysEnabled = currentPhoto != null && selectedItem != null && !busy
    // The 4x4 grid is the compact panel (the tab scrolls it): its last row keeps the key size and
    // has no back key.
    Column(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = panelHint(currentPhoto, syncState, mode),
                fontSize = 12.sp,
                color = Color.Gray,
                modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
            )
            Text(
                text = "模板设置",
                fontSize = 12.sp,
                color = Color(0xFF1E88E5),
                modifier = Modifier.clickable(onClick = onOpenTemplateConfig).padding(horizontal = 4.dp),
            )
        }
        for (row in 0 until rows) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (column in 0 until columns) {
                    val number = row * columns + column + 1
                    KeyboardButton(
                        number.toString(), keysEnabled && mode == KeyboardPanelMode.COPIES, 1f,
                        0xFF42A5F5, 0xFF1E88E5, 0xFFFFFFFF, { sendKey(number) },
                    )
                }
            }
        }
        val rowContent = KeyboardPanelContent(
            photos, currentPhoto, selectedItem, keysEnabled, mode == KeyboardPanelMode.LOADING, selectedItem != null && !busy,
            zeroButtonAtStart, rows * columns > 12, buttonSize + 8f, photoCacheManager, context, scope,
            sendKey, markAction, saveAction, onClose, { onBackToGrid() },
        )
        rowContent(androidx.compose.runtime.currentComposer, 0)
    }
}

/**
 * The keypad's last row: 0 (send without copies), the "do not print" mark and the album save,
 * with 0 at the start or the end as the layout setting says. The compact panel drops the clear key.
 */
@Composable
fun ZeroButtonRow(
    photos: List<GridPhotoItem>,
    currentPhoto: CurrentPhoto?,
    selectedItem: GridPhotoItem?,
    keysEnabled: Boolean,
    markEnabled: Boolean,
    zeroButtonAtStart: Boolean,
    marked: Boolean,
    buttonHeight: Float,
    photoCacheManager: PhotoCacheManager,
    context: Context,
    scope: CoroutineScope,
    onNumber: (Int) -> Unit,
    onMark: () -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    compact: Boolean,
    onClear: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(buttonHeight.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (zeroButtonAtStart) {
            KeyboardButton("0", keysEnabled, 1f, 0xFF66BB6A, 0xFF43A047, 0xFFFFFFFF, { onNumber(0) })
        }
        KeyboardButton(
            if (marked) "取消不打" else "不打", markEnabled, 1f, 0xFFFFA726, 0xFFFB8C00, 0xFFFFFFFF, onMark,
        )
        KeyboardButton("保存", keysEnabled, 1f, 0xFF78909C, 0xFF546E7A, 0xFFFFFFFF, onSave)
        if (!compact && onClear != null) {
            KeyboardButton("返回", true, 1f, 0xFFBDBDBD, 0xFF9E9E9E, 0xFF212121, onClear, onClose)
        }
        if (!zeroButtonAtStart) {
            KeyboardButton("0", keysEnabled, 1f, 0xFF66BB6A, 0xFF43A047, 0xFFFFFFFF, { onNumber(0) })
        }
    }
}

/** One key: a gradient from [startColor] to [endColor] (ARGB), a tap and an optional long press. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RowScope.KeyboardButton(
    label: String,
    enabled: Boolean,
    weight: Float,
    startColor: Long,
    endColor: Long,
    iconColor: Long,
    onLeftClick: () -> Unit,
    onRightClick: () -> Unit = {},
) {
    val alpha = if (enabled) 1f else 0.4f
    Box(
        modifier = Modifier
            .weight(weight)
            .height(buttonSize.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Brush.verticalGradient(listOf(Color(startColor).copy(alpha = alpha), Color(endColor).copy(alpha = alpha))))
            .combinedClickable(enabled = enabled, onClick = onLeftClick, onLongClick = onRightClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = label, color = Color(iconColor), fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Whether [photo] is still the photo on screen: it is the view model's current photo and selected
 * item, the pager is at rest, and the pager's page holds it.
 */
fun isCurrentPhotoSelected(
    currentState: State<*>,
    selectedState: State<*>,
    pagerState: PagerState,
    idleState: State<*>,
    photosState: State<*>,
    photo: CurrentPhoto,
): Boolean {
    val current = currentState.value as? CurrentPhoto ?: return false
    if (current.sourcePhotoKey != photo.sourcePhotoKey || current.filename != photo.filename) return false
    val selected = selectedState.value as? GridPhotoItem ?: return false
    if (identityOf(selected) != photo.sourcePhotoKey) return false
    if (idleState.value != true) return false
    val pageItem = (photosState.value as? List<*>)?.getOrNull(pagerState.settledPage) as? GridPhotoItem ?: return false
    return identityOf(pageItem) == photo.sourcePhotoKey
}

/** [item] with the "do not print" mark set to [marked] when it is the same photo as [photo], else null. */
fun resolvePhoto(item: GridPhotoItem?, photo: GridPhotoItem, marked: Boolean): GridPhotoItem? =
    if (item != null && identityOf(item) == identityOf(photo)) item.copy(doNotPrint = marked) else null

/** The toast after a mark was saved. */
internal fun getMarkLabel(marked: Boolean, transferOnly: Boolean): String = when {
    !marked -> "已取消不打标记"
    transferOnly -> "已标记不打（仅传输）"
    else -> "已标记不打"
}

/** "RxC" from the layout setting as rows and columns ("3x3", "4x3", "4x4"); 3x3 when unreadable. */
private fun gridSize(layout: String): Pair<Int, Int> {
    val parts = layout.split('x').mapNotNull { it.trim().toIntOrNull() }
    return if (parts.size == 2 && parts[0] > 0 && parts[1] > 0) parts[0] to parts[1] else 3 to 3
}

private fun panelHint(photo: CurrentPhoto?, state: PhotoSyncState?, mode: KeyboardPanelMode): String = when {
    photo == null -> "请先选择一张照片"
    mode == KeyboardPanelMode.LOADING -> "正在校验相簿…"
    state?.hasError == true -> "${photo.filename}: ${state.errorReason ?: "加载失败"}"
    state?.isLoading == true -> "${photo.filename}: 加载中…"
    mode == KeyboardPanelMode.TRANSFER_ONLY -> "${photo.filename}: 相簿未校验，仅可传输 (0)"
    else -> photo.filename
}

/** Whether the grid [item] is the same photo as [photo] (the photo on screen). */
internal fun matchesCurrentPhoto(item: GridPhotoItem, photo: CurrentPhoto): Boolean =
    identityOf(item) == photo.sourcePhotoKey || (item.filename == photo.filename && item.captureDate == photo.captureDate)

/** [count] short pulses, one per copy, so the copy count can be felt. */
internal fun vibrateTimes(vibrator: Vibrator, count: Int) {
    if (count <= 0 || !vibrator.hasVibrator()) return
    val pattern = LongArray(count * 2) { if (it % 2 == 0) 120L else 80L }
    vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
}

/** Whether the photo was marked "do not print", on the grid item or in the cache's stored metadata. */
internal fun isMarkedSkipped(photo: GridPhotoItem?, cache: PhotoCacheManager, keys: List<String>): Boolean =
    photo?.doNotPrint == true || keys.any { cache.getMetadata(it)?.doNotPrint == true }

/** The photo's bytes from the first of [keys] the cache holds a file for. */
internal fun loadCachedBytes(cache: PhotoCacheManager, keys: List<String>, photo: GridPhotoItem?): ByteArray? =
    keys.firstNotNullOfOrNull { cache.getCachedFile(it, photo?.sizeBytes?.takeIf { size -> size > 0L }) }?.readBytes()

internal fun showSkippedToast(context: Context) {
    Toast.makeText(context, "照片已标记不打，未加入队列", Toast.LENGTH_SHORT).show()
}

internal fun showUploadQueueError(context: Context, copies: Int) {
    Toast.makeText(context, "加入上传队列失败（${copies}份），请重试", Toast.LENGTH_SHORT).show()
}

/** The cache metadata of a grid photo, as the "do not print" mark is stored with it. */
internal fun GridPhotoItem.toTransferPhoto(): PhotoMetadata = PhotoMetadata(
    filename = filename,
    captureDate = captureDate,
    downloadTime = downloadTime,
    rating = rating,
    doNotPrint = doNotPrint,
    objectHandle = objectHandle,
    size = sizeBytes,
    cameraSessionId = cameraSessionId,
    storageId = storageId,
    sourceGeneration = sourceGeneration,
    identity = identity,
)
