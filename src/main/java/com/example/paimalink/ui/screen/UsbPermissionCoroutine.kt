/*
 * Wraps several unrelated suspend jobs behind one class: each secondary constructor captures its
 * arguments in a closure, and `invoke` later runs that closure with the caller's scope. The two
 * USB handlers share one pattern. They take the handler's mutex, read and change the connection
 * state under it, and carry a `PendingConnection` out of the lock, so `connect` runs only after
 * the lock is released. The other bodies restore cached photos into grid state, delete a photo on
 * IO and report the result on Main, read a capture time for one image, hold a camera session open
 * until cancellation, and feed batched received photos to a collector.
 */
package com.example.paimalink.ui.screen

import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.paimalink.ftp.FtpServerManager
import com.example.paimalink.util.FileLogger
import connection.CachedPhotoBatchHandler
import connection.CameraConnectionManager
import connection.DisconnectReason
import app.camera3.CameraStatusToast
import app.camera3.ConnectionPhase
import app.camera3.PendingConnection
import app.camera3.StorageLoadingUseCase as PhotoCacheStore
import app.camera3.UploadQueueManager as TransferCoordinator
import app.camera3.UsbConnectionHandler
import app.camera3.UsbEventType
import app.mtp.importer.DeleteResult
import app.mtp.importer.PhotoManagementUseCase as PhotoDeleter
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import app.photo.util.PhotoUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.camera.cache.GridPhotoItem as PhotoItem
import app.nortedor.FtpPhotoHandlerContext as ReceivedPhotoRepository
import usb.PermissionResult
import app.camera.session.LumixCameraSession as LumixSession
import app.transfer3.DisplayMode as GridDisplayMode
import app.transfer3.PhotoCacheManager as PhotoCacheRepository
import app.transfer3.FtpPhotoReceiver as ReceivedPhotosCollector
import transfer.RestoreProgressCallback
import transfer.applyRestoredPhotos
import transfer.TransferViewModel as PhotoGridController

// Each constructor selects one of the coroutine bodies below.
class UsbPermissionCoroutine private constructor(
    private val body: suspend (CoroutineScope) -> Any?
) {
    /**
     * This body suspends inside `collect` until the batched flow completes or the coroutine is
     * cancelled.
     */
    constructor(
        ftpServerManager: FtpServerManager,
        photoRepository: ReceivedPhotoRepository,
        transferCoordinator: TransferCoordinator,
        preferences: SharedPreferences,
        state: MutableState<List<PhotoItem>>,
        connectionManager: CameraConnectionManager,
        state1: MutableState<Boolean>,
        state2: State<Boolean>
    ) : this({ _ ->
        collectReceivedPhotos(
            ftpServerManager, photoRepository, transferCoordinator, preferences,
            state, connectionManager, state1, state2
        )
    })

    /**
     * This body's result type is `Nothing`, so it ends only by throwing. `ready` lets another
     * coroutine wait until the session is open.
     */
    constructor(
        session: LumixSession,
        ready: CompletableDeferred<Unit>,
        onSessionEnd: suspend () -> Unit
    ) : this({ scope -> runLumixSession(scope, session, ready, onSessionEnd) })

    /**
     * The photo list is read through `photosProvider` both before and after the delete, so the
     * body always works on the current list rather than a snapshot taken here.
     */
    constructor(
        deleter: PhotoDeleter,
        photo: PhotoItem,
        photosProvider: () -> List<PhotoItem>,
        onPhotosChanged: (List<PhotoItem>) -> Unit,
        onSelectionChanged: (List<PhotoItem>) -> Unit,
        onDeleted: () -> Unit,
        gridController: PhotoGridController,
        context: Context
    ) : this({ _ ->
        deletePhoto(
            deleter, photo, photosProvider, onPhotosChanged, onSelectionChanged,
            onDeleted, gridController, context
        )
    })

    /**
     * Each `MutableState` passed here is written by the restore body. `restoredState` ends up
     * `true` both on the early return and in the final cleanup.
     */
    constructor(
        photoStore: PhotoCacheStore,
        gridController: PhotoGridController,
        photosState: MutableState<List<PhotoItem>>,
        restoringState: MutableState<Boolean>,
        displayModeState: MutableState<GridDisplayMode>,
        loadingMessage: MutableState<String>,
        connectionManager: CameraConnectionManager,
        restoredState: MutableState<Boolean>
    ) : this({ _ ->
        restoreCachedGrid(
            photoStore, gridController, photosState, restoringState, displayModeState,
            loadingMessage, connectionManager, restoredState
        )
    })

    /**
     * `source` is recorded with the USB event and appears in the replacement log line.
     */
    constructor(
        handler: UsbConnectionHandler,
        device: UsbDevice,
        source: String
    ) : this({ _ -> handleAttached(handler, device, source) })

    /**
     * `result` is checked against the handler's pending permission request before anything
     * changes.
     */
    constructor(
        handler: UsbConnectionHandler,
        result: PermissionResult
    ) : this({ _ -> handlePermissionResult(handler, result) })

    /**
     * `cacheKey` names the cache entry whose shot time is updated once a positive capture time is
     * read.
     */
    constructor(
        cacheRepository: PhotoCacheRepository,
        photo: PhotoItem,
        cacheKey: String,
        shotTimeState: MutableState<Long?>
    ) : this({ _ -> loadShotTime(cacheRepository, photo, cacheKey, shotTimeState) })

    /**
     * Only the session body uses `scope`, reading its `Job`. Every other body ignores it and
     * returns `Unit`.
     */
    suspend fun invoke(scope: CoroutineScope): Any? = body(scope)
}

private suspend fun loadShotTime(
    cacheRepository: PhotoCacheRepository,
    photo: PhotoItem,
    cacheKey: String,
    shotTimeState: MutableState<Long?>
) {
    // The delay is cancellable. If the coroutine is cancelled within these 220 ms, nothing is
    // counted or read.
    delay(220L)
    // Counted before the cache lookup, so an image without a cache file still increments the
    // counter.
    LargeImagePerfStats.exifReadCount.incrementAndGet()
    // With no cache file, the function returns without touching `shotTimeState`.
    val file = cacheRepository.resolveCacheFile(photo) ?: return
    try {
        val shotTime = withContext(Dispatchers.IO) { PhotoUtils.readCaptureTimeFromFile(file.absolutePath) }
        // A result of 0 or below counts as "no time", and the state keeps whatever it held before.
        if (shotTime > 0L) {
            shotTimeState.value = shotTime
            // The UI state is already set before the cache write. A failed write is only logged
            // and is not undone.
            if (!cacheRepository.updateShotTime(cacheKey, shotTime)) {
                FileLogger.w(
                    "LargeImageScreen",
                    "\u66f4\u65b0\u7f13\u5b58\u5143\u6570\u636e\u5931\u8d25: " + photo.filename
                )
            }
        }
    } catch (e: Exception) {
        // Read and update failures are logged with the filename and are not rethrown.
        FileLogger.e(
            "LargeImageScreen",
            "\u8bfb\u53d6EXIF\u62cd\u6444\u65f6\u95f4\u5931\u8d25: " + photo.filename,
            e
        )
    }
}

// Holds the session lock until cancelled, then runs the end callback outside of cancellation.
private suspend fun runLumixSession(
    scope: CoroutineScope,
    session: LumixSession,
    ready: CompletableDeferred<Unit>,
    onSessionEnd: suspend () -> Unit
): Nothing = session.sessionMutex.withLock {
    // Set while `sessionMutex` is held and reset in the outer `finally`, so the field is non-null
    // only while this body owns the lock.
    session.sessionJob = scope.coroutineContext[Job]
    try {
        // A session already closed throws before openPtpSession and before the inner try. In that
        // case onSessionEnd does not run.
        if (session.closed) {
            throw CancellationException("Lumix session closed")
        }
        // If `openPtpSession` throws, the inner `try` is never entered, so `onSessionEnd` does not
        // run for a session that failed to open.
        session.runSerialized { session.openPtpSession() }
        try {
            // Checked again after openPtpSession because the session can be closed while it opens.
            // ready is completed only after this check, so a closed session never signals ready.
            if (session.closed) {
                throw CancellationException("Lumix session closed")
            }
            ready.complete(Unit)
            // Suspends until the `Job` is cancelled. Cancellation is the normal way this session
            // ends.
            awaitCancellation()
        } finally {
            // `NonCancellable` lets `onSessionEnd` suspend while this coroutine is already
            // cancelled. Because `withLock` releases only after its block, the mutex stays held
            // until the callback returns.
            withContext(NonCancellable) { onSessionEnd() }
        }
    } finally {
        session.sessionJob = null
    }
}

/**
 * Decides, under `handler.mutex`, whether an ATTACHED event is ignored, starts a fast connect, or
 * is deferred to reconcile. The connect call itself happens after the lock is released.
 */
private suspend fun handleAttached(handler: UsbConnectionHandler, device: UsbDevice, source: String) {
    // Written only on the fast path inside the lock and read after it, which keeps the connect
    // call outside the critical section.
    var pending: PendingConnection? = null
    handler.mutex.withLock {
        // The physical key comes from the vendor and product ids only. The device name is compared
        // separately to tell a re-enumerated device apart from the same one.
        val key = UsbConnectionHandler.physicalKey(device.vendorId, device.productId)
        val stateName = handler.state.name
        // The same device counts as active only in one of the four busy phases, and only when both
        // the physical key and the device name match.
        val sameDeviceActive = setOf("CONNECTING", "WAITING_PERMISSION", "WAITING_SONY_MODE", "CONNECTED")
            .contains(stateName) &&
            handler.currentPhysicalKey == key &&
            handler.currentDeviceName() == device.deviceName
        val connectedStateName = handler.state.name
        val transportAlive = handler.cameraService.isTransportAlive()
        // Reported as connected while the transport underneath is already gone
        val staleConnected = connectedStateName == "CONNECTED" && !transportAlive
        // Example: state CONNECTED, same key and name, transport alive gives a duplicate that is
        // ignored. The same case with the transport dead is stale and goes on as a fresh attach.
        val duplicateAttach = sameDeviceActive && !staleConnected

        if (sameDeviceActive && staleConnected) {
            FileLogger.w(
                "USBConnectionHandler",
                "USB\u534f\u8c03\u5668: stale \u5df2\u8fde\u63a5(\u5e95\u5c42\u5df2\u6b7b)\uff0c\u653e\u884c\u91cd\u8fde\u800c\u975e\u5ffd\u7565: state=" +
                    handler.state + ", key=" + key + ", deviceName=" + device.deviceName
            )
        }
        if (duplicateAttach) {
            FileLogger.i(
                "USBConnectionHandler",
                "USB\u534f\u8c03\u5668: \u91cd\u590d ATTACHED \u5df2\u5ffd\u7565\uff0c\u4e0d\u9012\u589e generation: state=" +
                    handler.state + ", key=" + key + ", deviceName=" + device.deviceName
            )
            // A duplicate attach reports a zero-duration no-op outcome and leaves the generation
            // and all state untouched.
            handler.reportOutcome(handler.currentAttempt(), "duplicate_attach_noop", 0L)
        } else {
            val currentStateName = handler.state.name
            val currentKey = handler.currentPhysicalKey
            val currentDeviceName = handler.currentDeviceName()
            // Read before `pendingDetachCount` is reset below, so a detach that is still pending
            // keeps `deviceRenamed` false.
            val detachPending = handler.pendingDetachCount > 0
            // Same physical device came back under a new device name
            val deviceRenamed = setOf("CONNECTING", "WAITING_PERMISSION", "WAITING_SONY_MODE", "CONNECTED")
                .contains(currentStateName) &&
                !detachPending &&
                currentKey == key &&
                currentDeviceName != null &&
                currentDeviceName != device.deviceName

            // From here on this event is treated as a real attach: it is recorded, remembered as
            // the last device and event, and pending detaches are cleared.
            handler.recordUsbEvent(device, UsbEventType.ATTACHED, source)
            handler.lastAttachedDevice = device
            handler.lastEvent = UsbEventType.ATTACHED
            handler.pendingDetachCount = 0
            val replacedDeviceName = handler.replacedDeviceName
            if (replacedDeviceName != null) {
                FileLogger.i(
                    "USBConnectionHandler",
                    "replacement_attached: oldDeviceName=" + replacedDeviceName + ", newDeviceName=" +
                        device.deviceName + ", generation=" + handler.generation + ", source=" + source
                )
            }
            if (deviceRenamed) {
                FileLogger.w(
                    "USBConnectionHandler",
                    "USB\u534f\u8c03\u5668: \u540c\u7269\u7406key\u4f46deviceName\u53d8\u5316\uff0c\u7ec8\u6b62\u65e7\u8fde\u63a5\u5c1d\u8bd5: key=" +
                        key + ", newDeviceName=" + device.deviceName
                )
                // The running session, if any, is flagged aborted in every busy phase, not only
                // when connected.
                handler.cameraService.activeSession?.aborted = true
                // Only a CONNECTED handler starts a disconnect. Its `Job` is kept in
                // `disconnectJob`, and the phase moves to DEBOUNCING. Other busy phases keep their
                // phase but lose their target, as the next lines show.
                if (handler.state == ConnectionPhase.CONNECTED) {
                    handler.disconnectJob = handler.cameraService.disconnect(DisconnectReason.USER_REQUEST)
                    handler.state = ConnectionPhase.DEBOUNCING
                    FileLogger.i(
                        "USBConnectionHandler",
                        "USB\u534f\u8c03\u5668: \u5df2\u8fde\u63a5\u8bbe\u5907\u7591\u4f3c\u91cd\u679a\u4e3e\uff0c\u7b49\u5f85\u65e7\u8fde\u63a5\u6e05\u7406\u5b8c\u6210\u540e\u8fde\u63a5\u65b0\u8bbe\u5907"
                    )
                }
                // Clears the connecting generation, target and pending permission, so a result
                // from the old attempt no longer matches.
                handler.connectingGeneration = null
                handler.targetDevice = null
                handler.pendingPermission = null
                handler.cancelPendingWork()
            }
            // The toast is posted at most once while `multiAttachHandled` stays set. Example:
            // `pendingAttachCount` 2 gives a sum above 1, the first time only.
            if (handler.pendingAttachCount + handler.pendingDetachCount > 1 && !handler.multiAttachHandled) {
                handler.multiAttachHandled = true
                handler.post(CameraStatusToast(handler, 5))
            }
            if (handler.cleanupJob != null) {
                FileLogger.i(
                    "USBConnectionHandler",
                    "USB\u534f\u8c03\u5668: ATTACHED \u5230\u8fbe\u65f6\u65ad\u5f00\u6e05\u7406\u4ecd\u5728\u8fdb\u884c\uff0c\u7b49\u5f85 cleanup \u540e\u7acb\u5373\u91cd\u8fde"
                )
                // While a disconnect cleanup is still running, nothing connects now. Reconcile is
                // scheduled to act after it.
                handler.scheduleReconcile()
            } else {
                val idleStateName = handler.state.name
                val detachStillPending = handler.pendingDetachCount > 0
                // The fast path runs only when the phase is IDLE and no detach is pending. Every
                // other case goes to reconcile.
                if (idleStateName == "IDLE" && !detachStillPending) {
                    val attempt = handler.currentAttempt()
                    handler.state = ConnectionPhase.CONNECTING
                    handler.connectingGeneration = attempt.generation
                    System.currentTimeMillis()
                    handler.connectingDeviceName = device.deviceName
                    // Uses the current attempt and the generation stored just above, so the later
                    // `connect` call carries the same generation.
                    pending = PendingConnection(device, attempt)
                    FileLogger.i(
                        "USBConnectionHandler",
                        "USB\u534f\u8c03\u5668: \u5e72\u51c0 ATTACHED \u8d70\u5feb\u901f\u8fde\u63a5\u8def\u5f84\uff0cgeneration=" +
                            attempt.generation
                    )
                } else {
                    // States at ordinal 4 and 6 are kept, every other state starts debouncing
                    val ordinal = handler.state.ordinal
                    // Reconcile is scheduled whether or not the phase changed.
                    handler.state = if (ordinal != 4 && ordinal != 6) ConnectionPhase.DEBOUNCING else handler.state
                    handler.scheduleReconcile()
                }
            }
        }
    }
    val connection = pending
    if (connection != null) {
        // Called without the mutex. The final argument is `true` on this attach path and `false`
        // on the permission path.
        handler.connect(
            connection.device,
            connection.attempt.source,
            connection.attempt,
            connection.attempt.generation,
            true
        )
    }
}

/**
 * Applies a permission broadcast only if it matches the pending request in phase, generation and
 * all five identity fields. It then connects, fails the attempt, or waits for the watchdog.
 */
private suspend fun handlePermissionResult(handler: UsbConnectionHandler, result: PermissionResult) {
    val usbManager = handler.context.getSystemService(Context.USB_SERVICE)
            as UsbManager
    var pending: PendingConnection? = null
    var deniedDeviceName: String? = null

    handler.mutex.withLock {
        val pendingRequest = handler.pendingPermission
        val currentState = handler.state

        // Example: if a detach raised the generation from 7 to 8, a result whose request token
        // still says 7 is dropped here.
        if (currentState != ConnectionPhase.WAITING_PERMISSION || pendingRequest == null ||
            pendingRequest.token.generation != handler.generation
        ) {
            // Ignoring stale permission result
            FileLogger.i(
                "USBConnectionHandler",
                "permission_result stale: state=" + currentState + ", currentGeneration=" + handler.generation +
                    ", requestGeneration=" + result.requestGeneration + ", requestDevice=" + result.requestDeviceName +
                    ", attemptId=" + result.requestAttemptId + ", granted=" + result.granted
            )
            // `withLock` is inline, so this `return` exits the whole function. The lock is still
            // released, and no connect or toast follows.
            return
        }

        val startedAtMs = pendingRequest.requestedAtMs
        val requestId = pendingRequest.owner
        val attemptId = pendingRequest.attemptId
        val attempt = pendingRequest.attemptNumber
        val identity = pendingRequest.token
        val generation = identity.generation
        val deviceName = identity.deviceName

        // Owner, device name, generation, attempt id and attempt number must all match. A late
        // result from an earlier request with the same generation is still rejected.
        val sameRequest = result.requestOwner == requestId &&
            result.requestDeviceName == deviceName &&
            result.requestGeneration == generation &&
            result.requestAttemptId == attemptId &&
            result.requestAttemptNumber == attempt
        if (!sameRequest) {
            FileLogger.i(
                "USBConnectionHandler",
                "permission_result identity_mismatch: expected=" + requestId + "/" + deviceName + "/" + generation +
                    "/" + attemptId + "/" + attempt + ", actual=" + result.requestOwner + "/" + result.requestDeviceName +
                    "/" + result.requestGeneration + "/" + result.requestAttemptId + "/" + result.requestAttemptNumber
            )
            return
        }

        // The device is looked up again by identity instead of using `result.device`, so a device
        // unplugged meanwhile is noticed.
        val device = UsbConnectionHandler.findDevice(usbManager, identity)
        if (device == null) {
            handler.permissionWatchdog?.cancel()
            handler.permissionWatchdog = null
            handler.reportAttempt(
                identity.generation,
                identity.deviceName,
                "recovery_failed",
                "permission_device_absent",
                System.currentTimeMillis() - startedAtMs
            )
            // Raising the generation makes any later result for this attempt fail the stale check
            // above. The phase, target, pending request and connecting generation are cleared
            // together.
            handler.generation += 1L
            handler.state = ConnectionPhase.IDLE
            handler.targetDevice = null
            handler.pendingPermission = null
            handler.connectingGeneration = null
            FileLogger.i(
                "USBConnectionHandler",
                "permission_final device_absent: deviceName=" + deviceName + ", generation=" + generation +
                    ", attempt=" + attempt
            )
        } else {
            // The decision uses the permission `UsbManager` reports now, not the broadcast flag. A
            // grant is honoured even when the broadcast reported a denial.
            val hasPermission = UsbConnectionHandler.hasPermission(usbManager, device)
            val callbackDevice = result.device
            FileLogger.i(
                "USBConnectionHandler",
                "permission_result current: deviceName=" + deviceName + ", generation=" + generation +
                    ", attemptId=" + attemptId + ", attempt=" + attempt + ", callbackDevice=" +
                    callbackDevice?.deviceName + ", broadcastGranted=" + result.granted +
                    ", currentHasPermission=" + hasPermission
            )
            if (hasPermission) {
                handler.permissionWatchdog?.cancel()
                handler.permissionWatchdog = null
                handler.targetDevice = device
                val connectAttempt = handler.currentAttempt()
                    .copy(source = "permission", generation = handler.generation)
                pending = PendingConnection(device, connectAttempt)
            } else {
                val callbackVendorId = callbackDevice?.vendorId
                val callbackProductId = callbackDevice?.productId
                val callbackDeviceName = callbackDevice?.deviceName
                // Only a denial reported for exactly the requested device is final
                if (!result.granted && !hasPermission &&
                    callbackVendorId == identity.vendorId &&
                    callbackProductId == identity.productId &&
                    callbackDeviceName == deviceName
                ) {
                    handler.permissionWatchdog?.cancel()
                    handler.permissionWatchdog = null
                    handler.reportAttempt(
                        identity.generation,
                        device.deviceName,
                        "recovery_failed",
                        "permission_denied",
                        System.currentTimeMillis() - startedAtMs
                    )
                    handler.generation += 1L
                    handler.state = ConnectionPhase.IDLE
                    handler.targetDevice = null
                    handler.pendingPermission = null
                    handler.connectingGeneration = null
                    deniedDeviceName = device.deviceName
                    FileLogger.i(
                        "USBConnectionHandler",
                        "permission_final denied: generation=" + generation + ", deviceName=" +
                            deniedDeviceName + ", attempt=" + attempt
                    )
                } else {
                    // In the ambiguous case nothing changes. The phase stays WAITING_PERMISSION
                    // and the watchdog stays armed to settle it.
                    FileLogger.i(
                        "USBConnectionHandler",
                        "permission_result ambiguous: deviceName=" + deviceName + ", generation=" + generation +
                            ", attempt=" + attempt + "; \u7b49\u5f85watchdog"
                    )
                }
            }
        }
    }

    val connection = pending
    if (connection != null) {
        // The status toast is posted before `connect`, and both run after the mutex is released.
        handler.post(CameraStatusToast(handler, 9))
        handler.connect(
            connection.device,
            "permission",
            connection.attempt,
            connection.attempt.generation,
            false
        )
    }
    // Posted only on the final-denial branch, after the lock is released.
    if (deniedDeviceName != null) {
        handler.post(CameraStatusToast(handler, 10))
    }
}

private suspend fun deletePhoto(
    deleter: PhotoDeleter,
    photo: PhotoItem,
    photosProvider: () -> List<PhotoItem>,
    onPhotosChanged: (List<PhotoItem>) -> Unit,
    onSelectionChanged: (List<PhotoItem>) -> Unit,
    onDeleted: () -> Unit,
    gridController: PhotoGridController,
    context: Context
) {
    // Taken before deleting. An empty list gives -1.
    val lastIndex = photosProvider().size - 1
    // `deleteBlocking` runs on the IO dispatcher, so the caller's thread is never blocked.
    val result = withContext(Dispatchers.IO) { deleter.deleteBlocking(photo, lastIndex) }
    if (result.success) {
        // The list is re-read after the IO call, so changes made meanwhile are kept. Items are
        // matched by filename, so every entry with that name is removed.
        val remaining = photosProvider().filter { it.filename != photo.filename }
        onPhotosChanged(remaining)
        onSelectionChanged(remaining)
        onDeleted()
        // Clearing the selected item and current task happens only on success, and only when the
        // result asks to leave the preview.
        if (result.shouldExitPreview) {
            gridController.clearSelectedItem()
            gridController.setCurrentTask(null)
        }
    }
    // The message is shown on Main for both success and failure.
    withContext(Dispatchers.Main) { showDeleteResult(context, result) }
}

private suspend fun restoreCachedGrid(
    photoStore: PhotoCacheStore,
    gridController: PhotoGridController,
    photosState: MutableState<List<PhotoItem>>,
    restoringState: MutableState<Boolean>,
    displayModeState: MutableState<GridDisplayMode>,
    loadingMessage: MutableState<String>,
    connectionManager: CameraConnectionManager,
    restoredState: MutableState<Boolean>
) {
    val noPhotos = photosState.value.isEmpty()
    val restoring = restoringState.value
    // The restore is skipped when the grid already has photos or a restore is running, yet
    // `restoredState` still becomes `true`.
    if (!noPhotos || restoring) {
        restoredState.value = true
        return
    }
    // Flags are set before the delay, so a second call made meanwhile sees `restoring` and returns
    // early.
    restoringState.value = true
    displayModeState.value = GridDisplayMode.BlockingProgress
    loadingMessage.value = "\u6b63\u5728\u52a0\u8f7d\u7f13\u5b58\u7167\u7247..."
    // This delay comes before the `try`, so a cancellation here skips the reset in the `finally`
    // below.
    delay(100L)
    try {
        // A counter shared with the progress callback across batches.
        val restoredCount = Ref.IntRef()
        val cachedPhotos = photoStore.loadCachedPhotos(
            RestoreProgressCallback(restoredCount, loadingMessage),
            CachedPhotoBatchHandler(photoStore, photosState, connectionManager)
        )
        // Merges with the grid's current value, which batch handling may have changed during
        // loading, rather than with the empty list seen at the start.
        val merged = photoStore.mergePhotoLists(photosState.value, cachedPhotos)
        applyRestoredPhotos(connectionManager, photosState, merged)
        gridController.updatePhotoList(merged)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation propagates instead of being logged as a restore failure.
        throw e
    } catch (e: Exception) {
        // Any other failure leaves the grid as it is. Only the log records it.
        FileLogger.e("TransferActivity", "\u6062\u590d\u4e5d\u5bab\u683c\u7f13\u5b58\u5931\u8d25", e)
    } finally {
        // Runs on success, failure and cancellation inside the `try`, returning the grid to full
        // display with the flags cleared.
        restoringState.value = false
        loadingMessage.value = ""
        displayModeState.value = GridDisplayMode.Full
        restoredState.value = true
    }
}

private suspend fun collectReceivedPhotos(
    ftpServerManager: FtpServerManager,
    photoRepository: ReceivedPhotoRepository,
    transferCoordinator: TransferCoordinator,
    preferences: SharedPreferences,
    state: MutableState<List<PhotoItem>>,
    connectionManager: CameraConnectionManager,
    state1: MutableState<Boolean>,
    state2: State<Boolean>
) {
    // Suspends for the life of the batched flow, handing each emission to the collector built from
    // these arguments.
    ftpServerManager.receivedPhotosBatched().collect(
        ReceivedPhotosCollector(
            photoRepository,
            ftpServerManager,
            transferCoordinator,
            preferences,
            state,
            connectionManager,
            state1,
            state2
        )
    )
}

/**
 * Reads every cached photo ("<key>.jpg" with its metadata) back as grid items, in batches of 50: each
 * batch goes to onBatch, its size to onProgress. Entries whose metadata can't be read are skipped.
 */
private suspend fun PhotoCacheStore.loadCachedPhotos(
    onProgress: (Int) -> Unit,
    onBatch: (List<PhotoItem>) -> Unit
): List<PhotoItem> = withContext(Dispatchers.IO) {
    // A missing or unreadable directory makes `listFiles` return null, which becomes an empty key
    // list. Example: "a.jpg", "b.txt", "c.jpg" give keys "a" and "c".
    val keys = photoCache.directory.listFiles()?.map { it.name }?.filter { it.endsWith(".jpg") }
        ?.map { it.removeSuffix(".jpg") }.orEmpty()
    val restored = ArrayList<PhotoItem>()
    // Example: 120 keys make batches of 50, 50 and 20.
    for (batch in keys.chunked(50)) {
        val items = batch.mapNotNull { key ->
            photoCache.getMetadata(key, create = true)?.let { m ->
                PhotoItem(
                    objectHandle = m.objectHandle, filename = m.filename, rating = m.rating, doNotPrint = m.doNotPrint,
                    captureDate = m.captureDate, downloadTime = m.downloadTime, storageId = m.storageId,
                    cameraSessionId = m.cameraSessionId, sourceGeneration = m.sourceGeneration, sizeBytes = m.size,
                    identity = m.identity, restoredCacheKey = key
                )
            }
        }
        // Collected on IO, so the returned list holds every readable entry in directory order.
        restored += items
        // The batch callback and progress callback run on Main, in that order. Progress gets the
        // batch size after skips, so 50 keys with 3 unreadable report 47.
        withContext(Dispatchers.Main) { onBatch(items); onProgress(items.size) }
    }
    // This full list is what the caller merges with the grid state.
    restored
}

/** Shows the delete outcome's message. */
private fun showDeleteResult(context: Context, result: DeleteResult) {
    // A toast needs a thread with a looper, and `deletePhoto` calls this on Main.
    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
}
