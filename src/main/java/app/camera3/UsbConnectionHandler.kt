package app.camera3

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import app.camera.CameraBrand
import app.camera.TransferCoroutine
import app.camera.UsbCameraSession
import app.camera.connectCamera
import app.camera.runDisconnectHandler
import app.ui.transfer.UiActionHandler
import app.ui.transfer.onUsbDetached
import com.example.paimalink.TransferActivity
import com.example.paimalink.ui.screen.UsbPermissionCoroutine
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import usb.PermissionResult
import usb.UsbReceiver

/**
 * Coordinates USB attach, permission, connect, detach and reconnect for TransferActivity. Every
 * state change happens under [mutex]; connects and cleanups run after the lock is released.
 */
class UsbConnectionHandler(
    @JvmField var activity: TransferActivity?,
    val cameraService: UsbCameraSession,
    lifecycleOwner: CoroutineScope
) {
    @JvmField val scope: CoroutineScope = lifecycleOwner
    @JvmField val context: Context = activity!!.applicationContext
    val mutex = Mutex()

    var usbReceiver: UsbReceiver? = null
    var state = ConnectionPhase.IDLE
    var generation = 0L

    var reconnectJob: Job? = null
    var watchdogJob: Job? = null
    var permissionWatchdog: Job? = null
    var reconcileJob: Job? = null
    var cleanupJob: Job? = null
    var disconnectJob: Job? = null
    var sessionTeardown: Job? = null

    var targetDevice: UsbDevice? = null
    var pendingDevice: UsbDevice? = null
    var lastAttachedDevice: UsbDevice? = null
    var pendingConnection: PendingConnection? = null
    internal var pendingPermission: PendingPermissionAttempt? = null
    var connectedToken: UsbDeviceInfo? = null
    var deviceName: String? = null
    var replacedDeviceName: String? = null
    var connectingDeviceName: String? = null
    var connectingGeneration: Long? = null
    var disconnectGeneration = 0L
    var permissionAttempt = 0
    private var nextAttemptId = 0L

    var lastEvent: UsbEventType? = null
    var pendingEvent: UsbEventType? = null
    var lastEventPhysicalKey: String? = null
    private var lastEventDevice: String? = null
    private var lastEventSource = "none"
    var lastEventTimeMs = 0L
    var attachCount = 0
    var reattachCount = 0
    var pendingAttachCount = 0
    var pendingDetachCount = 0
    var multiAttachHandled = false
    var unstableConnectionNotified = false
    var sonyQuickReconnectAt = 0L
    val reconnectTracker = ReconnectTracker()

    val currentPhysicalKey: String? get() = targetDevice?.let { physicalKey(it.vendorId, it.productId) }

    fun currentDeviceName(): String? = targetDevice?.deviceName ?: connectingDeviceName

    fun lastEventDeviceName(): String? = lastEventDevice

    fun getActiveToken(): UsbDeviceInfo? = connectedToken ?: targetDevice?.let { UsbDeviceInfo.of(it, generation) }

    fun currentAttempt() = ConnectAttempt(generation, lastEventSource, System.currentTimeMillis())

    fun currentCleanupRequest() = CleanupRequest(generation, deviceName, System.currentTimeMillis())

    fun onDeviceAttached(device: UsbDevice) { UsbEventHandler(this, 0).invoke(device) }

    fun onDeviceDetached(device: UsbDevice) { UsbEventHandler(this, 1).invoke(device) }

    fun onPermissionGranted(result: PermissionResult) { UsbEventHandler(this, 2).invoke(result) }

    fun handleDeviceAttached(device: UsbDevice, source: String) {
        scope.launch(Dispatchers.IO) { UsbPermissionCoroutine(this@UsbConnectionHandler, device, source).invoke(this) }
    }

    fun handleDeviceDetached(device: UsbDevice, usbManager: UsbManager) {
        scope.launch(Dispatchers.IO) { onUsbDetached(this@UsbConnectionHandler, usbManager, device) }
    }

    fun handlePermissionResult(result: PermissionResult) {
        scope.launch(Dispatchers.IO) { UsbPermissionCoroutine(this@UsbConnectionHandler, result).invoke(this) }
    }

    /** An activity started by an attach (or handed a device) connects that device. */
    fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val device = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        }
        if (device != null) {
            FileLogger.i(TAG, "Intent 携带 USB 设备: ${device.deviceName}, action=${intent.action}")
            handleDeviceAttached(device, "intent")
        }
    }

    /** A camera already plugged in when the screen opens is asked for permission and connected. */
    fun requestStartupPermission() {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        usbManager.deviceList.values.filter { isSupportedCamera(it) }.forEach { handleDeviceAttached(it, "startup_scan") }
    }

    /** Suspends while the session's transport-dead events are collected. */
    suspend fun monitorConnection() {
        ConnectionWatcher(this).collectState()
    }

    /** On resume: a camera whose permission was granted meanwhile (outside the dialog) is connected. */
    suspend fun refreshConnectionState() {
        TransferCoroutine(22, null, null, this).invoke(null)
    }

    fun restoreUsbReceiver() {
        val receiver = usbReceiver ?: return
        activity?.let { receiver.register(it) }
    }

    fun post(action: () -> Any?) {
        activity?.runOnUiThread { action() }
    }

    /** Stops keep-alive once no camera with USB permission is left; the "disconnected" toast waits for runDisconnectHandler. */
    fun notifyDisconnected() { CameraStatusToast(this, 6).invoke() }

    fun notifyUnstableConnection() { CameraStatusToast(this, 7).invoke() }

    /** Every attach or detach starts a new generation, so work begun for an older one is dropped. */
    fun recordUsbEvent(device: UsbDevice, type: UsbEventType, source: String) {
        val key = physicalKey(device.vendorId, device.productId)
        if (type == UsbEventType.ATTACHED) {
            if (lastEvent == UsbEventType.DETACHED && lastEventPhysicalKey == key) reattachCount++ else attachCount++
            pendingAttachCount++
        } else {
            pendingDetachCount++
        }
        generation += 1L
        lastEventPhysicalKey = key
        lastEventDevice = device.deviceName
        lastEventSource = source
        lastEventTimeMs = System.currentTimeMillis()
        FileLogger.i(TAG, "usb_event: type=$type, source=$source, key=$key, deviceName=${device.deviceName}, generation=$generation")
    }

    fun reportOutcome(attempt: ConnectAttempt, outcome: String, elapsedMs: Long) {
        reportAttempt(attempt.generation, currentDeviceName(), "attempt_outcome", outcome, elapsedMs)
    }

    fun reportAttempt(generation: Long, deviceName: String?, event: String, outcome: String, elapsedMs: Long) {
        FileLogger.i(TAG, "$event: outcome=$outcome, generation=$generation, deviceName=$deviceName, source=$lastEventSource, elapsedMs=$elapsedMs")
    }

    fun completeCleanup(request: CleanupRequest, outcome: String, elapsedMs: Long) {
        FileLogger.i(TAG, "cleanup_finished: outcome=$outcome, generation=${request.generation}, deviceName=${request.deviceName}, elapsedMs=$elapsedMs")
    }

    fun cancelPendingWork() {
        reconcileJob?.cancel(); reconcileJob = null
        permissionWatchdog?.cancel(); permissionWatchdog = null
        watchdogJob?.cancel(); watchdogJob = null
        reconnectJob?.cancel(); reconnectJob = null
    }

    /** A detached device is no longer a connect target. */
    fun onDetachCleanup(device: UsbDevice) {
        if (lastAttachedDevice?.deviceName == device.deviceName) lastAttachedDevice = null
        if (targetDevice?.deviceName == device.deviceName) targetDevice = null
        replacedDeviceName = device.deviceName
        connectingDeviceName = null
        connectingGeneration = null
        permissionWatchdog?.cancel()
        permissionWatchdog = null
    }

    /** Waits for the session teardown, then goes idle unless a newer event took over. */
    suspend fun runCleanup(request: CleanupRequest, generation: Long) {
        mutex.withLock { cleanupJob = currentCoroutineContext()[Job] }
        try {
            sessionTeardown?.join()
        } finally {
            val reconnect = mutex.withLock {
                sessionTeardown = null
                cleanupJob = null
                if (state == ConnectionPhase.DISCONNECTING) state = ConnectionPhase.IDLE
                multiAttachHandled = false
                // An attach that arrived during cleanup was left for reconcile.
                lastEvent == UsbEventType.ATTACHED && this.generation != generation
            }
            completeCleanup(request, "cleanup_done", System.currentTimeMillis() - request.startedAtMs)
            if (reconnect) scheduleReconcile() else scope.launch { runDisconnectHandler(this@UsbConnectionHandler.generation) }
        }
    }

    /** Waits for the USB bus to settle, then connects the last attached device. */
    fun scheduleReconcile() {
        reconcileJob?.cancel()
        reconcileJob = scope.launch(Dispatchers.IO) { DelayedWorkerTask(SETTLE_WINDOW_MS, this@UsbConnectionHandler, CONNECT_TIMEOUT_MS).run() }
    }

    suspend fun onSettleWindowExpired(timeoutMillis: Long) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val pending = mutex.withLock {
            if (cleanupJob != null || (state != ConnectionPhase.IDLE && state != ConnectionPhase.DEBOUNCING)) return
            val device = (pendingDevice ?: lastAttachedDevice)?.takeIf { d -> usbManager.deviceList.values.any { it.deviceName == d.deviceName } }
            pendingDevice = null
            if (device == null) {
                state = ConnectionPhase.IDLE
                return
            }
            val attempt = currentAttempt()
            state = ConnectionPhase.CONNECTING
            connectingGeneration = attempt.generation
            connectingDeviceName = device.deviceName
            PendingConnection(device, attempt)
        }
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            delay(timeoutMillis)
            if (mutex.withLock { state == ConnectionPhase.CONNECTING && connectingGeneration == pending.attempt.generation }) post(CameraStatusToast(this@UsbConnectionHandler, 1))
        }
        connect(pending.device, "reconcile", pending.attempt, pending.attempt.generation, false)
    }

    /**
     * Connects [device] for [generation]: without permission it asks for it (the broadcast comes
     * back through the receiver), with permission it opens the PTP session.
     */
    suspend fun connect(device: UsbDevice, source: String, attempt: ConnectAttempt, generation: Long, fastPath: Boolean) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val brand = CameraBrand.fromVendorId(device.vendorId)
        // A connect after a dead transport or after a detach of this camera counts as a reconnect.
        val reconnecting = source == "reconnect" || replacedDeviceName != null
        if (!hasPermission(usbManager, device)) {
            val request = mutex.withLock {
                if (this.generation != generation) return
                state = ConnectionPhase.WAITING_PERMISSION
                targetDevice = device
                permissionAttempt += 1
                PendingPermissionAttempt(UsbDeviceInfo.of(device, generation), usbReceiver?.owner ?: OWNER, ++nextAttemptId, permissionAttempt, System.currentTimeMillis())
                    .also { pendingPermission = it }
            }
            FileLogger.i(TAG, "请求 USB 权限: deviceName=${device.deviceName}, source=$source, generation=$generation, fastPath=$fastPath")
            post(ConnectionToastAction(reconnecting, brand, this))
            UiActionHandler(this, device, request, 3).invoke()
            permissionWatchdog?.cancel()
            permissionWatchdog = scope.launch {
                delay(PERMISSION_TIMEOUT_MS)
                val timedOut = mutex.withLock {
                    (state == ConnectionPhase.WAITING_PERMISSION && pendingPermission == request).also {
                        if (it) {
                            this@UsbConnectionHandler.generation += 1L
                            state = ConnectionPhase.IDLE
                            pendingPermission = null
                            targetDevice = null
                            connectingGeneration = null
                        }
                    }
                }
                if (timedOut) {
                    reportAttempt(generation, device.deviceName, "recovery_failed", "permission_timeout", PERMISSION_TIMEOUT_MS)
                    post(CameraStatusToast(this@UsbConnectionHandler, 2))
                }
            }
            return
        }
        mutex.withLock {
            if (this.generation != generation) return
            state = ConnectionPhase.CONNECTING
            targetDevice = device
            deviceName = device.deviceName
            pendingPermission = null
        }
        post(ConnectionToastAction(this, reconnecting, brand))
        val connected = try {
            cameraService.connectCamera(device, true)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            FileLogger.e(TAG, "连接相机失败: ${device.deviceName}", e)
            false
        }
        val current = mutex.withLock {
            (this.generation == generation).also {
                if (it) {
                    state = if (connected) ConnectionPhase.CONNECTED else ConnectionPhase.IDLE
                    connectedToken = if (connected) UsbDeviceInfo.of(device, generation) else null
                    connectingGeneration = null
                    permissionAttempt = 0
                    if (connected) { pendingAttachCount = 0; pendingDetachCount = 0; replacedDeviceName = null }
                }
            }
        }
        watchdogJob?.cancel()
        reportOutcome(attempt, if (!current) "superseded" else if (connected) "connected" else "connect_failed", System.currentTimeMillis() - attempt.startedAtMs)
        if (current && connected && reconnecting && source != "reconnect") post(CameraStatusToast(this, 0))
        if (current && !connected) post(CameraStatusToast(this, 1))
    }

    /** A dead transport on the connected camera starts a limited reconnect. */
    suspend fun handleTransportDead(event: TransportDeadEvent) {
        val start = mutex.withLock {
            if (reconnectJob?.isActive == true) return
            val tracker = reconnectTracker
            if (tracker.deviceKey != event.deviceKey) { tracker.deviceKey = event.deviceKey; tracker.attempts = 0 }
            tracker.lastEvent = event
            if (state == ConnectionPhase.CONNECTED) { state = ConnectionPhase.IDLE; connectedToken = null }
            tracker.attempts < MAX_RECONNECT_ATTEMPTS
        }
        if (!start) {
            post(CameraStatusToast(this, 4))
            return
        }
        reconnectJob = scope.launch(Dispatchers.IO) { reconnectWithRetries(event) }
    }

    suspend fun reconnectWithRetries(event: TransportDeadEvent) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        while (true) {
            val attempt = mutex.withLock {
                if (reconnectTracker.attempts >= MAX_RECONNECT_ATTEMPTS || state != ConnectionPhase.IDLE) null
                else { reconnectTracker.attempts += 1; generation += 1L; currentAttempt().copy(source = "reconnect") }
            } ?: break
            delay(RECONNECT_DELAY_MS * reconnectTracker.attempts)
            val device = usbManager.deviceList.values.firstOrNull { it.vendorId == event.vendorId && it.productId == event.productId }
            if (device != null) {
                FileLogger.i(TAG, "有限重连: attempt=${reconnectTracker.attempts}, deviceName=${device.deviceName}")
                connect(device, "reconnect", attempt, attempt.generation, false)
                if (mutex.withLock { state == ConnectionPhase.CONNECTED }) {
                    reconnectTracker.attempts = 0
                    post(CameraStatusToast(this, 3))
                    return
                }
                if (mutex.withLock { state == ConnectionPhase.WAITING_PERMISSION }) return
            }
            if (reconnectTracker.attempts < MAX_RECONNECT_ATTEMPTS) post(CameraStatusToast(this, 5))
        }
        if (mutex.withLock { state == ConnectionPhase.IDLE }) post(CameraStatusToast(this, 4))
    }

    private fun isSupportedCamera(device: UsbDevice): Boolean {
        val brand = CameraBrand.fromVendorId(device.vendorId)
        return brand != CameraBrand.UNKNOWN && brand != CameraBrand.PENTAX &&
            (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == 6 }
    }

    companion object {
        private const val TAG = "USBConnectionHandler"
        private const val OWNER = "USBConnectionHandler"
        private const val SETTLE_WINDOW_MS = 800L
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val PERMISSION_TIMEOUT_MS = 30_000L
        private const val RECONNECT_DELAY_MS = 1_000L
        private const val MAX_RECONNECT_ATTEMPTS = 3

        @JvmStatic
        fun physicalKey(vendorId: Int, productId: Int): String = "$vendorId:$productId"

        @JvmStatic
        fun hasPermission(usbManager: UsbManager, device: UsbDevice): Boolean = usbManager.hasPermission(device)

        /** The same device (vendor, product and bus name) if it is still attached. */
        @JvmStatic
        fun findDevice(usbManager: UsbManager, token: UsbDeviceInfo): UsbDevice? =
            usbManager.deviceList.values.firstOrNull {
                it.deviceName == token.deviceName && it.vendorId == token.vendorId && it.productId == token.productId
            }
    }
}
