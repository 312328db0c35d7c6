/*
 * Packs several unrelated UI callbacks into one no-argument function object: a kind code plus
 * three untyped slots (state, target, extra) that invoke casts back to concrete types. Each
 * constructor fixes which argument lands in which slot; kinds 7 and 4 are set by their
 * constructors, and the others come from the caller. invoke dispatches on kind. It returns Unit
 * for side-effect branches, a Boolean for the camera request check (2), and a message String for
 * the subsampling branches (4, 5). Any kind that no branch names falls to the import-button
 * branch.
 */
package app.ui.transfer

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.lifecycle.lifecycleScope
import app.camera.CameraBrand
import app.camera.CameraInfo
import app.camera.CameraReadSession
import app.camera.CameraUiState
import app.camera.cache.CameraPhotoKey
import app.camera3.CameraEventUseCase
import app.core.CoreActionTask
import app.camera3.UpdateManager
import app.camera3.PendingPermissionAttempt
import app.camera3.PhoneGalleryManager
import app.camera3.UsbConnectionHandler
import com.github.panpf.zoomimage.subsampling.ImageSource
import com.github.panpf.zoomimage.subsampling.TileSpec
import com.github.panpf.zoomimage.subsampling.internal.SubsamplingState
import com.github.panpf.zoomimage.subsampling.internal.TileManager
import app.transfer3.saveCollapsedCaptureHourKeys
import app.transfer3.saveCollapsedTransferHourKeys
import app.transfer3.setFlagState
import com.example.paimalink.GalleryActivity
import com.example.paimalink.MainActivity
import com.example.paimalink.ftp.FtpServerManager
import com.example.paimalink.ui.screen.Destination
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 多个界面回调共用的处理器，按 kind 分派
class UiActionHandler : () -> Any {
    /**
     * Selects the branch in invoke, and the slots mean nothing without it. A kind that does not
     * match the stored objects fails with ClassCastException at the casts.
     */
    val kind: Int
    val state: Any?
    val target: Any?
    val extra: Any?

    constructor(state: MutableState<*>, target: MutableState<*>, extra: MutableState<*>) {
        this.kind = 7
        this.state = state
        this.target = target
        this.extra = extra
    }

    /**
     * Positional order is target, state, extra. Because state is typed MutableState here, a call
     * whose second argument is statically a MutableState binds to this overload rather than the
     * next one, and its slots are filled accordingly.
     */
    constructor(target: Any?, state: MutableState<*>, extra: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.state = state
        this.extra = extra
    }

    /**
     * Same slots but in the order target, extra, state, with every slot untyped. The argument
     * order decides which object each branch later reads as state or extra.
     */
    constructor(target: Any?, extra: Any?, state: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.extra = extra
        this.state = state
    }

    /**
     * owner is not stored; caller, result and imageSource go to target, extra and state for the
     * message built in branch 4.
     */
    constructor(owner: SubsamplingState, caller: String, result: Result<*>, imageSource: ImageSource) {
        this.kind = 4
        this.target = caller
        this.extra = result
        this.state = imageSource
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                val scope = target as CoroutineScope
                val controller = extra as PhoneGalleryManager
                val flag = state as MutableState<String?>
                // The coroutine is launched in the caller's scope and is not awaited, so its
                // lifetime follows that scope.
                scope.launch { ValueWatchCoroutine(1, controller, flag)() }
                Unit
            }
            1 -> {
                val before = target as () -> Unit
                val onResult = extra as (Boolean) -> Unit
                val checked = state as State<Boolean>
                // before runs first, and onResult then gets the state value read after it, so any
                // change made by before is already visible.
                before()
                onResult(checked.value)
                Unit
            }
            2 -> {
                val session = target as CameraReadSession?
                val useCase = extra as CameraEventUseCase
                val uiState = state as CameraUiState
                // A null session skips the session check; otherwise the request counts only when
                // isCurrent accepts the camera's active session. For example, a stale session
                // gives false, and no pending photo gives true.
                if (session == null || session.isCurrent(useCase.camera.activeSession)) {
                    val photo = uiState.pendingPhoto
                    if (photo != null) {
                        // Any exception from validateRequest becomes false instead of propagating.
                        runCatching {
                            useCase.camera.validateRequest(
                                CameraPhotoKey(photo.cameraSessionId, photo.storageId, photo.objectHandle, 0L, photo)
                            )
                        }.isSuccess
                    } else {
                        true
                    }
                } else {
                    false
                }
            }
            3 -> {
                val handler = target as UsbConnectionHandler
                val device = extra as UsbDevice
                val attempt = state as PendingPermissionAttempt
                val context = handler.context
                // Without a context nothing is requested, and the branch still returns Unit.
                if (context != null) {
                    val receiver = handler.usbReceiver
                    val generation = attempt.token.generation
                    val attemptId = attempt.attemptId
                    val attemptNumber = attempt.attemptNumber
                    val manager = context.getSystemService("usb") as UsbManager
                    val owner = attempt.owner
                    // 请求码由归属方、设备、代次和尝试编号共同决定
                    val parts = listOf(
                        owner.hashCode(),
                        device.deviceName.hashCode(),
                        generation.hashCode(),
                        attemptId.hashCode()
                    )
                    // 17/31 hash combination over the four hashes. Int arithmetic wraps on
                    // overflow, so the code may be negative. For parts [1, 2, 3, 4] it goes 17 →
                    // 528 → 16370 → 507473 → 15731667. Distinct codes keep attempts from resolving
                    // to the same PendingIntent, which would otherwise have its extras overwritten
                    // under FLAG_UPDATE_CURRENT.
                    var requestCode = 17
                    for (part in parts) {
                        requestCode = requestCode * 31 + part
                    }
                    val intent = Intent("com.example.paimalink.USB_PERMISSION")
                    // The explicit package limits delivery of the permission broadcast to this
                    // app.
                    intent.setPackage(context.packageName)
                    // These extras carry the device name, owner, generation, attempt id and
                    // attempt number back in the result broadcast.
                    intent.putExtra("extra_request_device_name", device.deviceName)
                    intent.putExtra("extra_request_owner", owner)
                    intent.putExtra("extra_request_generation", generation)
                    intent.putExtra("extra_request_attempt_id", attemptId)
                    intent.putExtra("extra_request_attempt_number", attemptNumber)
                    val broadcast = PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    FileLogger.i(
                        "USBReceiver",
                        "[$owner#${receiver?.receiverId}] 请求 USB 权限: ${device.deviceName}, requestCode=$requestCode, " +
                            "generation=$generation, attemptId=$attemptId, attempt=$attemptNumber"
                    )
                    // The grant or denial arrives later through the broadcast, not as a result of
                    // this call.
                    manager.requestPermission(device, broadcast)
                }
                Unit
            }
            4 -> {
                val caller = target as String?
                val result = extra as Result<*>
                // This branch and branch 5 only build and return a message string; nothing is
                // logged here.
                val imageSource = state as ImageSource
                "SubsamplingState. resetTileDecoder:$caller. failed. $result. '${imageSource.key()}'"
            }
            5 -> {
                val bitmap = target as Bitmap?
                val tile = extra as TileSpec?
                val tileManager = state as TileManager
                "TileManager. loadTile. canceled. bitmap=$bitmap, $tile. '${tileManager.imageKey}'"
            }
            6 -> {
                // The slots are handed over in target, extra, state order to match
                // handleBackPress's parameters.
                GalleryActivity.handleBackPress(target as GalleryActivity, extra as SaveableStateHolder, state as State<*>)
                Unit
            }
            7 -> {
                val dialogVisible = state as MutableState<Boolean>
                val destination = target as MutableState<Destination>
                val flag = extra as MutableState<Boolean>
                // Hides the dialog, switches the destination to PC transfer, and then sets the
                // flag through setFlagState.
                dialogVisible.value = false
                destination.value = Destination.PC_TRANSFER
                setFlagState(flag, true)
                Unit
            }
            8 -> {
                val activity = target as MainActivity
                val flag = state as MutableState<*>
                val manager = extra as UpdateManager
                // CoreActionTask with code 18 is the coroutine body. Because it runs in the
                // activity's lifecycleScope, it is cancelled when the activity is destroyed.
                activity.lifecycleScope.launch(block = CoreActionTask(flag, manager, null, 18))
                Unit
            }
            9 -> {
                val prefs = target as SharedPreferences
                // state feeds the transfer-hour save and extra the capture-hour save, so swapping
                // them at construction would swap which group is reset.
                val primary = state as MutableState<Set<String>>
                val secondary = extra as MutableState<Set<String>>
                // One empty set expands every transfer-hour and capture-hour group.
                val empty = emptySet<String>()
                saveCollapsedTransferHourKeys(prefs, primary, empty)
                saveCollapsedCaptureHourKeys(prefs, secondary, empty)
                Unit
            }
            10 -> {
                val ftpServer = target as FtpServerManager
                val stopDialogVisible = state as MutableState<Boolean>
                val startDialogVisible = extra as MutableState<Boolean>
                FileLogger.i("TransferActivity", "FTP按钮被点击")
                // The choice depends only on isRunning at click time: a running server opens the
                // stop dialog, otherwise the start dialog opens. The other flag is left untouched.
                if (ftpServer.isRunning()) {
                    stopDialogVisible.value = true
                } else {
                    startDialogVisible.value = true
                }
                Unit
            }
            else -> {
                val camera = target as State<CameraInfo?>
                val sonyDialogVisible = state as MutableState<Boolean>
                val importDialogVisible = extra as MutableState<Boolean>
                FileLogger.i("TransferActivity", "导入按钮被点击")
                // A null camera or any non-Sony vendor opens the generic import dialog. Only Sony
                // opens its own dialog.
                if (camera.value?.vendor == CameraBrand.SONY) {
                    sonyDialogVisible.value = true
                } else {
                    importDialogVisible.value = true
                }
                Unit
            }
        }
    }
}
