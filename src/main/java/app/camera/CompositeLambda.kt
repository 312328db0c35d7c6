/*
 * Packs many unrelated callbacks into one function type: the three constructor values are cast
 * according to kind, and invoke runs the matching branch against its single argument. The branches
 * cover in-flight load bookkeeping, capture event dispatch, grid item emission, camera buffer
 * status handling, template staleness marking, stopping a drag animation, server selection,
 * gallery updates and frame display. Only kind 4 returns something other than Unit. The secondary
 * constructors reorder their arguments, so which of first, second and third holds which value
 * differs per kind.
 */
package app.camera

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.Lifecycle
import app.camera.cache.GridPhotoItem
import app.camera.session.BufferCheckTask
import app.camera.event.CaptureEvent
import app.camera.session.CameraManager
import app.camera.session.LumixCameraSession
import app.camera.session.SonyCameraManager
import app.camera.sony.BufferStatus
import app.camera3.ChosenOutcome
import app.camera3.StorageLoadingUseCase
import app.camera3.StaleOutcome
import app.camera3.TemplateSelection
import app.camera4.Frame
import app.photo.util.DiagnosticUtil
import app.photo.util.PhotoUtils
import app.privario.zoom.DragPredicate
import app.transfer3.refreshLumixGalleryItems
import app.transfer3.saveCollapsedCaptureHourKeys
import app.transfer3.saveCollapsedTransferHourKeys
import com.example.paimalink.MainActivity
import com.example.paimalink.TransferActivity
import com.example.paimalink.util.FileLogger
import connection.ServerAddressChecker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.camera4.DeviceCameraSource
import privario.TemplateGridItem

/**
 * Shared callback implementation; [kind] selects which behaviour runs and how the
 * captured values are interpreted.
 */
class CompositeLambda(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int
) : (Any?) -> Any {

    /**
     * Stores revision as first and templateId as second, the order branch 4 reads them back in,
     * and fixes kind to 4.
     */
    constructor(templateId: String, revision: String, phase: String) :
        this(revision, templateId, phase, 4)

    /**
     * Puts the view model first and the merger second, matching the casts in branch 9, with kind
     * fixed to 9.
     */
    constructor(merger: StorageLoadingUseCase, galleryItems: MutableState<*>, viewModel: UsbCameraSession) :
        this(viewModel, merger, galleryItems, 9)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any {
        // Any kind outside 0 to 9 falls to the final branch, which shows a bitmap frame.
        when (kind) {
            0 -> {
                val viewModel = first as UsbCameraSession
                val key = second as String
                val job = third as Job
                // The two-argument remove drops the key only while it still maps to this exact
                // job, so a newer load registered under the same key stays; the flag is then
                // recomputed from what remains.
                viewModel.inFlightLoads.remove(key, job)
                viewModel.hasInFlightLoads = !viewModel.inFlightLoads.isEmpty()
            }
            1 -> {
                val viewModel = first as UsbCameraSession
                val manager = second as CameraManager
                val device = third as UsbDevice
                val event = p1 as CaptureEvent
                // The event is handled in a coroutine on the view model's scope, so invoke returns
                // before handling finishes.
                viewModel.scope.launch {
                    viewModel.handleCameraEvent(manager, device, event)
                }
            }
            2 -> {
                val items = first as List<Any?>
                val onSelect = second as (Any?) -> Unit
                val onLongPress = third as (Any?) -> Unit
                val scope = p1 as LazyGridScope
                // Each item's hash code serves as its lazy grid key, so a key stays stable only
                // while that item's hashCode does not change.
                scope.items(items, key = { item -> item.hashCode() }) { item ->
                    TemplateGridItem(item, onSelect, onLongPress)
                }
            }
            3 -> {
                val bufferReady = first as Ref.BooleanRef
                val manager = second as SonyCameraManager
                val retryCount = manager.bufferRetryCount
                val failureCount = manager.bufferFailureCount
                val task = third as BufferCheckTask
                val status = p1 as BufferStatus
                // Dispatch is on the enum ordinal, so reordering BufferStatus constants changes
                // which branch runs. Ordinal 0 marks the buffer ready and resets both counters; 1
                // and 2 mark it not ready but still reset them.
                when (status.ordinal) {
                    0 -> {
                        bufferReady.element = true
                        failureCount.set(0)
                        retryCount.set(0)
                    }
                    1, 2 -> {
                        bufferReady.element = false
                        failureCount.set(0)
                        retryCount.set(0)
                    }
                    // Ordinals 3 and 5 log a warning, mark the buffer not ready and escalate
                    // through the manager, leaving both counters as they were.
                    3 -> {
                        FileLogger.w(
                            task.tag,
                            "\u68c0\u67e5\u7f13\u51b2\u533a\u65f6\u51fa\u9519\uff08\u76f8\u673a\u53ef\u80fd\u7e41\u5fd9\uff09"
                        )
                        bufferReady.element = false
                        manager.escalateTransferFailure()
                    }
                    // Ordinal 4 only logs and clears the flag; counters and escalation are
                    // untouched.
                    4 -> {
                        FileLogger.w(task.tag, "\u68c0\u67e5\u7f13\u51b2\u533a\u8d85\u65f6")
                        bufferReady.element = false
                    }
                    5 -> {
                        FileLogger.w(
                            task.tag,
                            "\u68c0\u67e5\u7f13\u51b2\u533a\u4e8b\u52a1\u672a\u5b8c\u6210\uff0c\u4ea4\u7531\u4f20\u8f93\u5931\u8d25\u7b56\u7565\u5206\u7ea7"
                        )
                        bufferReady.element = false
                        manager.escalateTransferFailure()
                    }
                    // Ordinal 6 passes the task's tag to the manager's dead-transport handling
                    // instead of escalating.
                    6 -> {
                        bufferReady.element = false
                        manager.onTransportDead(task.tag)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            4 -> {
                val templateId = second as String
                val revision = first as String
                val phase = third as String
                val template = p1 as TemplateSelection
                // Only a ChosenOutcome can turn stale; any other selection is returned unchanged.
                val chosen = template as? ChosenOutcome

                // Example: a chosen template whose id and revision both equal the captured ones
                // becomes a StaleOutcome with phase as its code; a differing id or revision passes
                // through unchanged.
                return if (chosen !is ChosenOutcome ||
                    chosen.choice.templateId != templateId ||
                    chosen.choice.revision != revision
                ) {
                    template
                } else {
                    StaleOutcome(
                        choice = chosen.choice,
                        code = phase
                    )
                }
            }
            5 -> {
                val predicate = first as DragPredicate
                val scope = second as CoroutineScope
                val animatable = third as Animatable<Offset, *>
                val sample = (p1 as Animatable<Offset, *>).value
                // When the animatable's current offset fails the predicate, the target animatable
                // is stopped; stop suspends, so it is launched on the given scope.
                if (!predicate.invoke(sample)) {
                    scope.launch { animatable.stop() }
                }
            }
            6 -> {
                val activity = first as MainActivity
                val selectedServer = second as MutableState<String>
                val showServerDialog = third as MutableState<Boolean>
                val server = p1 as String
                // The chosen server is recorded and the dialog closed before the cache work, so
                // these state changes happen even if a later step throws.
                selectedServer.value = server
                showServerDialog.value = false
                // The non-null assertion requires the connection cache manager to be set; if it is
                // null this throws after the dialog has already closed.
                val cacheManager = activity.connectionCacheManager!!
                val context = cacheManager.context
                val isHotspot = ServerAddressChecker.isHotspotServer(context, server)
                // The helper reports a placeholder text when no WiFi is connected.
                val wifiName = DiagnosticUtil.getWifiSsid(context)
                    .takeIf { it != "\u672a\u8fde\u63a5WiFi" } ?: ""
                // A hotspot server is saved with type 2 and otherwise a known WiFi name with type
                // 1; with neither, nothing is cached.
                if (isHotspot || wifiName.isNotEmpty()) {
                    cacheManager.saveConnectionCache(if (isHotspot) 2 else 1, wifiName, server)
                }
                // The server address reaches the transfer screen through the SERVER_IP extra.
                val intent = Intent(activity, TransferActivity::class.java)
                intent.putExtra("SERVER_IP", server)
                activity.startActivity(intent)
            }
            7 -> {
                val viewModel = first as UsbCameraSession
                val session = second as LumixCameraSession
                val galleryItems = third as MutableState<List<GridPhotoItem>>
                val item = p1 as GridPhotoItem
                // Items arriving for a session that is no longer the active one are ignored.
                if (viewModel.activeSession === session) {
                    // Matching uses photoId only; an item without identity matches any listed item
                    // without identity, since both sides are null, and is then dropped. New items
                    // are prepended.
                    val alreadyListed = galleryItems.value.any {
                        it.identity?.photoId == item.identity?.photoId
                    }
                    if (!alreadyListed) {
                        refreshLumixGalleryItems(viewModel, galleryItems, listOf(item) + galleryItems.value)
                    }
                }
            }
            8 -> {
                val collapsedCaptureHours = first as MutableState<Set<String>>
                val prefs = second as SharedPreferences
                val collapsedTransferHours = third as MutableState<Set<String>>
                val remainingPhotos = p1 as List<GridPhotoItem>
                // Collapsed hours are pruned to hours that still contain photos, once for
                // capture-time grouping and once for transfer-time grouping (hour keys as text).
                val captureHourKeys = PhotoUtils.groupPhotosByTime(remainingPhotos, true).keys.map { it.toString() }
                saveCollapsedCaptureHourKeys(
                    prefs,
                    collapsedCaptureHours,
                    collapsedCaptureHours.value.intersect(captureHourKeys)
                )
                val transferHourKeys = PhotoUtils.groupPhotosByTime(remainingPhotos, false).keys.map { it.toString() }
                saveCollapsedTransferHourKeys(
                    prefs,
                    collapsedTransferHours,
                    collapsedTransferHours.value.intersect(transferHourKeys)
                )
            }
            9 -> {
                val merger = second as StorageLoadingUseCase
                val galleryItems = third as MutableState<List<GridPhotoItem>>
                val viewModel = first as UsbCameraSession
                val newItems = p1 as List<GridPhotoItem>
                // An empty batch leaves the gallery state untouched; otherwise the merger's
                // combined list replaces it.
                if (newItems.isNotEmpty()) {
                    refreshLumixGalleryItems(viewModel, galleryItems, merger.mergePhotoLists(galleryItems.value, newItems))
                }
            }
            else -> {
                val lifecycle = first as Lifecycle
                val loader = second as DeviceCameraSource
                val shown = third as CompletableDeferred<Boolean>
                val bitmap = p1 as Bitmap
                // Frames arriving while the lifecycle is below RESUMED are dropped and shown stays
                // incomplete; complete has no effect after the first call succeeds.
                if (lifecycle.currentState >= Lifecycle.State.RESUMED) {
                    loader.state.value = Frame(bitmap)
                    shown.complete(true)
                }
            }
        }
        return Unit
    }
}
