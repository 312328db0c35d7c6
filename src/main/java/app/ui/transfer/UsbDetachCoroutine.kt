/*
 * Handles a USB detach for the camera connection and saves the photo being viewed to the phone
 * album. onUsbDetached does all its checks and state changes while holding the coordinator's
 * mutex. Inside the lock it decides whether the detach is for the active device, is a repeat, or
 * needs a new teardown, and it records that decision in a CleanupRequest. It runs that cleanup
 * only after the lock is released. savePhoto looks for the photo bytes in a fixed order of
 * sources, writes them through MediaStore on the IO dispatcher, and shows toasts on the main
 * dispatcher when a save is missed or fails.
 */
package app.ui.transfer

import android.content.ContentValues
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.provider.MediaStore
import android.widget.Toast
import app.transfer3.PhotoCacheManager
import app.camera.cache.CurrentPhoto
import app.camera.cache.GridPhotoItem
import app.camera3.CleanupRequest
import app.camera3.ConnectionPhase
import app.camera3.UsbConnectionHandler
import app.camera3.UsbDisconnectEvidence
import app.camera3.UsbEventType
import app.camera3.UsbTrigger
import app.ptp.SessionEndReason
import com.example.paimalink.util.FileLogger
import photo.getPhotoNames
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun onUsbDetached(coordinator: UsbConnectionHandler, usbManager: UsbManager, device: UsbDevice) {
    // Declared outside the lock so the request built inside can be run after the mutex is
    // released; it stays null on the duplicate, already-disconnected and foreign-device paths.
    var cleanupRequest: CleanupRequest? = null
    val source = "broadcast"

    coordinator.mutex.withLock {
        val detachToken = coordinator.getActiveToken()
        val detachVendorId = device.vendorId
        val detachProductId = device.productId
        val detachDeviceName = device.deviceName
        // The active token must match on all three fields, vendorId, productId and deviceName; a
        // null token or any mismatch sends the event to the ignore branch below.
        if (detachToken != null &&
            detachToken.vendorId == detachVendorId &&
            detachToken.productId == detachProductId &&
            detachToken.deviceName == detachDeviceName
        ) {
            val evidence = UsbDisconnectEvidence.snapshot(usbManager, UsbTrigger.SYSTEM_DETACHED, device)
            val windowStats = coordinator.cameraService.getStats()
            FileLogger.w("USBConnectionHandler",
                "[USB断连证据] ${evidence.describe()}, source=$source, ${windowStats.describe(evidence.observedAtMs)}"
            )
            coordinator.deviceName = device.deviceName
            coordinator.permissionAttempt = 0
            val coordGen = coordinator.generation
            val sessionGen = windowStats.connectionGeneration
            val devName = device.deviceName
            val activeAction = windowStats.activeAction ?: "none"
            val opCode = windowStats.operationCode?.let { "0x%04X".format(it.toInt()) } ?: "none"
            FileLogger.w("USBConnectionHandler", "detach_detected: coordinatorGeneration=$coordGen, sessionGeneration=$sessionGen, deviceName=$devName, source=$source, activeAction=$activeAction, opCode=$opCode, failureClass=${evidence.conclusion}")

            val state = coordinator.cameraService.cameraStatus.value
            val cameraInfo = coordinator.cameraService.cameraInfo.value
            val s = coordinator.cameraService.session
            val eventRunning = s != null && s.eventChannel != null && s.eventPoller().isRunning
            FileLogger.i("USBConnectionHandler", "🔌 [USB断开] 设备断开: ${device.deviceName}")
            FileLogger.i("USBConnectionHandler", "🔌 [USB断开] 当前PTP连接状态: $state, 相机型号: ${cameraInfo?.model ?: "null"}")
            FileLogger.i("USBConnectionHandler", "🔌 [USB断开] EventChannel运行中: $eventRunning, coordinatorState=${coordinator.state}")
            val activeService = coordinator.cameraService
            // These dead markers on the service and session are set before the duplicate check, so
            // they take effect even when the event is later treated as a repeat.
            activeService.usbDisconnected = true
            activeService.session?.invalidate("camera_manager_mark_dead")
            FileLogger.i(activeService.logTag, "标记USB已断开: serviceInstanceId=${activeService.serviceInstanceId}")
            coordinator.cameraService.session?.let { activeSpm -> activeSpm.usbDetached = true }
            // Clears the reconnect tracker so that counting reconnect attempts starts from zero
            // after this detach.
            val tracker = coordinator.reconnectTracker
            tracker.deviceKey = null
            tracker.attempts = 0
            tracker.lastEvent = null
            coordinator.post { coordinator.notifyDisconnected() }
            val physicalKey = UsbConnectionHandler.physicalKey(device.vendorId, device.productId)
            coordinator.onDetachCleanup(device)

            val currentStateName = coordinator.state.name
            val lastKey = coordinator.lastEventPhysicalKey
            val lastDeviceName = coordinator.lastEventDeviceName()
            val currentDeviceName = device.deviceName
            // For example, a second detach 300 ms after the last event gives a duplicate; a
            // negative elapsed time, as after a wall-clock change, is outside the range and is not
            // a duplicate.
            val elapsedMs = System.currentTimeMillis() - coordinator.lastEventTimeMs
            // The same device detaching again within 750 ms while already idle or disconnecting is a duplicate event
            val isDuplicate = setOf("DISCONNECTING", "IDLE").contains(currentStateName) &&
                lastKey == physicalKey &&
                lastDeviceName == currentDeviceName &&
                elapsedMs in 0L until 750L
            if (isDuplicate) {
                FileLogger.i("USBConnectionHandler", "USB协调器: 重复 DETACHED 已忽略，不递增 generation: state=${coordinator.state}, key=$physicalKey, deviceName=${device.deviceName}")
                // A duplicate does not start a new teardown; it closes whatever cleanup request is
                // current, with zero delay.
                coordinator.completeCleanup(coordinator.currentCleanupRequest(), "duplicate_detach_noop", 0L)
            } else {
                // Both flags are read before recordUsbEvent and the state change below, so they
                // describe the state before this detach; cleanupAlreadyRunning is only logged.
                val alreadyDisconnected = coordinator.state == ConnectionPhase.IDLE && state == "未连接"
                val cleanupAlreadyRunning = coordinator.state == ConnectionPhase.DISCONNECTING
                coordinator.recordUsbEvent(device, UsbEventType.DETACHED, source)
                coordinator.pendingEvent = UsbEventType.DETACHED
                coordinator.pendingConnection = null
                coordinator.pendingDevice = null
                coordinator.pendingPermission = null
                coordinator.cancelPendingWork()
                // For example, one attach plus one reattach gives 2 and triggers the notice; the
                // flag limits it to once while it stays set.
                if (coordinator.attachCount + coordinator.reattachCount > 1 && !coordinator.unstableConnectionNotified) {
                    coordinator.unstableConnectionNotified = true
                    coordinator.post { coordinator.notifyUnstableConnection() }
                }
                if (!alreadyDisconnected) {
                    // 1356 (0x054C) is Sony's USB vendor ID
                    if (device.vendorId == 1356) {
                        // This must run before the state becomes DISCONNECTING below: the
                        // timestamp is set to now only when leaving CONNECTED and is reset to 0
                        // otherwise.
                        coordinator.sonyQuickReconnectAt =
                            if (coordinator.state == ConnectionPhase.CONNECTED) System.currentTimeMillis() else 0L
                        FileLogger.i("USBConnectionHandler", "更新 Sony 快速重连时间戳: ${coordinator.sonyQuickReconnectAt} (state=${coordinator.state})")
                    }
                    coordinator.state = ConnectionPhase.DISCONNECTING
                    coordinator.connectedToken = null
                    coordinator.disconnectGeneration = coordinator.generation
                    // The disconnect generation is captured before teardown begins, and the
                    // request built next carries the generation that runCleanup receives.
                    coordinator.sessionTeardown = coordinator.cameraService.beginDisconnect(SessionEndReason.USB_DETACHED)
                    cleanupRequest = coordinator.currentCleanupRequest()
                    coordinator.pendingEvent = null
                    FileLogger.i("USBConnectionHandler", "cleanup_started: trigger=DETACHED, generation=${coordinator.generation}, deviceName=${device.deviceName}, cleanupAlreadyRunning=$cleanupAlreadyRunning")
                } else {
                    coordinator.pendingEvent = null
                    FileLogger.i("USBConnectionHandler", "🔌 [USB断开] 当前已是未连接，仅记录 DETACHED 以使旧任务失效, generation=${coordinator.generation}")
                }
            }
        } else {
            FileLogger.i("USBConnectionHandler", "忽略非当前相机DETACHED: detached=${device.vendorId}:${device.productId}/${device.deviceName}, active=${detachToken?.vendorId}:${detachToken?.productId}/${detachToken?.deviceName}, state=${coordinator.state}")
        }
    }

    // Cleanup runs outside withLock, so the mutex is not held for the length of the teardown.
    cleanupRequest?.let { coordinator.runCleanup(it, it.generation) }
}

internal suspend fun savePhoto(
    currentPhoto: CurrentPhoto,
    clickedGridItem: GridPhotoItem?,
    gridItems: List<GridPhotoItem>,
    photoCacheManager: PhotoCacheManager,
    context: Context,
    onSaved: () -> Unit,
    onDismiss: () -> Unit
) {
    try {
        FileLogger.i("NumberKeyboardPanel", "保存照片到相册: ${currentPhoto.filename}")

        // Data may exist in clicked GridPhotoItem
        val clickedData = clickedGridItem?.takeIf { isSameFile(currentPhoto, it) }?.photoData
        val keys = getPhotoNames(currentPhoto, clickedGridItem, gridItems)

        // Current photo from camera event first, then the clicked item, then the caches
        val data = currentPhoto.photoData ?: clickedData ?: withContext(Dispatchers.IO) {
            loadCachedBytes(photoCacheManager, keys, clickedGridItem)
        }

        // On a miss neither onSaved nor onDismiss runs, so whatever the caller shows stays open.
        if (data == null) {
            FileLogger.w("NumberKeyboardPanel", "保存照片时缓存未命中: ${currentPhoto.filename}, keys=$keys")
            withContext(Dispatchers.Main) { showCacheMissToast(context) }
            return
        }

        withContext(Dispatchers.IO) { writeToAlbum(context, currentPhoto, data) }
        // NonCancellable makes both callbacks run once the album write has finished, even if the
        // calling scope is cancelled at that moment.
        withContext(NonCancellable) {
            onSaved()
            onDismiss()
        }
    } catch (e: CancellationException) {
        FileLogger.d("NumberKeyboardPanel", "保存操作被取消（正常）")
    } catch (e: Exception) {
        FileLogger.e("NumberKeyboardPanel", "保存失败", e)
        // Errors raised by writeToAlbum land here, and their message is shown in the toast.
        withContext(Dispatchers.Main) { showSaveFailedToast(context, e) }
    }
}

/** The clicked grid item holds the same file when name and (where both know it) capture time agree. */
private fun isSameFile(photo: CurrentPhoto, item: GridPhotoItem): Boolean =
    item.filename == photo.filename &&
        (photo.captureDate <= 0L || item.captureDate <= 0L || photo.captureDate == item.captureDate)

/** Writes the JPEG into the phone album (DCIM/PaimaLink) through MediaStore. */
private fun writeToAlbum(context: Context, photo: CurrentPhoto, data: ByteArray) {
    // DISPLAY_NAME takes the camera filename as it is; MediaStore creates the entry with the given
    // relative path under shared storage.
    val values = ContentValues()
    values.put(MediaStore.Images.Media.DISPLAY_NAME, photo.filename)
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/PaimaLink")
    // insert returns null when no entry can be created, and that becomes an exception handled by
    // savePhoto.
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw Exception("无法创建相册文件")
    // use closes the stream after writing; the elvis throws only when openOutputStream returns
    // null.
    context.contentResolver.openOutputStream(uri)?.use { it.write(data) }
        ?: throw Exception("无法写入相册文件")
}

internal fun showCacheMissToast(context: Context) {
    // Called on the main dispatcher from savePhoto, since a Toast must be shown from a thread with
    // a Looper.
    Toast.makeText(context, "照片数据未找到，无法保存", Toast.LENGTH_SHORT).show()
}

private fun showSaveFailedToast(context: Context, e: Exception) {
    // The exception message can be null, in which case the toast text ends with the word null.
    Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
