package app.camera.session

import app.camera.cache.CameraPhotoKey
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import android.hardware.usb.UsbDevice
import app.camera.CameraBrand
import app.camera.PhotoInfo
import app.camera.sony.BufferStatus
import app.camera.sony.ConfirmedEvent
import app.camera.sony.UsbMode
import app.camera.sony.ConnectMode
import app.camera.sony.GetBufferInfoCommand
import app.camera.sony.LibraryObject
import app.camera.sony.PtpException
import app.camera.sony.ReadMode
import app.camera.sony.SonyCaptureCommand
import app.camera.sony.SonyInterruptEventContainer
import app.channel.EventType
import android.os.SystemClock
import kotlinx.coroutines.Job
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.camera.sony.SonyModeController
import app.camera.sony.ThumbnailCache
import camera.ptp.Action
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

/**
 * Sony 会话：SDIO 握手（0x9201/0x9202），0x9209 缓冲轮询检测新照片，
 * 缓冲对象（0xFFFFC001）与存储卡对象的读取。
 */
class SonyCameraManager(device: UsbDevice) : CameraManager(CameraBrand.SONY, device) {

    /** 传输初始化时识别出的连接模式 */
    var resolvedConnectMode: ConnectMode = ConnectMode.UNKNOWN
        private set

    val connectMode: ConnectMode get() = resolvedConnectMode

    /** >0 时 RAW+JPEG 成对显示 */
    var rawPairingMode: Int = 0

    /** 等待中的传输请求；有请求时缩略图读取让路 */
    val transferQueue = TransferQueue()

    /** 最近一次 0x9209 轮询结果 */
    @Volatile
    var lastBufferStatus: BufferStatus? = null
        private set

    /** PTP/MTP 子模式状态 */
    val subModeController = SonyModeController()

    /** 0x9209 轮询的连续重试与失败次数（就绪/未就绪时清零） */
    val bufferRetryCount = AtomicInteger(0)
    val bufferFailureCount = AtomicInteger(0)

    private var unsupportedCallback: (() -> Unit)? = null
    private val thumbnailFailures = AtomicInteger(0)

    class TransferQueue {
        val pendingRequests = AtomicInteger(0)
    }

    /** 已加载的照片库条目与计数（刷新时清空） */
    val loadedItems: MutableList<LibraryObject> = ArrayList()
    var loadedCount = 0

    /** 照片库缩略图读取：同一键的并发请求共用一次读取，失败按键记住（[buildThumbnailKey]） */
    internal val requestCache = ThumbnailCache()

    /** 缩略图请求键：连接代次 + 存储 + 句柄 */
    fun buildThumbnailKey(item: LibraryObject): String = thumbnailKey(generation, item.storageId, item.objectHandle)

    data class TransportStats(val ready: Boolean, val generation: Long, val thumbnailFailures: Int)

    /** 相机不支持 0x9209（照片检测不可用）时调用 */
    fun setUnsupportedCallback(callback: () -> Unit) {
        unsupportedCallback = callback
    }

    fun getTransportStats(): TransportStats =
        TransportStats(isReady && !isTransportDead(), generation, thumbnailFailures.get())

    override fun createCommandSender(): PtpCommand = GetBufferInfoCommand({ onBufferStatus(it) }, {})

    override fun getTransferTimeout(): Long = 500L

    /** SDIO 连接阶段 1、2，读取扩展设备信息（0x9202），阶段 3。 */
    override suspend fun bootstrapSession(): Boolean {
        isReady = false
        for (stage in 1..2) {
            if (!sdioConnect(stage)) {
                resolvedConnectMode = ConnectMode.STANDARD_PTP
                isReady = true
                return true
            }
        }
        val info = transport.transaction(0x9202, intArrayOf(PROTOCOL_VERSION), expectData = true, timeoutMs = 5000)
        if (!info.isOk) FileLogger.w(tag, "SDIO_GetExtDeviceInfo失败: 响应码=0x${"%04X".format(info.responseCode)}")
        info.data?.takeIf { info.isOk }?.let { data ->
            // Version (UINT16), then a UINT32 count of UINT16 operation codes.
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            if (buffer.remaining() >= 6) {
                buffer.short
                val count = buffer.int
                repeat(minOf(count, buffer.remaining() / 2)) { supportedOperations.add(buffer.short.toInt() and 0xFFFF) }
            }
        }
        sdioConnect(3)
        resolvedConnectMode = if (info.isOk) ConnectMode.PTP else ConnectMode.STANDARD_PTP
        bootstrapped = true
        isReady = true
        initElapsedRealtime = SystemClock.elapsedRealtime()
        return true
    }

    /** 初始化完成的时刻（elapsedRealtime）；中断监听在其后的静默期内不读事件 */
    @Volatile
    var initElapsedRealtime: Long = 0L
        private set

    private var interruptJob: Job? = null

    /** 会话初始化后启动本代传输层的中断端点监听（[SonyInterruptListener]）。 */
    override suspend fun runInitialQueries() {
        interruptJob?.cancel()
        if (transport.interruptEndpoint == null) return
        val listenerGeneration = generation
        interruptJob = managerScope.launch { SonyInterruptListener(this@SonyCameraManager, listenerGeneration)(this) }
    }

    override suspend fun onClosed() {
        interruptJob?.cancel()
        interruptJob = null
        super.onClosed()
    }

    /** 停止本代传输层的中断端点监听，等它结束。 */
    suspend fun stopInterruptListener() {
        interruptJob?.cancelAndJoin()
        interruptJob = null
    }

    fun isTransportInvalid(): Boolean = isTransportDead()

    /** 中断端点读到的一个事件容器（按读到的字节数截取） */
    fun extractPacket(buffer: ByteArray, length: Int): ByteArray = buffer.copyOf(length)

    /**
     * 中断端点上的事件容器（长度, 类型 4, 事件码, 事务号, 参数）：Sony 的 ObjectAdded（0xC201，参数为缓冲区对象句柄）
     * 作为新照片事件交给事件通道；[listenerGeneration] 之外的传输层代次的事件丢弃。
     */
    fun handleInterruptPacket(packet: ByteArray, size: Int, listenerGeneration: Long) {
        if (size < 12 || listenerGeneration != generation) return
        val buffer = ByteBuffer.wrap(packet, 0, size).order(ByteOrder.LITTLE_ENDIAN)
        val length = minOf(buffer.int, size)
        if (buffer.short.toInt() and 0xFFFF != 4) return
        val code = buffer.short.toInt() and 0xFFFF
        val transactionId = buffer.int.toLong() and 0xFFFFFFFFL
        val event = SonyInterruptEventContainer(code, transactionId, List(maxOf(0, length - 12) / 4) { buffer.int })
        FileLogger.i(tag, "Sony中断事件: code=0x${"%04X".format(event.eventCode)}, params=${event.parameters}")
        if (event.eventCode == SONY_OBJECT_ADDED) {
            eventPoller().emitEvent(EventType.OBJECT_ADDED, event.parameters.firstOrNull()?.let { it.toLong() and 0xFFFFFFFFL } ?: BUFFER_HANDLE)
        }
    }

    private suspend fun sdioConnect(stage: Int): Boolean {
        val result = transport.transaction(0x9201, intArrayOf(stage, 0, 0), expectData = true, timeoutMs = 5000)
        if (!result.isOk) FileLogger.w(tag, "SDIO_Connect阶段$stage 失败: 响应码=0x${"%04X".format(result.responseCode)}")
        return result.isOk
    }

    private fun onBufferStatus(status: BufferStatus) {
        lastBufferStatus = status
        if (status == BufferStatus.UNSUPPORTED) unsupportedCallback?.invoke()
    }

    /** 0x9209 轮询相机缓冲区：有没有待取的照片。 */
    suspend fun pollBuffer(): BufferStatus {
        var status = BufferStatus.ERROR
        commandChannel().submitCommand(GetBufferInfoCommand({ status = it; onBufferStatus(it) }, {}), null)
        return status
    }

    /** 0x9209 探测缓冲区状态；相机返回的错误码交给 [onErrorCode]。 */
    suspend fun probeBufferState(onErrorCode: (Int) -> Unit): BufferStatus {
        var status = BufferStatus.ERROR
        commandChannel().submitCommand(GetBufferInfoCommand({ status = it; onBufferStatus(it) }, onErrorCode), null)
        return status
    }

    /** 0x9209 重新读取缓冲区状态；相机答复了（有或没有照片）就清零连续重试与失败次数。 */
    suspend fun refreshState(): BufferStatus {
        val status = pollBuffer()
        if (status == BufferStatus.HAS_PHOTO || status == BufferStatus.NO_PHOTO) {
            bufferRetryCount.set(0)
            bufferFailureCount.set(0)
        }
        return status
    }

    /** 0x9209 返回的错误码：设备忙（0x2019）时等一个轮询间隔，其他错误计入连续失败次数。 */
    suspend fun handleCode(code: Int): Boolean {
        FileLogger.w(tag, "缓冲区轮询错误码: 0x${"%04X".format(code)}")
        if (code == 0x2019) {
            bufferRetryCount.incrementAndGet()
            delay(getTransferTimeout())
            return true
        }
        escalateTransferFailure()
        return false
    }

    /** SDIO_GetAllExtDevicePropInfo（0x9209）的原始数据（[findShootingFileInfo] 解析）；失败时为 null。 */
    suspend fun getAllDeviceProperties(flags: Int): ByteArray? {
        val result = transport.transaction(0x9209, intArrayOf(flags), expectData = true, timeoutMs = 5000)
        if (!result.isOk) FileLogger.w(tag, "SDIO_GetAllExtDevicePropInfo失败: 响应码=0x${"%04X".format(result.responseCode)}")
        return result.data?.takeIf { result.isOk }
    }

    /** 缓冲区对象（0xFFFFC001）的 ObjectInfo；缓冲区空时为 null。 */
    suspend fun probeBuffer(): PhotoInfo? {
        val info = fetchObjectInfoAsync(BUFFER_HANDLE) ?: return null
        if (info.size <= 0L || info.name.isBlank()) return null
        return PhotoInfo(
            objectHandle = BUFFER_HANDLE, filename = info.name, size = info.size,
            captureDate = System.currentTimeMillis(), thumbnailData = null,
            format = info.formatCode, storageId = info.storageId
        )
    }

    /** GetStorageIDs（0x1004） */
    suspend fun loadStorages(): List<Int> {
        val result = transport.transaction(0x1004, expectData = true, timeoutMs = 5000)
        return result.data?.takeIf { result.isOk }?.let { parseUint32Array(it) } ?: emptyList()
    }

    /** GetObjectHandles（0x1007）：存储内全部对象，文件名留空待 [loadObjectInfo] 补全。 */
    suspend fun loadHandles(storageId: Int): List<LibraryObject> {
        val result = transport.transaction(0x1007, intArrayOf(storageId, 0, 0), expectData = true, timeoutMs = 30000)
        val data = result.data?.takeIf { result.isOk } ?: return emptyList()
        return parseObjectHandles(data).map { LibraryObject(storageId, it, "", 0, 0L) }
    }

    /** GetObjectInfo（0x1008） */
    suspend fun loadObjectInfo(storageId: Int, handle: Long): LibraryObject? {
        val info = fetchObjectInfoAsync(handle) ?: return null
        return LibraryObject(if (info.storageId != 0) info.storageId else storageId, handle, info.name, info.formatCode, info.size)
    }

    /** The object info of [key]'s camera object (GetObjectInfo 0x1008). */
    suspend fun findObjectInfo(key: CameraPhotoKey): LibraryObject? = loadObjectInfo(key.storageId, key.objectHandle)

    /** One original read at a time through this session. */
    private val sessionLock = Mutex()

    suspend fun <T> withSessionLock(block: suspend () -> T): T = sessionLock.withLock { block() }

    /** 存储内全部对象：列举句柄（0x1007）后逐个读 ObjectInfo（0x1008）补全；读不到的跳过。 */
    suspend fun fetchObjectInfos(storageId: Int): List<LibraryObject> =
        loadHandles(storageId).mapNotNull { loadObjectInfo(storageId, it.objectHandle) }

    /** 照片库（MTP 子模式）缓存作废：清空已加载条目与缩略图读取，重新读取存储列表。 */
    suspend fun clearMtpCache(): List<Int> {
        val storages = loadStorages()
        synchronized(loadedItems) {
            loadedItems.clear()
            loadedCount = 0
        }
        requestCache.clear()
        return storages
    }

    /** 缩略图读取为等待中的传输请求让路；清零后不再让路。 */
    fun barrierReset() {
        transferQueue.pendingRequests.set(0)
    }

    /** 把 PTP Action 交给命令通道执行 */
    suspend fun executeCommand(action: Action): Any? = commandChannel().runAction(action)

    /** 依次执行两个 PTP Action（前一个完成后才提交下一个），返回后一个的结果。 */
    suspend fun runSequence(first: Action, second: Action): Any? {
        executeCommand(first)
        return executeCommand(second)
    }

    override suspend fun sendOpenCommand(storageId: Int): Any = loadHandles(storageId).map { it.objectHandle }

    override suspend fun closeSessionAsync(): Any = loadStorages()

    /** 缩略图走 GetThumb，浏览图与原图走 GetObject；读不到时抛 PtpException。 */
    suspend fun transferObjectData(item: LibraryObject, mode: ReadMode): ByteArray = when (mode) {
        ReadMode.THUMBNAIL -> fetchThumbnail(item.objectHandle)
        else -> downloadPhotoWithRetry(item.objectHandle, item.sizeBytes)
    } ?: throw PtpException("读取对象失败: handle=0x${item.objectHandle.toString(16)}, mode=$mode")

    suspend fun loadObjectData(item: LibraryObject, mode: ReadMode): ByteArray = transferObjectData(item, mode)

    suspend fun readObjectData(item: LibraryObject, mode: ReadMode): ByteArray = transferObjectData(item, mode)

    /** 缓冲轮询出错或事务未完成：连续 [MAX_BUFFER_FAILURES] 次后按传输坏死处理。 */
    fun escalateTransferFailure() {
        val failures = bufferFailureCount.incrementAndGet()
        FileLogger.w(tag, "缓冲区轮询失败: failures=$failures/$MAX_BUFFER_FAILURES")
        if (failures >= MAX_BUFFER_FAILURES) onTransportDead("buffer_poll_failures")
    }

    fun onTransportDead(source: String) {
        isReady = false
        invalidate("transport_dead:$source")
    }

    /** 照片库读取能力：连接模式，以及会话就绪且相机列出 GetObjectHandles（0x1007）时支持照片库。 */
    data class LibraryCapabilities(val connectMode: ConnectMode, val supportsLibrary: Boolean)

    fun buildCapabilities(): LibraryCapabilities =
        LibraryCapabilities(connectMode, isReady && !isTransportDead() && 0x1007 in supportedOperations)

    /** 可切换模式下进入传输（MTP）子模式以读取照片库；相机接受切换时为 true。 */
    suspend fun checkEventsReady(): Boolean = toggleTransferMode(true)

    /** 离开传输子模式，回到 PTP；相机接受切换时为 true。 */
    suspend fun leaveTransferMode(): Boolean = toggleTransferMode(false)

    suspend fun awaitSwitchableReady(): Boolean = leaveTransferMode()

    /** 经 [subModeController] 切到 MTP（toMtp）或 PTP；已在目标模式且不强制时直接成功，相机拒绝时回到上次确认的模式。 */
    suspend fun switchMode(toMtp: Boolean, force: Boolean): Boolean {
        val target = if (toMtp) UsbMode.MTP else UsbMode.PTP
        val transition = subModeController.requestTransition(target, force)
        if (transition.isCompleted) return transition.await() is ConfirmedEvent
        if (!toggleTransferMode(toMtp)) {
            subModeController.confirmTransition(target)
            return false
        }
        return subModeController.confirmInterrupt(target, subModeController.session)
    }

    /** 0x9212，参数 (2, 模式标志, 0)：1=MTP，0=PTP。 */
    private suspend fun toggleTransferMode(toMtp: Boolean): Boolean {
        val result = transport.transaction(0x9212, intArrayOf(2, if (toMtp) 1 else 0, 0), expectData = false, timeoutMs = 5000)
        if (!result.isOk) FileLogger.w(tag, "模式切换失败: toMtp=$toMtp, 响应码=0x${"%04X".format(result.responseCode)}")
        return result.isOk
    }

    fun reportThumbnailFailure(key: Any, error: Throwable) {
        val count = thumbnailFailures.incrementAndGet()
        FileLogger.w(tag, "缩略图读取失败: key=$key, failures=$count, error=${error.message}")
    }

    companion object {
        /** Sony 拍摄缓冲区中最新照片的对象句柄 */
        const val BUFFER_HANDLE = 0xFFFFC001L

        fun thumbnailKey(generation: Long, storageId: Int, handle: Long): String = "$generation:$storageId:$handle"

        /** 中断端点读到的事件容器交给 [handleInterruptPacket]。 */
        @JvmStatic
        suspend fun handleInterruptEvent(manager: SonyCameraManager, packet: ByteArray, size: Int, listenerGeneration: Long) =
            manager.handleInterruptPacket(packet, size, listenerGeneration)

        /** 远程拍摄（[SonyCaptureCommand]，0x9207 快门）：命令经回调报告结果，等到回调后返回。 */
        @JvmStatic
        suspend fun remoteCapture(manager: SonyCameraManager): Boolean {
            val done = CompletableDeferred<Boolean>()
            if (manager.commandChannel().submitCommand(SonyCaptureCommand { done.complete(it) }, null) == false && !done.isCompleted) {
                return false
            }
            return done.await()
        }

        private const val PROTOCOL_VERSION = 300

        /** Sony 中断事件：ObjectAdded（拍摄的照片进入缓冲区） */
        private const val SONY_OBJECT_ADDED = 0xC201

        private const val MAX_BUFFER_FAILURES = 3

        /** Shooting File Info 属性码 */
        private const val SHOOTING_FILE_INFO = 0xD215

        /**
         * 在 SDIO_GetAllExtDevicePropInfo（0x9209）数据中找 Shooting File Info 的当前值；没有时为 null。
         * 数据：UINT64 个数，每项为 属性码、类型、读写、启用、默认值、当前值、表单。
         */
        @JvmStatic
        fun findShootingFileInfo(data: ByteArray): Int? {
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            return try {
                val count = buffer.long
                for (i in 0 until count) {
                    val code = buffer.short.toInt() and 0xFFFF
                    val type = buffer.short.toInt() and 0xFFFF
                    buffer.get()
                    buffer.get()
                    skipValue(buffer, type)
                    val current = readValue(buffer, type)
                    if (code == SHOOTING_FILE_INFO) return current?.toInt()
                    when (buffer.get().toInt()) {
                        1 -> repeat(3) { skipValue(buffer, type) }
                        2 -> repeat(2) { repeat(buffer.short.toInt() and 0xFFFF) { skipValue(buffer, type) } }
                    }
                }
                null
            } catch (e: RuntimeException) {
                null
            }
        }

        private fun skipValue(buffer: ByteBuffer, type: Int) {
            readValue(buffer, type)
        }

        /** 按 PTP 数据类型读一个值；字符串与数组只跳过，返回 null。 */
        private fun readValue(buffer: ByteBuffer, type: Int): Long? = when (type) {
            0x0001, 0x0002 -> buffer.get().toLong()
            0x0003, 0x0004 -> buffer.short.toLong() and 0xFFFF
            0x0005, 0x0006 -> buffer.int.toLong() and 0xFFFFFFFFL
            0x0007, 0x0008 -> buffer.long
            0xFFFF -> { buffer.position(buffer.position() + 2 * (buffer.get().toInt() and 0xFF)); null }
            in 0x4001..0x4008 -> {
                val size = intArrayOf(1, 1, 2, 2, 4, 4, 8, 8)[type - 0x4001]
                buffer.position(buffer.position() + size * buffer.int)
                null
            }
            else -> throw IllegalArgumentException("unknown type 0x${type.toString(16)}")
        }
    }
}
