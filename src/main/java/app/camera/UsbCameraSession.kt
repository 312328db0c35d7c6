package app.camera

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import app.camera.cache.GridPhotoItem
import app.camera.cache.CameraPhotoKey
import app.camera.cache.CanonOriginalSource
import app.camera.cache.PhotoMetadata
import app.camera.cache.PhotoIdentity
import app.camera.cache.CacheFileNames
import app.camera.event.CaptureEvent
import app.channel.EventType
import app.camera.session.CameraEventListener
import app.camera.session.CameraManager
import app.camera.session.LumixCameraSession
import app.camera.session.SonyCameraManager
import app.camera.session.CanonCameraManager
import android.graphics.Bitmap
import app.camera3.TransportDeadEvent
import app.transfer3.PhotoCacheManager
import camera.DownloadFailure
import camera.DownloadResult
import camera.DownloadSuccess
import camera.PhotoLoadError
import camera.SessionClosed
import camera.TransferError
import canon.PtpDeviceInfoParser
import com.example.paimalink.util.FileLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * 相机服务（单例，经 core.CoroutineUtils.getCameraService() 取得）：持有当前 USB 连接与品牌相机管理器，
 * 发布连接状态、相机信息与相机事件。连接流程见 ConnectCameraCoroutine.kt。
 */
class UsbCameraSession(context: Context) {

    val context: Context = context.applicationContext ?: context
    val appContext: Context get() = context

    val logTag: String = "CameraService"
    val serviceInstanceId: Int = instanceCounter.incrementAndGet()

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val usbManager: UsbManager? get() = context.getSystemService(Context.USB_SERVICE) as? UsbManager

    /** 连接状态文本："未连接"、"已连接" 或失败原因 */
    val connectStatus = MutableStateFlow("未连接")

    /** 已连接相机的信息，未连接时为 null */
    val photoStore = MutableStateFlow<CameraInfo?>(null)

    /** 相机已连接但不支持照片检测 */
    val unsupportedFlow = MutableStateFlow(false)

    /** 连接或会话操作进行中 */
    val busyFlag = MutableStateFlow(false)

    /** 相机事件流（新对象、存储变化、连接状态） */
    val connectionFlow = MutableSharedFlow<CaptureEvent>(extraBufferCapacity = 64)

    /** The last camera event forwarded (CameraEventCollector), for disconnect diagnostics. */
    @Volatile
    var lastEventDiagnostic: CameraEventDiagnosticSnapshot? = null

    /** Event emits that took 20 ms or more (backpressure), all and ObjectAdded ones. */
    val blockedCount = AtomicInteger(0)
    val addedCount = AtomicInteger(0)

    /** 传输层坏死后的有限重连事件 */
    val transportDeadEvents = MutableSharedFlow<TransportDeadEvent>(extraBufferCapacity = 8)

    /** 已连接且空闲时为 true */
    val readyFlow: StateFlow<Boolean> = combine(connectStatus, busyFlag) { status, busy -> status == "已连接" && !busy }
        .stateIn(scope, SharingStarted.Eagerly, false)

    val cameraState: StateFlow<String> get() = connectStatus
    val cameraStatus: StateFlow<String> get() = connectStatus
    val connectionStatus: StateFlow<String> get() = connectStatus
    val statusTextFlow: StateFlow<String> get() = connectStatus
    val connectionStateFlow: StateFlow<String> get() = connectStatus
    val cameraInfo: StateFlow<CameraInfo?> get() = photoStore
    val cameraFlow: StateFlow<CameraInfo?> get() = photoStore
    val cameraInfoFlow: StateFlow<CameraInfo?> get() = photoStore
    val busyFlow: StateFlow<Boolean> get() = busyFlag
    val eventFlow: SharedFlow<CaptureEvent> get() = connectionFlow
    val commandChannel: SharedFlow<TransportDeadEvent> get() = transportDeadEvents

    /** 当前品牌相机管理器 */
    @Volatile
    var session: CameraManager? = null

    val activeSession: CameraManager? get() = session
    val cameraConnection: CameraManager? get() = session
    val protocol: CameraManager? get() = session

    @Volatile
    var connection: UsbDeviceConnection? = null
        private set

    @Volatile
    var device: UsbDevice? = null
        private set

    var connectMode: String = "PTP"
    var eventListenerJob: Job? = null

    /** 每次建立连接递增 */
    @Volatile
    var connectionGeneration: Long = 0L
        private set

    @Volatile
    var isShuttingDown: Boolean = false

    @Volatile
    var usbDisconnected: Boolean = false

    /** 正在进行的断开（[awaitReady] 等它完成） */
    @Volatile
    private var teardown: Deferred<Unit>? = null

    val isFinishing: Boolean get() = isShuttingDown || usbDisconnected

    /** 服务已在收尾（断开中或 USB 已拔出） */
    val stopped: Boolean get() = isFinishing

    /** Sony PTP 连接让给 MTP 时被释放设备的身份；PTP 恢复或设备拔出后清空。 */
    @Volatile
    internal var sessionState: UsbDeviceIdentity? = null

    /** 相机照片的下载缓存，进程内随服务共用一个 */
    private val photoCache by lazy { PhotoCacheManager(context) }

    fun getDownloadRegistry(): PhotoCacheManager? = photoCache

    /** 当前会话的传输层仍可用 */
    fun isTransportAlive(): Boolean = session?.isTransportDead() == false

    fun setConnection(value: UsbDeviceConnection?) {
        connection = value
        if (value != null) connectionGeneration++
    }

    fun setDevice(value: UsbDevice?) {
        device = value
    }

    /** 等待上一次会话的断开清理完成。 */
    suspend fun awaitReady() {
        teardown?.await()
    }

    /**
     * 断开当前会话：停止事件监听，关闭相机会话并释放 USB 接口与连接。
     * 没有连接时返回 null。
     */
    fun disconnect(reason: DisconnectReason): Deferred<Unit>? {
        teardown?.let { if (it.isActive) return it }
        val cam = session
        val conn = connection
        val dev = device
        if (cam == null && conn == null) return null
        FileLogger.i(logTag, "断开相机会话: reason=$reason, serviceInstanceId=$serviceInstanceId")
        isShuttingDown = true
        val job = scope.async {
            try {
                withContext(NonCancellable) {
                    eventListenerJob?.cancel()
                    eventListenerJob = null
                    closeCameraSession(cam, conn, dev)
                }
            } finally {
                if (session === cam) session = null
                if (connection === conn) setConnection(null)
                if (device === dev) setDevice(null)
                releaseOwner(dev)
                photoStore.value = null
                connectStatus.value = "未连接"
                busyFlag.value = false
                isShuttingDown = false
            }
        }
        teardown = job
        return job
    }

    fun beginDisconnect(reason: DisconnectReason): Deferred<Unit>? = disconnect(reason)

    /**
     * Each step has its own error handling so a failure in one never skips the release steps after
     * it.
     */
    suspend fun closeCameraSession(
        session: CameraManager?,
        connection: UsbDeviceConnection?,
        device: UsbDevice?,
    ) {
        val tag = logTag
        try {
            session?.disconnect()
        } catch (e: Exception) {
            FileLogger.e(tag, "关闭相机会话失败，继续释放USB", e)
        } finally {
            try {
                try {
                    // A session that keeps the USB link open owns the interface and the connection
                    if (session?.supportsMultiPacket() != true && connection != null && device != null &&
                        device.interfaceCount > 0
                    ) {
                        findCameraInterface(device)?.let { connection.releaseInterface(it) }
                    }
                } catch (e: Exception) {
                    FileLogger.w(tag, "释放 USB 接口失败", e)
                }
            } finally {
                try {
                    // A session that keeps USB open also keeps the connection, so it is closed
                    // here only for other sessions.
                    if (session?.supportsMultiPacket() != true) {
                        connection?.close()
                    }
                } catch (e: Exception) {
                    FileLogger.w(tag, "关闭 USB 连接失败", e)
                }
            }
        }
    }

    /** 已连接相机的品牌 */
    val cameraModel: CameraBrand? get() = photoStore.value?.vendor

    /** 按品牌给出初始连接模式；Sony 在传输层初始化时再确定。 */
    fun modeName(brand: CameraBrand): String = if (brand == CameraBrand.SONY) "AUTO" else "PTP"

    /** 新管理器接管本服务：清除上一次连接留下的断开标记。 */
    fun bindCameraManager() {
        usbDisconnected = false
        isShuttingDown = false
    }

    /** (重新)启动事件监听：把当前管理器的事件转发到 [eventFlow]。 */
    fun restartSession() {
        val manager = session ?: return
        val collector = manager.managerListener ?: return
        eventListenerJob?.cancel()
        val listener = CameraEventListener(manager.generation, manager)
        eventListenerJob = scope.launch {
            launch { manager.events().events.collect { (type, value) -> listener(type, value) } }
            // A Lumix session queues its new card objects as captures rather than polled events.
            if (manager is LumixCameraSession) launch { manager.captureSource.captures.collect { listener(EventType.OBJECT_ADDED, it.handle) } }
            manager.eventFlow.collect(collector)
        }
        manager.eventPoller().apply {
            start()
            addListener(listener)
        }
    }

    /** 连接未成功：记下诊断快照，并让出 PTP owner。 */
    fun reportConnectFailure() {
        FileLogger.w(logTag, "连接失败: ${snapshot().describe(System.currentTimeMillis())}")
        releaseOwner(null)
    }

    /**
     * 暂停 PTP 会话，把 USB 设备让给 MTP 导入：停止事件监听，关闭会话，释放接口与连接。
     * 相机信息与连接状态保持不变。
     */
    suspend fun pausePtpSession(manager: CameraManager?) {
        if (manager == null || session !== manager) return
        FileLogger.i(logTag, "暂停PTP会话，交给MTP: serviceInstanceId=$serviceInstanceId")
        eventListenerJob?.cancel()
        eventListenerJob = null
        val conn = connection
        closeCameraSession(manager, conn, device)
        if (connection === conn) setConnection(null)
    }

    /** MTP 结束后在同一管理器上重新打开 PTP 会话。 */
    suspend fun resumePtpSession(manager: CameraManager?): Boolean {
        if (manager == null || session !== manager || connection != null) return false
        val dev = device ?: return false
        val conn = openDevice(dev) ?: return false
        val ep = findEndpoints(dev)
        if (ep == null || !claimInterfaceWithRetry(conn, ep.intf, dev)) {
            conn.close()
            return false
        }
        setConnection(conn)
        val ok = try {
            manager.initializeTransport(conn, ep.endpointIn, ep.endpointOut, ep.endpointInterrupt) && manager.runtimeSubmit()
        } catch (e: Exception) {
            FileLogger.e(logTag, "恢复PTP会话失败", e)
            false
        }
        if (!ok) {
            closeCameraSession(manager, conn, dev)
            setConnection(null)
            return false
        }
        restartSession()
        FileLogger.i(logTag, "PTP会话已恢复: serviceInstanceId=$serviceInstanceId")
        return true
    }

    /** 释放 Sony 的 PTP 连接以便 MTP 接管；返回被释放设备的身份。 */
    internal suspend fun releaseSonyPtpConnection(manager: CameraManager?): UsbDeviceIdentity? {
        val dev = device ?: return null
        if (manager == null || session !== manager) return null
        pausePtpSession(manager)
        return UsbDeviceIdentity(dev, System.currentTimeMillis(), dev.deviceName).also { sessionState = it }
    }

    internal suspend fun beginLegacyHandoff(manager: CameraManager?): UsbDeviceIdentity? = releaseSonyPtpConnection(manager)

    suspend fun restorePtpSession(manager: CameraManager?): Boolean = resumePtpSession(manager)

    /** Closes and reopens the camera-side session of the open manager (of [device], when given). */
    suspend fun forceReconnect(device: UsbDevice?): Boolean {
        val manager = session?.takeIf { device == null || device == this.device } ?: return false
        return CameraManager.restartSession(manager)
    }

    /** Closes [manager] when it is no longer the open session. */
    suspend fun cleanupStaleSession(manager: CameraManager?) {
        if (manager != null && manager !== session) closeCameraSession(manager, null, null)
    }

    fun onMtpDetached(manager: CameraManager?) {
        scope.launch { resumePtpSession(manager) }
    }

    internal fun onSonyMtpDetached(identity: UsbDeviceIdentity) {
        val dev = device ?: return
        if (identity.matches(dev)) {
            if (sessionState === identity) sessionState = null
            onMtpDetached(session)
        }
    }

    /**
     * 在暂停事件轮询的情况下执行 [task]（批量读取时避免事件检查与之争用 USB）。
     * 暂停可嵌套；reopenInParallel 为 true 时执行期间不暂停。
     */
    suspend fun <T> pauseSession(reason: String, reopenInParallel: Boolean, task: suspend () -> T): T {
        val poller = if (reopenInParallel) null else session?.eventChannel
        FileLogger.i(logTag, "执行会话任务: reason=$reason, pausePolling=${poller != null}")
        poller?.pause()
        try {
            return task()
        } finally {
            poller?.resume()
        }
    }

    /**
     * GetStorageIDs (0x1004), then GetStorageInfo (0x1005) for each id. Without a live session the
     * list is empty; a storage whose info can't be read or parsed is left out.
     */
    suspend fun listStorages(): List<StorageInfo> {
        val manager = session?.takeIf { !it.isTransportDead() } ?: return emptyList()
        val ids = manager.transport.transaction(0x1004, expectData = true, timeoutMs = 5000)
        val data = ids.data?.takeIf { ids.isOk } ?: return emptyList()
        return CameraManager.parseUint32Array(data).mapNotNull { storageId ->
            val info = manager.transport.transaction(0x1005, intArrayOf(storageId), expectData = true, timeoutMs = 5000)
            info.data?.takeIf { info.isOk }?.let { PtpDeviceInfoParser.parse(it, storageId) }
        }
    }

    /** Every object handle of the camera's storages (GetObjectHandles 0x1007), oldest first. */
    suspend fun fetchPhotoHandles(): List<Long> {
        val manager = session?.takeIf { !it.isTransportDead() } ?: return emptyList()
        val ids = manager.transport.transaction(0x1004, expectData = true, timeoutMs = 5000)
        val data = ids.data?.takeIf { ids.isOk } ?: return emptyList()
        return CameraManager.parseUint32Array(data).flatMap { storageId ->
            val result = manager.transport.transaction(0x1007, intArrayOf(storageId, 0, 0), expectData = true, timeoutMs = 10000)
            result.data?.takeIf { result.isOk }?.let { manager.parseObjectHandles(it) }.orEmpty()
        }
    }

    /** The object info of [handle] in the open session; null without one or when it can't be read. */
    suspend fun getActiveSessionOrNull(handle: Long): PhotoInfo? {
        val info = session?.fetchObjectInfoAsync(handle) ?: return null
        return PhotoInfo(handle, info.name, info.size, 0L, null, format = info.formatCode, storageId = info.storageId)
    }

    /** The original of [handle] from the open session; null when it can't be downloaded. */
    suspend fun downloadObject(handle: Long): ByteArray? {
        val generation = session?.generation ?: return null
        return (downloadObject(handle, "latest_$handle", null, null, 0L, generation) as? DownloadSuccess)?.bytes
    }

    /** The original of [key]'s camera object from the open session; null when it can't be downloaded. */
    suspend fun downloadPhotoBytes(key: CameraPhotoKey): ByteArray? = downloadObject(key.objectHandle)

    /** GetThumb of [handle] in the open session; null without one. */
    suspend fun loadThumbnail(handle: Long): ByteArray? = session?.fetchThumbnail(handle)

    /** Takes a photo during live view (InitiateCaptureRecInMedia 0x9207, to the card); true when the camera accepted it. */
    suspend fun triggerRemoteCapture(): Boolean {
        val manager = session?.takeIf { !it.isTransportDead() } ?: return false
        return manager.transport.transaction(0x9207, intArrayOf(-1, 0), expectData = false, timeoutMs = 10000).isOk
    }

    suspend fun startLiveView(): Boolean = session?.startLiveView() ?: false

    suspend fun stopLiveView(): Boolean = session?.stopLiveView() ?: true

    /** 断连诊断快照 */
    fun snapshot(): DisconnectDiagnosticSnapshot = DisconnectDiagnosticSnapshot(
        connectionStatus = connectStatus.value,
        cameraModel = photoStore.value?.model,
        connectMode = connectMode,
        connectionGeneration = connectionGeneration,
        activeAction = null,
        operationCode = null,
        eventChannelRunning = eventListenerJob?.isActive == true,
        lastCameraEvent = lastEventDiagnostic,
        transport = null,
    )

    fun getStats(): DisconnectDiagnosticSnapshot = snapshot()

    fun openDevice(usbDevice: UsbDevice): UsbDeviceConnection? {
        val manager = usbManager ?: return null
        if (!manager.hasPermission(usbDevice)) {
            FileLogger.w(logTag, "没有 USB 权限: ${usbDevice.deviceName}")
            return null
        }
        return manager.openDevice(usbDevice)
    }

    /** Serializes the suspending opens. */
    private val openLock = Mutex()

    /** Opens [device] (the service's when null) while no other open runs, and hands the connection to [callback]. */
    suspend fun openDevice(device: UsbDevice?, callback: ((UsbDeviceConnection?) -> Unit)?): UsbDeviceConnection? =
        openLock.withLock {
            val conn = (device ?: this.device)?.let { openDevice(it) }
            callback?.invoke(conn)
            conn
        }

    /** Drops data left on the open session's bulk IN endpoint (an aborted read's); false without a live session. */
    suspend fun refreshUsbBuffer(): Boolean {
        val manager = session?.takeIf { !it.isTransportDead() } ?: return false
        CameraManager.flushUsbBuffers(manager, 3)
        return true
    }

    /** PTP 接口的 bulk IN/OUT 与可选的 interrupt 端点 */
    fun findEndpoints(device: UsbDevice): UsbEndpoints? {
        val intf = findCameraInterface(device) ?: return null
        var endpointIn: android.hardware.usb.UsbEndpoint? = null
        var endpointOut: android.hardware.usb.UsbEndpoint? = null
        var endpointInterrupt: android.hardware.usb.UsbEndpoint? = null
        for (i in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(i)
            when {
                ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_IN -> endpointIn = endpointIn ?: ep
                ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT -> endpointOut = endpointOut ?: ep
                ep.type == UsbConstants.USB_ENDPOINT_XFER_INT && ep.direction == UsbConstants.USB_DIR_IN -> endpointInterrupt = endpointInterrupt ?: ep
            }
        }
        if (endpointIn == null || endpointOut == null) return null
        return UsbEndpoints(intf, endpointIn, endpointOut, endpointInterrupt)
    }

    /** 声明接口，失败时稍候重试（前一个连接可能尚未释放）。 */
    suspend fun claimInterfaceWithRetry(connection: UsbDeviceConnection, usbInterface: UsbInterface, device: UsbDevice): Boolean {
        for (attempt in 0 until CLAIM_ATTEMPTS) {
            if (connection.claimInterface(usbInterface, true)) return true
            FileLogger.w(logTag, "声明接口失败: attempt=${attempt + 1}, deviceName=${device.deviceName}")
            if (attempt < CLAIM_ATTEMPTS - 1) delay(CLAIM_RETRY_DELAY_MS)
        }
        return false
    }

    /**
     * 登记本实例为该设备的 PTP owner；其他实例已持有时返回 false。
     */
    fun setCameraInfo(device: UsbDevice): Boolean {
        val owner = ActiveConnectionOwner(serviceInstanceId, device.deviceName, device.vendorId, device.productId, System.currentTimeMillis())
        while (true) {
            val current = activeOwner.get()
            if (current != null && current.serviceInstanceId != serviceInstanceId) return false
            if (activeOwner.compareAndSet(current, owner)) return true
        }
    }

    private fun releaseOwner(device: UsbDevice?) {
        val current = activeOwner.get() ?: return
        if (current.serviceInstanceId == serviceInstanceId && (device == null || current.deviceName == device.deviceName)) {
            activeOwner.compareAndSet(current, null)
        }
    }

    /** Held by the image loader while it waits for another loader's pending thumbnail. */
    val transferLock = Mutex()

    /** Camera objects the image loader is transferring now (beginTransfer .. endTransfer). */
    val activeTransfers = MutableStateFlow<Set<CameraPhotoKey>>(emptySet())

    /** Downloads running now by their key, so a second request for the same key shares one. */
    private val downloads = ConcurrentHashMap<String, Deferred<DownloadResult>>()

    fun beginTransfer(key: CameraPhotoKey) = activeTransfers.update { it + key }

    fun endTransfer(key: CameraPhotoKey) = activeTransfers.update { it - key }

    /** Reopens the PTP session if MTP had it, then downloads [photo]'s original; null when either fails. */
    suspend fun resumeTransfer(photo: PhotoInfo?): ByteArray? {
        photo ?: return null
        if (connection == null && !resumePtpSession(session)) return null
        return downloadObject(photo.objectHandle)
    }

    /** Downloads [photo]'s original into the photo cache; false when it can't be read or stored. */
    suspend fun importPhoto(photo: PhotoInfo?): Boolean {
        photo ?: return false
        val bytes = downloadObject(photo.objectHandle) ?: return false
        val metadata = PhotoMetadata(photo.filename, photo.captureDate, System.currentTimeMillis(),
            objectHandle = photo.objectHandle, size = photo.size, storageId = photo.storageId)
        return writeToCache(metadata, bytes) {}
    }

    /** Throws unless [key] was read in the camera session that is open now (its generation). */
    fun validateRequest(key: CameraPhotoKey) {
        val manager = session ?: throw IllegalStateException("camera session closed")
        require(key.cameraSessionId == manager.generation) { "stale camera request: session ${key.cameraSessionId}, now ${manager.generation}" }
    }

    fun isClosed(): Boolean = isFinishing || session == null

    /**
     * Forgets the transfer state and remembered thumbnail load of [key] so a retry reads it again. A closed session, or
     * a key from another camera session, needs the connection restored first (DownloadException).
     */
    @Throws(DownloadException::class)
    fun evictCachedHandle(key: CameraPhotoKey) {
        val manager = session ?: throw DownloadException(ReconnectingState)
        if (key.cameraSessionId != 0L && key.cameraSessionId != manager.generation) throw DownloadException(ReconnectingState)
        invalidateKey(key)
        (manager as? SonyCameraManager)?.requestCache
            ?.evict(SonyCameraManager.thumbnailKey(key.cameraSessionId, key.storageId, key.objectHandle))
    }

    /** The grid item if it was read in the open camera session (or no session is open), else null. */
    fun resolveCardItem(item: GridPhotoItem): GridPhotoItem? {
        val manager = session ?: return item
        return item.takeIf { it.matchesSession(manager.generation) }
    }

    /**
     * Sony 拍摄缓冲区（0xFFFFC001）中照片的原图。只在照片读自当前相机会话（[sessionId] 为会话代际、
     * [generation] 为连接代际）时读取，否则为 null。
     */
    suspend fun fetchSonyBuffer(sessionId: Long, generation: Long, size: Long): ByteArray? {
        val manager = session as? SonyCameraManager ?: return null
        if (manager.isTransportDead() || sessionId != manager.generation || generation != connectionGeneration) return null
        return manager.downloadPhotoWithRetry(SonyCameraManager.BUFFER_HANDLE, size)
    }

    suspend fun downloadThumbnail(key: CameraPhotoKey): ByteArray? =
        (session ?: throw IllegalStateException("camera session closed")).fetchThumbnail(key.objectHandle)

    /** GetThumb of [handle] in the session [key] was read in (the open one when null); null without that session. */
    suspend fun readThumbnailBytes(handle: Long, key: CameraPhotoKey?): ByteArray? {
        val manager = session?.takeIf { !it.isTransportDead() } ?: return null
        if (key != null && key.cameraSessionId != manager.generation) return null
        return manager.fetchThumbnail(handle)
    }

    /**
     * [cacheKey]'s cached thumbnail once no other loader is writing it (under [transferLock]); on a miss, GetThumb of
     * [handle] while [sessionId] is the open session, written to the cache first.
     */
    suspend fun loadCachedThumbnail(handle: Long, sessionId: Long, cacheKey: String?): Bitmap? {
        val key = cacheKey ?: return null
        var bitmap: Bitmap? = null
        photoCache.awaitThumbnail(key, transferLock) { bitmap = photoCache.getThumbnail(key) }
        bitmap?.let { return it }
        val manager = session?.takeIf { it.generation == sessionId && !it.isTransportDead() } ?: return null
        val bytes = manager.fetchThumbnail(handle) ?: return null
        return if (photoCache.putThumbnail(key, null, bytes)) photoCache.getThumbnail(key) else null
    }

    /**
     * A thumbnail made from the cached original of [metadata]'s photo ([savedName], else its cache name) in
     * [cacheManager] (this service's cache when null); null when the original isn't cached or [key] is of another session.
     */
    suspend fun tryLoadCachedPreview(
        cacheManager: PhotoCacheManager?,
        metadata: PhotoMetadata?,
        savedName: String?,
        key: CameraPhotoKey?,
        sessionId: Long,
    ): Bitmap? {
        val cache = cacheManager ?: photoCache
        val name = (savedName ?: metadata?.let { describeFile(it) })?.removeSuffix(".jpg") ?: return null
        if (key != null && key.cameraSessionId != sessionId) return null
        val file = cache.getCachedFile(name, metadata?.size) ?: return null
        val bytes = withContext(Dispatchers.IO) { file.readBytes() }
        return if (cache.putThumbnail(name, metadata?.exifOrientation, bytes)) cache.getThumbnail(name) else null
    }

    /**
     * Downloads the original of [handle] through the brand session, expecting the size [entry] or
     * the Canon source records (0 when unknown). Requests with the same [downloadKey] share one
     * transfer.
     */
    suspend fun downloadObject(
        handle: Long,
        downloadKey: String,
        entry: PhotoMetadata?,
        canonSource: CanonOriginalSource?,
        liveCanonSessionId: Long,
        sessionId: Long,
    ): DownloadResult {
        val manager = session ?: return DownloadFailure(SessionClosed)
        val expectedSize = entry?.size ?: canonSource?.cachedOwner?.size ?: 0L
        val download = downloads.computeIfAbsent(downloadKey) {
            scope.async {
                try {
                    FileLogger.d(logTag, "下载原图: key=$downloadKey, session=$sessionId, canonSession=$liveCanonSessionId")
                    val bytes = manager.downloadPhotoWithRetry(handle, expectedSize)
                    if (bytes == null || bytes.isEmpty()) DownloadFailure(PhotoLoadError.UNAVAILABLE) else DownloadSuccess(bytes)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    DownloadFailure(TransferError(e))
                } finally {
                    downloads.remove(downloadKey)
                }
            }
        }
        return download.await()
    }

    /** Set while a large image downloads (PhotoDownloadCoroutine); [loadPhotoWithRetry] clears it. */
    @Volatile
    var bigImageLoading: Boolean = false

    val activeCamera: CameraManager? get() = session
    val isClosing: Boolean get() = isShuttingDown
    val isDisconnected: Boolean get() = usbDisconnected

    /** Before a Canon original is read: [key] must be of the open session, and the camera's pending events are read first. */
    suspend fun prepareCanonDownload(key: CameraPhotoKey) {
        validateRequest(key)
        (session as? CanonCameraManager)?.onEventBatch()
    }

    /**
     * Reads [request]'s original through PhotoDownloadCoroutine, up to its attempt limit (else [maxAttempts]) with
     * [retryDelayMs] between attempts, and completes its response with the outcome. A read dropped because the camera
     * changed is not retried.
     */
    @JvmName("loadPhotoWithRetry")
    internal suspend fun loadPhotoWithRetry(request: PhotoLoadRequest?, maxAttempts: Int, retryDelayMs: Long): LoadOutcome? {
        request ?: return null
        val manager = session
        var outcome: LoadOutcome = FailureResult(ClearCacheWork)
        if (manager != null) {
            val readSession = request.session ?: CameraReadSession(manager.generation, manager)
            val key = request.metadata?.let { CameraPhotoKey(readSession.generation, it.storageId, request.objectHandle, connectionGeneration, it.identity) }
            val attempts = (request.maxAttemptsOverride ?: maxAttempts).coerceAtLeast(1)
            try {
                for (attempt in 1..attempts) {
                    if (!request.isActive) break
                    outcome = try {
                        PhotoDownloadCoroutine(this, request.photoIdentifier, request.objectHandle, request.metadata?.size ?: 0L,
                            readSession, request.sonyReadBudget, manager, key).run()?.let { SuccessResult(it) }
                            ?: FailureResult(UnexpectedException(IllegalStateException("照片数据为空: handle=${request.objectHandle}")))
                    } catch (e: DownloadException) {
                        FailureResult(e.error).also { request.isActive = false }
                    }
                    if (outcome is SuccessResult || attempt == attempts || !request.isActive) break
                    delay(retryDelayMs)
                }
            } finally {
                bigImageLoading = false
            }
        }
        request.response.complete(outcome)
        return outcome
    }


    // Disconnect cleanup, cache writes and event hand-off used by the session's callbacks
    // (CaptureLambda0/1, CacheReadSuspend, CompositeLambda, DispatchLambda, GalleryCacheReference).

    /** Guards the disconnect cleanup: job, camera, connection and device are read and reset together. */
    val stateLock = Any()

    /** The disconnect job running now; only it may clean up. */
    var activeJob: Any? = null

    var disconnecting: Boolean = false

    /** Original downloads waiting by object handle; completed with null or cancelled on disconnect. */
    val activeDownloads = ConcurrentHashMap<Long, Job>()

    /** Loads running by connection token. */
    val handlesByToken = ConcurrentHashMap<String, Job>()

    /** Object handles already announced in this connection. */
    val seenHandles: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    var deviceName: String = "UNKNOWN"

    /** Set while the PTP session is handed over; reads started then are dropped as stale. */
    @Volatile
    var paused: Boolean = false

    /** Image loads running by cache key. */
    val inFlightLoads = ConcurrentHashMap<String, Job>()

    @Volatile
    var hasInFlightLoads: Boolean = false

    /** Disconnect cleanup finished: the service shows no camera any more. */
    fun disconnectComplete(reason: String) {
        FileLogger.i(logTag, "断开完成: $reason")
        photoStore.value = null
        connectStatus.value = "未连接"
        busyFlag.value = false
    }

    /** True while [connection] is the open camera session and still has session id [id]. */
    fun isCurrent(connection: CameraManager, id: Long): Boolean =
        session === connection && connection.generation == id && !connection.isTransportDead()

    val cardManager = CardManager()

    /** Tells whether a photo identity belongs to the card of the open camera session. */
    inner class CardManager {
        fun isMatch(identity: PhotoIdentity?): Boolean =
            identity == null || identity.cameraSessionId == session?.generation
    }

    /** Writes [bytes] of [metadata] into the photo cache; [callback] runs once it is stored. */
    suspend fun writeToCache(metadata: PhotoMetadata, bytes: ByteArray, callback: () -> Unit): Boolean =
        withContext(Dispatchers.IO) { CacheWriteSuspend(this@UsbCameraSession, metadata, photoCache, bytes, callback).invoke(this) }

    /** Forgets the transfer state of [key], so the next request reads it again. */
    fun invalidateKey(key: CameraPhotoKey) {
        endTransfer(key)
        seenHandles.remove(key.objectHandle)
        activeDownloads.remove(key.objectHandle)?.cancel()
    }

    /** The camera removed [handle] in session [generation]; drops what this connection keeps of it. */
    fun markObjectRemoved(handle: Long, generation: Long) {
        if (session?.generation != generation) return
        seenHandles.remove(handle)
        activeDownloads.remove(handle)?.cancel()
    }

    /** Passes [event] of [manager] on to [eventFlow] while that manager and [device] are still the open ones. */
    suspend fun handleCameraEvent(manager: CameraManager, device: UsbDevice, event: CaptureEvent) {
        if (session !== manager || this.device != device) return
        connectionFlow.emit(event)
    }

    companion object {
        private const val CLAIM_ATTEMPTS = 3
        private const val CLAIM_RETRY_DELAY_MS = 300L

        private val instanceCounter = AtomicInteger(0)

        /** The cache file name [metadata]'s photo is stored under. */
        @JvmStatic
        fun describeFile(metadata: PhotoMetadata): String =
            CacheFileNames.cacheFileName(metadata.filename, metadata.captureDate)

        /** True when [photo] is the same camera object as the one [previous] request read (handle, storage, name, size). */
        fun sameRequest(previous: PhotoInfo?, photo: PhotoInfo): Boolean = previous != null &&
            previous.objectHandle == photo.objectHandle && previous.storageId == photo.storageId &&
            previous.filename == photo.filename && previous.size == photo.size

        /** 当前持有相机 PTP 会话的服务实例 */
        val activeOwner = AtomicReference<ActiveConnectionOwner?>(null)

        /** 读取会话仍属于服务当前的品牌会话 */
        @JvmStatic
        fun sameSession(session: CameraReadSession, service: UsbCameraSession): Boolean =
            session.isCurrent(service.activeSession)

        /** 静态图像类（6）接口优先，否则取第一个接口。 */
        @JvmStatic
        fun findCameraInterface(device: UsbDevice): UsbInterface? {
            if (device.interfaceCount == 0) return null
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                if (intf.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE) return intf
            }
            return device.getInterface(0)
        }

        /**
         * True when [device] (the service's when null) has a PTP interface the service can open and claim now (the
         * probe releases it again); the device of the open connection counts as such.
         */
        @JvmStatic
        suspend fun probeDevice(service: UsbCameraSession, device: UsbDevice?): Boolean {
            val dev = device ?: service.device ?: return false
            if (dev == service.device && service.connection != null) return true
            val ep = service.findEndpoints(dev) ?: return false
            val conn = service.openDevice(dev) ?: return false
            return try {
                service.claimInterfaceWithRetry(conn, ep.intf, dev).also { if (it) conn.releaseInterface(ep.intf) }
            } finally {
                conn.close()
            }
        }

        /**
         * Downloads [key]'s original (between beginTransfer and endTransfer) and, with [metadata], writes it to
         * [cacheManager] (the service's cache when null); [onStored] runs once it is stored.
         */
        @JvmStatic
        suspend fun transfer(
            service: UsbCameraSession,
            key: CameraPhotoKey?,
            metadata: PhotoMetadata?,
            liveCanonSessionId: Long,
            canonSource: CanonOriginalSource?,
            cacheManager: PhotoCacheManager?,
            onStored: (() -> Unit)?,
            sessionId: Long,
        ): DownloadResult {
            key ?: return DownloadFailure(SessionClosed)
            service.beginTransfer(key)
            try {
                val result = service.downloadObject(key.objectHandle, "transfer_${key.objectHandle}", metadata, canonSource, liveCanonSessionId, sessionId)
                if (result is DownloadSuccess && metadata != null) {
                    withContext(Dispatchers.IO) {
                        CacheWriteSuspend(service, metadata, cacheManager ?: service.photoCache, result.bytes, onStored ?: {}).invoke(this)
                    }
                }
                return result
            } finally {
                service.endTransfer(key)
            }
        }
    }
}
