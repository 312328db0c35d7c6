package app.camera.session

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import app.camera.CameraBrand
import app.channel.CommandChannel2
import app.channel.EventChannel
import app.channel.EventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import camera.ptp.CameraHandoffException
import camera.ptp.CommandResult
import camera.ptp.OperationResult
import camera.ptp.Success
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger
import app.camera.event.CaptureEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.atomic.AtomicLong
import usb.transport.ReceiveProfile
import usb.transport.FailureClass
import usb.transport.TransportFailureContext
import usb.transport.classifyFailure
import usb.transport.UsbTransportLayer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 相机会话基类：持有 USB 传输层与命令通道，打开 PTP 会话并读取设备信息，
 * 品牌子类在其上做各自的初始化与对象操作。
 */
abstract class CameraManager(val brand: CameraBrand, val device: UsbDevice) {

    val tag: String = "${brand.displayName}CameraManager"

    lateinit var transport: UsbTransportLayer
        private set

    private var channel: CommandChannel2? = null

    /** 每次 initializeTransport 递增，用于区分新旧传输层 */
    var generation: Long = 0L
        private set

    var deviceModel: String? = null
        protected set
    var firmwareVersion: String? = null
        protected set
    /** DeviceInfo's SerialNumber, when the camera sends one. */
    var serial: String? = null
        protected set

    var bootstrapped: Boolean = false

    /** 品牌会话初始化完成，可以收发命令 */
    @Volatile
    var isReady: Boolean = false

    /** DeviceInfo 列出的操作码与属性码；品牌 bootstrap 可再补充厂商码 */
    val supportedOperations: MutableSet<Int> = LinkedHashSet()
    val supportedProperties: MutableSet<Int> = LinkedHashSet()
    val supportedEvents: MutableSet<Int> = LinkedHashSet()

    /** 本会话的 USB 连接（initializeTransport 时记下） */
    var usbConnection: UsbDeviceConnection? = null
        private set

    private val sessionEvents = SessionEvents()

    /** 本会话的相机事件，由服务的事件监听转发 */
    val eventFlow = MutableSharedFlow<CaptureEvent>(extraBufferCapacity = 64)
    val blockedCounter = AtomicLong(0L)
    val objectAddedCounter = AtomicLong(0L)

    /** 传输层坏死时的回调 */
    private var deviceListener: ((TransportDeadSignal) -> Unit)? = null

    /** 事件收集器（服务在启动事件监听时用它收集 [eventFlow]） */
    var managerListener: FlowCollector<CaptureEvent>? = null
        private set

    /** USB 已拔出；之后的事务不再尝试 */
    @Volatile
    var usbDetached: Boolean = false

    /** 连接尝试已放弃（同一设备重新枚举）；事件轮询随之停止 */
    @Volatile
    var aborted: Boolean = false

    /** 会话内协程（事件分发等）的作用域 */
    val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 轮询解析出的事件（类型与参数）转为带本代连接代次的相机事件；参数为对象句柄时带上句柄。 */
    open fun toCameraEvent(type: EventType, data: Any?): CaptureEvent =
        CaptureEvent(type = type, handle = (data as? Number)?.toLong(), source = tag, generation = generation)

    /** 事件轮询通道（[eventPoller] 首次调用时创建，断开时停止） */
    var eventChannel: EventChannel? = null
        private set

    /** 按品牌的事件检查命令与间隔轮询相机事件；只对本代传输层有效。 */
    fun eventPoller(): EventChannel = eventChannel ?: run {
        val pollerGeneration = generation
        EventChannel(
            commandChannel(), createCommandSender(), getTransferTimeout(), pollerGeneration,
            { pollerGeneration == generation && !usbDetached && !aborted }, { !isTransportDead() }, true
        ).also { eventChannel = it }
    }

    fun setDeviceListener(listener: (TransportDeadSignal) -> Unit) {
        deviceListener = listener
    }

    fun setManagerListener(listener: FlowCollector<CaptureEvent>) {
        managerListener = listener
    }

    /** 把会话标记为失效：关闭传输层，之后的命令都会失败。 */
    fun invalidate(reason: String) {
        FileLogger.w(tag, "会话失效: reason=$reason")
        if (::transport.isInitialized) transport.close()
    }

    fun events(): SessionEvents = sessionEvents

    fun commandChannel(): CommandChannel2 =
        channel ?: throw IllegalStateException("$tag: 传输层未初始化")

    /**
     * 建立传输层与命令通道，打开 PTP 会话（[openPtpSession]），读取 GetDeviceInfo，然后交给品牌的会话初始化。
     */
    open suspend fun initializeTransport(
        connection: UsbDeviceConnection,
        endpointIn: UsbEndpoint,
        endpointOut: UsbEndpoint,
        interruptEndpoint: UsbEndpoint?
    ): Boolean {
        val layer = UsbTransportLayer(
            connection, endpointIn, endpointOut, interruptEndpoint,
            interruptEndpoint != null, false, getReceiveProfile()
        )
        transport = layer
        usbConnection = connection
        channel = CommandChannel2(layer).also { it.start() }
        generation++
        val layerGeneration = generation
        layer.onTransportDead = { reason -> deviceListener?.invoke(TransportDeadSignal(layerGeneration, reason)) }
        onTransportReady()
        if (!openPtpSession()) return false
        fetchDeviceInfoWithRetry()
        if (!bootstrapSession()) return false
        runInitialQueries()
        return true
    }

    /** 新传输层与命令通道就绪、打开会话之前调用。 */
    open fun onTransportReady() {}

    /** 品牌会话初始化成功后的首批查询；失败时抛出。 */
    open suspend fun runInitialQueries() {}

    /**
     * GetDeviceInfo（0x1001），按 RETRY_DELAYS_MS 重试；成功时记下型号与固件版本。
     */
    suspend fun fetchDeviceInfoWithRetry(): Boolean {
        for (attempt in 0..RETRY_DELAYS_MS.size) {
            if (attempt > 0) delay(RETRY_DELAYS_MS[attempt - 1])
            try {
                val result = transport.transaction(0x1001, expectData = true, timeoutMs = 5000)
                val data = result.data
                if (result.isOk && data != null) {
                    applyDeviceInfo(data)
                    return true
                }
                FileLogger.w(tag, "GetDeviceInfo失败: 响应码=0x${"%04X".format(result.responseCode)}, attempt=${attempt + 1}")
            } catch (e: Exception) {
                FileLogger.w(tag, "GetDeviceInfo异常: attempt=${attempt + 1}: ${e.message}")
            }
        }
        return false
    }

    /** DeviceInfo 数据集：按 PTP 顺序跳过前面的字段，读出 Model 与 DeviceVersion。 */
    fun applyDeviceInfo(data: ByteArray) {
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        buffer.position(8)
        readString(buffer)
        buffer.short
        // Operations, events, properties, capture formats, image formats: UINT32 count, UINT16 codes.
        repeat(5) { index ->
            val codes = List(buffer.int) { buffer.short.toInt() and 0xFFFF }
            if (index == 0) supportedOperations.addAll(codes)
            if (index == 1) supportedEvents.addAll(codes)
            if (index == 2) supportedProperties.addAll(codes)
        }
        readString(buffer)
        deviceModel = readString(buffer).ifBlank { null }
        firmwareVersion = readString(buffer).ifBlank { null }
        serial = runCatching { readString(buffer) }.getOrNull()?.ifBlank { null }
    }

    private fun readString(buffer: ByteBuffer): String {
        val length = buffer.get().toInt() and 0xFF
        val chars = CharArray(length) { buffer.short.toInt().toChar() }
        return String(chars).trimEnd('\u0000')
    }

    /** 首次把品牌的事件检查命令提交给命令通道，通道可用时才启动事件监听。 */
    open suspend fun runtimeSubmit(): Boolean =
        commandChannel().submitCommand(createCommandSender(), null) == true

    /** 关闭 PTP 会话（0x1003），停止命令通道并释放传输层。 */
    open suspend fun disconnect() {
        val layer = if (::transport.isInitialized) transport else return
        try {
            if (!layer.isDead()) closeRuntime()
        } catch (e: Exception) {
            FileLogger.w(tag, "CloseSession失败: ${e.message}")
        }
        onClosed()
    }

    /** 关闭相机端的会话（CloseSession 0x1003）；品牌可换成自己的关闭序列。 */
    open suspend fun closeRuntime() {
        transport.transaction(0x1003, expectData = false, timeoutMs = 2000)
    }

    /** 停止事件轮询与命令通道并释放传输层。 */
    open suspend fun onClosed() {
        eventChannel?.stop()
        eventChannel = null
        channel?.stop()
        channel = null
        transport.close()
    }

    fun isTransportDead(): Boolean = !::transport.isInitialized || transport.isDead()

    open fun supportsMultiPacket(): Boolean = false

    /** 开始实时取景；不支持的品牌返回 false。 */
    open suspend fun startLiveView(): Boolean = false

    open suspend fun stopLiveView(): Boolean = true

    /** 最近一帧实时取景图像；不支持的品牌为 null。 */
    open suspend fun getLiveViewFrame(): ByteArray? = null

    /** 相机事件是否走品牌自己的事件通道。 */
    open fun supportsEventChannel(): Boolean = false

    open fun getReceiveProfile(): ReceiveProfile = ReceiveProfile.DEFAULT

    /**
     * OpenSession（0x1002，会话 1）。自行打开会话的品牌（Canon 的 bootstrap）覆盖为 true。
     */
    open suspend fun openPtpSession(): Boolean {
        val open = transport.transaction(0x1002, intArrayOf(1), expectData = false)
        // 0x201E: Session_Already_Open, the previous owner left the session open.
        if (!open.isOk && open.responseCode != 0x201E) {
            FileLogger.e(tag, "OpenSession失败: 响应码=0x${"%04X".format(open.responseCode)}")
            return false
        }
        return true
    }

    open suspend fun bootstrapSession(): Boolean = true

    abstract fun createCommandSender(): PtpCommand

    abstract fun getTransferTimeout(): Long

    /** 列举存储内对象句柄（GetObjectHandles） */
    abstract suspend fun sendOpenCommand(storageId: Int): Any

    /** 存储 ID 列表（GetStorageIDs） */
    abstract suspend fun closeSessionAsync(): Any

    protected fun parseUint32ArrayAsLong(data: ByteArray): List<Long> =
        parseUint32Array(data).map { it.toLong() and 0xFFFFFFFFL }

    fun parseObjectHandles(data: ByteArray): List<Long> = parseUint32ArrayAsLong(data)

    /** ObjectInfo 数据集：52 字节固定字段后是文件名；数据不足时为 null。 */
    fun parseObjectInfo(handle: Long, data: ByteArray): ObjectInfo? {
        if (data.size < 53) return null
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val storageId = buffer.int
        val format = buffer.short.toInt() and 0xFFFF
        buffer.short
        val size = buffer.int.toLong() and 0xFFFFFFFFL
        buffer.position(52)
        val name = readString(buffer)
        val captured = runCatching { app.camera.sony.PtpUtils.parseTimestampMillis(readString(buffer)) }.getOrDefault(0L)
        return ObjectInfo(handle, storageId, format, size, name, captured)
    }

    /** 非 Success 或没有数据阶段时抛出 CameraHandoffException。 */
    fun extractPayload(result: OperationResult, operation: String): ByteArray =
        (result as? Success)?.commandResult?.data
            ?: throw CameraHandoffException("${operation}失败: response=0x${"%04X".format(result.commandResult.responseCode)}")

    /** 事务失败后需要恢复时调用；null 表示没有恢复结果。 */
    open suspend fun onRecoveryNeeded(): Boolean? = null

    /**
     * 按 [classifyFailure] 处理一次传输失败：设备已拔出或会话无法恢复时使会话失效（false），
     * 可恢复的失败交给品牌的恢复（[onRecoveryNeeded]），没有恢复结果时看传输层是否还活着。
     */
    suspend fun handleTransportFailure(context: TransportFailureContext): Boolean {
        val failure = classifyFailure(context)
        FileLogger.w(tag, "传输失败: class=$failure, stage=${context.stage}, reason=${context.reason}")
        return when (failure) {
            FailureClass.DEVICE_GONE -> {
                usbDetached = true
                invalidate("device_gone:${context.reason}")
                false
            }
            FailureClass.SESSION_FATAL -> {
                invalidate("session_fatal:${context.reason}")
                false
            }
            else -> onRecoveryNeeded() ?: isTransportAlive()
        }
    }

    open suspend fun isPtpReady(): Boolean = !isTransportDead()

    /** 轮询一批事件，有事件时为 true。 */
    open suspend fun onEventBatch(): Boolean = false

    /** GetObject（0x1009），按 RETRY_DELAYS_MS 重试。 */
    open suspend fun downloadPhotoWithRetry(handle: Long, expectedSize: Long): ByteArray? {
        for (attempt in 0..RETRY_DELAYS_MS.size) {
            if (attempt > 0) delay(RETRY_DELAYS_MS[attempt - 1])
            val result = transport.transaction(0x1009, intArrayOf(handle.toInt()), expectData = true, timeoutMs = 60000)
            if (result.isOk && result.data != null) return result.data
        }
        return null
    }

    suspend fun downloadObject(handle: Long, size: Long): ByteArray? = downloadPhotoWithRetry(handle, size)

    open suspend fun fetchObjectInfoAsync(handle: Long): ObjectInfo? {
        val result = transport.transaction(0x1008, intArrayOf(handle.toInt()), expectData = true, timeoutMs = 5000)
        return result.data?.takeIf { result.isOk }?.let { parseObjectInfo(handle, it) }
    }

    /** GetPartialObject（0x101B）：从 offset 起读 length 字节；失败或无数据为 null。 */
    open suspend fun readPartialObject(handle: Long, offset: Long, length: Int): ByteArray? {
        val result = transport.transaction(0x101B, intArrayOf(handle.toInt(), offset.toInt(), length), expectData = true, timeoutMs = 30000)
        return result.data?.takeIf { result.isOk && it.isNotEmpty() }
    }

    /** GetThumb（0x100A） */
    open suspend fun fetchThumbnail(handle: Long): ByteArray? {
        val result = transport.transaction(0x100A, intArrayOf(handle.toInt()), expectData = true, timeoutMs = 8000)
        return result.data?.takeIf { result.isOk }
    }

    /** GetDevicePropValue（0x1015）的原始数据 */
    open suspend fun getPropertyValue(code: Int): Any? {
        val result = transport.transaction(0x1015, intArrayOf(code), expectData = true, timeoutMs = 5000)
        return result.data?.takeIf { result.isOk }
    }

    open suspend fun isTransportAlive(): Boolean = !isTransportDead()

    /** OpenSession 失败后等待的毫秒数 */
    open fun getOpenSessionTimeout(errorCode: Int): Int = 10_000

    open suspend fun sendReadyCommand(): Boolean = true

    /** 单次 GetDeviceInfo（0x1001）的原始结果 */
    open suspend fun getDeviceInfoAttempt(): CommandResult? {
        val result = transport.transaction(0x1001, expectData = true, timeoutMs = 5000)
        return CommandResult(result.responseCode, result.data, result.params)
    }

    companion object {
        @JvmField
        val RETRY_DELAYS_MS: LongArray = longArrayOf(200L, 500L, 1000L)

        /** 等传输层代次到达 [epoch]（每 100 ms 看一次）；USB 拔出或连接已放弃时为 false。 */
        @JvmStatic
        suspend fun waitForEpoch(epoch: Long, manager: CameraManager): Boolean {
            while (manager.generation < epoch) {
                if (manager.usbDetached || manager.aborted) return false
                delay(100L)
            }
            return manager.generation == epoch
        }

        /** 关闭相机端会话后重新打开（[openPtpSession]）并重做品牌的会话初始化。 */
        @JvmStatic
        suspend fun restartSession(manager: CameraManager): Boolean {
            manager.closeRuntime()
            return manager.openPtpSession() && manager.bootstrapSession()
        }

        /** 会话的一步：传输层还活着时提交品牌的事件检查命令（[runtimeSubmit]）。 */
        @JvmStatic
        suspend fun runSessionStep(manager: CameraManager): Boolean =
            !manager.isTransportDead() && manager.runtimeSubmit()

        /** 丢弃输入端点上残留的数据：读 [count] 次，每次最多等 50 ms。 */
        @JvmStatic
        suspend fun flushUsbBuffers(manager: CameraManager, count: Int) {
            for (index in 0 until count) manager.transport.flushInput(50)
        }

        fun parseUint32Array(data: ByteArray): List<Int> {
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            return List(buffer.int) { buffer.int }
        }
    }
}
