package app.transfer3

import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import app.camera.CameraBrand
import app.camera.UsbCameraSession
import app.camera.session.CameraManager
import app.camera.session.LumixCameraSession
import app.camera.session.SonyCameraManager
import app.camera.cache.GridPhotoItem
import com.example.paimalink.models.identity
import com.example.paimalink.util.FileLogger
import app.camera.sony.ConnectMode
import app.mtp.fallback.FallbackPolicy
import app.mtp.fallback.FallbackReason
import app.mtp.fallback.FallbackRequest
import app.camera3.LoadMode
import app.camera3.StorageLoadingUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import app.model.gallery.DevicePredicate
import app.model.gallery.MtpDeviceManager
import app.model.gallery.ProgressState
import kotlin.coroutines.coroutineContext
import java.util.concurrent.CancellationException

val gridCellSize = 70.dp

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readIntValue(state: MutableIntState): Int = state.intValue

internal fun requestSonyLegacyMtp(
    camera: UsbCameraSession,
    appContext: Context
): Boolean {
    // Only Sony cameras go through the fallback policy; every other brand is allowed at once.
    val isLegacy = camera.cameraModel == CameraBrand.SONY
    if (!isLegacy) return true

    val decision = FallbackPolicy.decide(
        FallbackRequest(
            reason = FallbackReason.LEGACY_UI_REQUEST,
            currentConnectMode = (camera.activeSession as? SonyCameraManager)?.connectMode ?: ConnectMode.PTP,
            0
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

private fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun updateFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun saveCollapsedCaptureHourKeys(
    preferences: SharedPreferences?,
    collapsedKeys: MutableState<Set<String>>,
    keys: Set<String>
) {
    collapsedKeys.value = keys
    val editor = preferences!!.edit()
    editor.putStringSet("collapsed_capture_hour_keys", a.a_2.q(keys))
    editor.apply()
}

private fun saveCollapsedTransferHourKeys(
    preferences: SharedPreferences?,
    collapsedKeys: MutableState<Set<String>>,
    keys: Set<String>
) {
    collapsedKeys.value = keys
    val editor = preferences!!.edit()
    editor.putStringSet("collapsed_transfer_hour_keys", a.a_2.q(keys))
    editor.apply()
}

private fun isLoadingState(state: MutableState<Boolean>): Boolean = state.value

private fun isBusyState(state: MutableState<Boolean>): Boolean = state.value

private fun isActiveConnection(
    connectedState: MutableState<Boolean>,
    phoneStateState: MutableState<ProgressState?>,
    session: MutableState<PhotoSession?>,
    predicate: ProgressState
): Boolean {
    // Uses identity comparisons, so an equal but different ProgressState or scheduler does not
    // count as active.
    val marker = connectedState.value &&
        predicate === phoneStateState.value &&
        predicate.connection === session.value?.scheduler
    return marker && predicate.connection.isReady()
}

private suspend fun openCameraConnection(
    camera: UsbCameraSession,
    scope: CoroutineScope,
    phoneStateState: MtpDeviceManager,
    session: MutableState<PhotoSession?>,
    predicate: CameraManager?,
    camDevice: UsbDevice?
): PhotoSession {
    // The camera may have switched while this coroutine waited, so a stale manager aborts as a
    // cancellation rather than as a failure.
    if (camera.activeSession !== predicate) {
        throw CancellationException("相机已切换")
    }
    val device = camDevice ?: throw IllegalStateException("未检测到目标 MTP 设备")
    val predicateJob = coroutineContext[Job] ?: throw IllegalStateException("Required value was null.")
    val detachPause = { camera.onMtpDetached(predicate) }
    // Lumix ties the device to the job from launchTask, which closes the Lumix connection, not to
    // the caller's job.
    if (predicate is LumixCameraSession) {
        val closeJob = predicate.launchTask(scope, phoneStateState::closeLumixConnection)
        return PhotoSession(predicate, phoneStateState, DevicePredicate(device, closeJob, predicate, detachPause), null).also { session.value = it }
    }

    if (predicate?.brand == CameraBrand.SONY) {
        // The Sony PTP release runs without cancellation so it cannot be cut off halfway, and a
        // null result means no MTP identity could be taken over.
        val identity = withContext(NonCancellable) {
            camera.releaseSonyPtpConnection(predicate)
        } ?: throw IllegalStateException("无法释放 Sony PTP 连接")
        return PhotoSession(predicate, phoneStateState, DevicePredicate(identity.device, predicateJob, null) { camera.onSonyMtpDetached(identity) }, identity).also { session.value = it }
    }

    // If pausing is cancelled, the PTP session is resumed without cancellation before rethrowing,
    // so the camera is not left paused with no MTP session.
    try {
        camera.pausePtpSession(predicate)
    } catch (e: CancellationException) {
        withContext(NonCancellable) { camera.resumePtpSession(predicate) }
        throw e
    }
    return PhotoSession(predicate, phoneStateState, DevicePredicate(device, predicateJob, null, detachPause), null).also { session.value = it }
}

private suspend fun disconnectCamera(
    camera: UsbCameraSession,
    appContext: Context,
    session: MutableState<PhotoSession?>,
    targetSession: PhotoSession?
) {
    // The dirty flag is set before release, so a second call or a release that throws never
    // releases the same session twice.
    if (targetSession == null || targetSession.dirty) return
    targetSession.dirty = true
    try {
        withContext(NonCancellable) {
            targetSession.release(camera, appContext)
        }
    } finally {
        // State is cleared only if it still holds this session, so a newer session stored
        // meanwhile is kept.
        if (session.value === targetSession) {
            session.value = null
        }
    }
}

private suspend fun addGalleryItem(
    storage: StorageLoadingUseCase,
    galleryItems: MutableState<List<GridPhotoItem>>,
    camera: UsbCameraSession,
    item: GridPhotoItem
) {
    val completed = storage.generateThumbnail(item)
    // Items already present by identity are not added again; new items go to the front.
    if (galleryItems.value.none { it.identity() == completed.identity() }) {
        val mergedItems = listOf(completed) + galleryItems.value
        refreshLumixGalleryItems(camera, galleryItems, mergedItems)
    }
}

private fun refreshLumixGalleryItems(
    camera: UsbCameraSession,
    galleryItems: MutableState<List<GridPhotoItem>>,
    items: List<GridPhotoItem>
) {
    // Items that resolveLumixGalleryItem maps to null are dropped from the grid.
    galleryItems.value = items.asSequence()
        .mapNotNull(camera::resolveLumixGalleryItem)
        .toList()
}
