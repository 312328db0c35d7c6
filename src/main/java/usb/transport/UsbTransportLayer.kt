/*
 * Moves PTP containers over an Android USB bulk connection and decides when the link should be
 * treated as dead. A transaction takes the session lock and then the command lock, sends a command
 * container, optionally sends a data container with the same transaction id, and reads either a
 * response container or a data container followed by its response. For ordinary receive profiles,
 * reads and writes go straight through bulkTransfer. The three competitor profiles instead go
 * through a per-profile command worker that is built on first use. Short reads and send failures
 * feed one shared failure counter that can call markDead, which fires onTransportDead once;
 * transaction then classifies each failure and keeps a 16-entry history that markDead prints.
 */
package usb.transport

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbRequest
import android.os.SystemClock
import app.camera.UsbTransactionError
import app.camera.sony.ShotTimeout
import com.example.paimalink.util.FileLogger
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * USB 传输层核心实现。负责底层 endpoint 读写、管道化缓冲管理与各厂商 CommandWorker 的生命周期。
 */
class UsbTransportLayer(
    internal val connection: UsbDeviceConnection,
    internal val endpointIn: UsbEndpoint,
    internal val endpointOut: UsbEndpoint,
    val interruptEndpoint: UsbEndpoint?,
    val dualEndpoint: Boolean,
    val sharedEndpoint: Boolean,
    internal val receiveProfile: ReceiveProfile
) {
    /**
     * recordIoFailure matches timeoutReasons by prefix; a reason starting with either string is
     * logged and updates the last-failure fields but leaves failureCount unchanged.
     */
    private companion object {
        // 相机忙碌证据性 I/O 失败原因前缀：不计入判死
        private val timeoutReasons = listOf("send_command_timeout", "send_data_timeout")
    }

    var deathCallback: ((String) -> Unit)? = null

    /**
     * Backing store for cachedResponsePacket, so writing either name changes the value read
     * through the other.
     */
    var slotFlags: IntArray? = null

    /** A response container read in the data phase, kept for the next response read (readResponseJob). */
    internal var cachedResponsePacket: IntArray?
        get() = slotFlags
        set(value) { slotFlags = value }

    /** When an old response can't be matched in the buffer, readResponseJob answers 0x40DD instead of failing. */
    var fallbackOnTxMismatch = false

    @Volatile
    var lastErrorCode: Int = 0

    @Volatile
    var lastCancelTime = -1L

    /** 命令串行锁：内层锁，保护端点 I/O */
    private val commandLock = Mutex()

    /** 事务锁：外层锁，保证整个事务串行 */
    private val sessionLock = Mutex()

    /** USB 事务 ID 计数器 */
    internal val transactionId = AtomicInteger(0)

    /** 内存自适应缓冲大小：默认 64KB，按可用内存提升到 128KB / 256KB */
    internal var bufferSize = 65536

    /** 传输层失效回调是否已触发 */
    private val deadNotified = AtomicBoolean(false)

    /** 失效后中断端点读取的单次 warn 门 */
    private val disabledWarned = AtomicBoolean(false)

    /** 连续 I/O 失败计数 */
    private val failureCount = AtomicInteger(0)

    /**
     * transaction reads this only when a transaction fails and passes it to classifyFailure as the
     * busy flag; by default it reports not busy.
     */
    @Volatile
    var busyStateProvider: () -> Boolean = { false }

    /** 连续零长度包计数 */
    private val zlpCount = AtomicInteger(0)

    /**
     * Uses milliseconds since boot, so elapsed times and the 3000 ms send-failure window do not
     * move when the wall clock is changed.
     */
    private val clock: () -> Long = { SystemClock.elapsedRealtime() }

    /** 最近结束的事务记录（最多 16 条），用于判死现场输出 */
    private val recentTransactions = ArrayDeque<TransactionRecord>()
    /**
     * Guards recentTransactions, which transaction appends to and markDead copies from, possibly
     * on different threads.
     */
    private val historyLock = Any()

    /** 连续可恢复失败次数 */
    private val recoverableFailures = AtomicInteger(0)

    // 管道化传输的 UsbRequest / 缓冲槽位
    private val requests: Array<UsbRequest?> = arrayOfNulls(3)
    /**
     * Slot i of requests, buffers, slotOffsets and slotLengths together describe one in-flight
     * pipelined read; a slotLengths entry of 0 means that slot has nothing pending.
     */
    private val buffers: Array<ByteBuffer?> = arrayOfNulls(3)
    private val slotOffsets = IntArray(3)
    private val slotLengths = IntArray(3)
    /**
     * Set only after all three slots were allocated; releaseBuffers clears it, so the next
     * pipelined read allocates them again.
     */
    private var slotsInitialized = false

    /**
     * Builds one IN-endpoint request for the pipelined path; when initialize returns false or
     * throws, the request is closed and null is returned, which ensurePipelineBuffers stores as is
     * and queueSlot later rejects with IllegalStateException.
     */
    private val requestFactory: () -> UsbRequest? = {
        val req = UsbRequest()
        try {
            val ok = req.initialize(connection, endpointIn)
            if (!ok) {
                req.close()
                null
            } else {
                req
            }
        } catch (_: Throwable) {
            try {
                req.close()
            } catch (_: Throwable) {
                // ignore
            }
            null
        }
    }

    // CommandWorker 锁对象与懒加载实例
    private val nikonLock = Any()
    private var nikonWorker: UsbCommandWorker2? = null
    private val canonLock = Any()
    private var canonWorker: UsbCommandWorker? = null
    private val sonyLock = Any()
    private var sonyWorker: UsbCommandWorker? = null

    /**
     * Each vendor worker's listener calls the matching success callback to clear failureCount and
     * zlpCount, then the matching event callback.
     */
    private val nikonSuccessCallback: () -> Unit = { resetFailureCount() }
    private val nikonEventCallback: () -> Unit = { noteNikonWorkerEvent() }
    private val canonSuccessCallback: () -> Unit = { resetFailureCount() }
    private val canonEventCallback: () -> Unit = { noteCanonWorkerEvent() }
    private val sonySuccessCallback: () -> Unit = { resetFailureCount() }
    private val sonyEventCallback: () -> Unit = { noteSonyWorkerEvent() }

    @Volatile
    private var closed = false

    /**
     * Set by markDead and close and never cleared in this class; isDead reports true when either
     * this or closed is set.
     */
    @Volatile
    private var dead = false

    /** 同一事务内补读期间置位，此时 read_ 类失败暂不累计 */
    @Volatile
    private var inTransaction = false

    /** 接收配置允许移交上层仲裁的恢复预算 */
    @Volatile
    private var recoveryAllowed = false

    /** bulk 端点恢复器，首次恢复时创建 */
    internal var bulkRecovery: app.photo.cache.BulkEndpointRecovery? = null

    /**
     * recordIoFailure writes lastFailureReason and lastFailureTime before its busy-timeout early
     * return; transaction compares them with values taken before the call to tell whether this
     * transaction produced the reason.
     */
    @Volatile
    private var lastFailureReason: String? = null

    @Volatile
    private var lastFailureTime = 0L

    /** 最近一次成功事务的时间戳 */
    @Volatile
    private var lastSuccessTime: Long = 0L

    /** 上次 send_command_failed 的时间（3s 内重复触发则判死） */
    @Volatile
    private var lastSendCommandFailTime = 0L

    /** 传输活动时间 */
    private var activityTime: Long = 0L

    /** Canon EosEventCheck 轮询成功计数 */
    private var successCount: Long = 0L

    /** 传输层失效回调 */
    var onTransportDead: ((String) -> Unit)? = null

    /** 中断端点上收到的事件（事件码, 第一个参数），由 [runEventLoop] 分发 */
    @Volatile
    var eventListener: ((Int, Int) -> Unit)? = null

    /**
     * 读中断端点上的 PTP 事件容器（长度, 类型 4, 事件码, 事务号, 参数）交给 [eventListener]，
     * 直到协程取消、传输层失效或 [owner] 换了一代传输层。
     */
    suspend fun runEventLoop(owner: app.camera.session.CameraManager, generation: Long) {
        // A layer without an interrupt endpoint returns at once; otherwise the buffer holds
        // exactly one max-size interrupt packet.
        val buffer = ByteArray(interruptEndpoint?.maxPacketSize ?: return)
        // A missing Job counts as active; the loop also ends on its next pass once
        // owner.generation differs from the generation this loop was started with.
        while (coroutineContext[kotlinx.coroutines.Job]?.isActive != false && !isDead() && owner.generation == generation) {
            // trackFailures is false, so timeouts and empty reads here never touch failureCount;
            // each read waits at most 200 ms, which bounds how long cancellation or death takes to
            // be noticed.
            val read = readInterrupt(buffer, buffer.size, 200, false)
            // At least 16 bytes are needed: the 12-byte header plus the 32-bit value read at
            // offset 12.
            if (read >= 16) {
                val packet = ByteBuffer.wrap(buffer, 0, read).order(ByteOrder.LITTLE_ENDIAN)
                // Offset 4 holds the container type; only type 4 reaches eventListener, which gets
                // the unsigned 16-bit code from offset 6 and the 32-bit value from offset 12.
                if ((packet.getShort(4).toInt() and 0xFFFF) == 4) {
                    eventListener?.invoke(packet.getShort(6).toInt() and 0xFFFF, packet.getInt(12))
                }
            } else if (read <= 0) {
                // Reads of 1 to 15 bytes are dropped without waiting, while errors and empty reads
                // back off for 50 ms before the next attempt.
                kotlinx.coroutines.delay(50)
            }
        }
    }

    /**
     * Picks the default chunk size from the heap limit: above 2 GiB gives 262144, above 1 GiB
     * gives 131072, otherwise 65536. For example, a 1.5 GiB limit yields 131072, logged as 128KB.
     */
    init {
        val maxMemory = Runtime.getRuntime().maxMemory()
        var adaptiveSize = 65536
        if (maxMemory > 2147483648L) {
            adaptiveSize = 262144
        } else if (maxMemory > 1073741824L) {
            adaptiveSize = 131072
        }
        bufferSize = adaptiveSize
        // Only profiles with adaptiveBuffer receive the chosen size and the IN endpoint's max
        // packet size.
        if (receiveProfile.adaptiveBuffer) {
            receiveProfile.adaptiveBufferSize(adaptiveSize, endpointIn.maxPacketSize)
        }
        FileLogger.i(
            "UsbTransportLayer",
            "USB接收配置: profile=$receiveProfile, adaptiveBuffer=${adaptiveSize / 1024}KB, endpointMaxPacket=${endpointIn.maxPacketSize}B (可用内存: ${maxMemory / 1024 / 1024}MB)"
        )
    }

    /**
     * Serialises ensurePipelineBuffers and releaseBuffers, so a release cannot interleave with
     * slot allocation.
     */
    private val bufferLock = Any()

    /**
     * Arms one pipelined slot to read length bytes meant for result at offset; the limit caps the
     * read at length even when the buffer holds a full chunk.
     */
    private fun queueSlot(slot: Int, offset: Int, length: Int) {
        val buffer = buffers[slot] ?: throw IllegalStateException("管道缓冲区未初始化: slot=$slot")
        val request = requests[slot] ?: throw IllegalStateException("UsbRequest未初始化: slot=$slot")
        (buffer as Buffer).clear()
        (buffer as Buffer).limit(length)
        // Offset and length are stored before queueing so the completion handler in
        // receivePipelined can place the bytes; a failed queue zeroes the length so the slot is
        // not treated as pending.
        slotOffsets[slot] = offset
        slotLengths[slot] = length
        if (!request.queue(buffer)) {
            slotLengths[slot] = 0
            throw IllegalStateException("UsbRequest提交失败: slot=$slot, offset=$offset, length=$length")
        }
    }

    /**
     * True for the three competitor profiles, which route every endpoint read and write through a
     * vendor worker instead of direct bulkTransfer calls.
     */
    internal fun usesDedicatedWorker(): Boolean {
        val profile = receiveProfile
        return profile == ReceiveProfile.CANON_COMPETITOR ||
            profile == ReceiveProfile.NIKON_COMPETITOR ||
            profile == ReceiveProfile.SONY_COMPETITOR
    }

    private fun isEventCheckOpcode(opcode: Int): Boolean = opcode == 37142

    // The data/response reads (readDataContinuation, readResponseJob) name these members so.
    internal fun isDedicatedProfile(): Boolean = usesDedicatedWorker()

    /**
     * These internal members forward to the private implementations in this class under the names
     * other readers call.
     */
    internal val transactionIdCounter: AtomicInteger get() = transactionId

    /**
     * Always records with isRead false, so the read_ suppression during inTransaction in
     * recordIoFailure applies to it.
     */
    internal fun recordFailure(reason: String) = recordIoFailure(reason)

    internal fun handleTransferResult(phase: String, result: Int, requested: Int, elapsedMs: Long, timeoutMs: Int) =
        reportShortRead(phase, result, requested, elapsedMs, timeoutMs)

    internal fun dispatchProfileA() = noteCanonWorkerEvent()

    internal fun dispatchProfileB() = noteNikonWorkerEvent()

    internal fun dispatchProfileC() = noteSonyWorkerEvent()

    internal fun onInvalidContainer() = noteSonyWorkerEvent()

    /** The polling opcodes logUnlessPolling keeps out of the info log (a null opcode is logged). */
    internal fun isLogSuppressed(opcode: Int?): Boolean = opcode == 37142 || opcode == 37063

    /**
     * Busy response codes are defined as the same two codes whose logging is suppressed.
     */
    internal fun isBusyResponseCode(opcode: Int?): Boolean = isLogSuppressed(opcode)

    /**
     * Logs message at info level unless responseCode is one of the suppressed codes; a null code
     * is always logged.
     */
    internal fun logResponseCode(responseCode: Int?, message: String) {
        if (!isLogSuppressed(responseCode)) FileLogger.i("UsbTransportLayer", message)
    }

    /**
     * Only valid for dedicated profiles: readWithWorker throws IllegalStateException for any other
     * profile.
     */
    internal suspend fun readDataSuspend(buffer: ByteArray, length: Int, timeoutMs: Int): Int =
        readWithWorker(buffer, length, timeoutMs.toLong())

    /**
     * Like readDataSuspend, this throws IllegalStateException for profiles without a vendor
     * worker.
     */
    internal suspend fun receiveAll(length: Int): ByteArray? = receiveAllWithWorker(length)

    /**
     * Returns null when the layer is closed or when any pipelined step fails.
     */
    internal fun readChunked(totalLength: Int, timeoutMs: Int): ByteArray? = receivePipelined(totalLength, timeoutMs)

    /**
     * Reads the packets waiting on the IN endpoint (up to 8, 100 ms each) for the response
     * container of transaction [transactionId]: its code then its parameters, or null.
     */
    internal fun findBufferedResponse(transactionId: Int): IntArray? {
        // Reads directly with bulkTransfer, bypassing the vendor workers and both locks.
        val buffer = ByteArray(bufferSize)
        repeat(8) {
            val read = connection.bulkTransfer(endpointIn, buffer, buffer.size, 100)
            // An empty or failed read means nothing more is waiting, so the search stops with null
            // instead of using the remaining attempts.
            if (read <= 0) return null
            // Fragments shorter than a header are skipped but still use up one of the 8 attempts.
            if (read < 12) return@repeat
            val container = ByteBuffer.wrap(buffer, 0, read).order(ByteOrder.LITTLE_ENDIAN)
            val length = container.int
            val type = container.short.toInt() and 0xFFFF
            val code = container.short.toInt() and 0xFFFF
            // Only response containers (type 3) whose transaction id matches are accepted; other
            // containers are read and discarded.
            if (type == 3 && container.int == transactionId) {
                // The parameter count uses the smaller of the declared and the actually read
                // length. For example, a 20-byte container read whole gives (20 - 12) / 4 = 2
                // parameters and a result of [code, p1, p2].
                val count = max(0, min(length, read) - 12) / 4
                // IntArray fills its indices in order, so each container.int call after index 0
                // reads the next parameter following the transaction id.
                return IntArray(count + 1) { if (it == 0) code else container.int }
            }
        }
        return null
    }

    /**
     * Same filter as logResponseCode, but for a non-null opcode.
     */
    internal fun logUnlessPolling(opcode: Int, message: String) {
        if (opcode != 37142 && opcode != 37063) {
            FileLogger.i("UsbTransportLayer", message)
        }
    }

    private fun noteCanonWorkerEvent() {
        when (receiveProfile) {
            ReceiveProfile.CANON_COMPETITOR -> PacketOutcome.FIRST_PACKET_SUCCESS
            ReceiveProfile.NIKON_COMPETITOR -> PacketOutcome.SEND_COMMAND_FAILED
            ReceiveProfile.SONY_COMPETITOR -> PacketOutcome.FIRST_PACKET_SUCCESS
            else -> return
        }
    }

    private fun noteNikonWorkerEvent() {
        when (receiveProfile) {
            ReceiveProfile.CANON_COMPETITOR -> PacketOutcome.FIRST_PACKET_SUCCESS
            ReceiveProfile.NIKON_COMPETITOR -> PacketOutcome.SEND_COMMAND_FAILED
            ReceiveProfile.SONY_COMPETITOR -> PacketOutcome.FIRST_PACKET_SUCCESS
            else -> return
        }
    }

    private fun noteSonyWorkerEvent() {
        when (receiveProfile) {
            ReceiveProfile.CANON_COMPETITOR -> PacketOutcome.FIRST_PACKET_SUCCESS
            ReceiveProfile.NIKON_COMPETITOR -> PacketOutcome.SEND_COMMAND_FAILED
            ReceiveProfile.SONY_COMPETITOR -> PacketOutcome.FIRST_PACKET_SUCCESS
            else -> return
        }
    }

    /**
     * 管道化接收：最多 3 个 UsbRequest 同时在途，完成一个即补交下一个分块。
     */
    private fun receivePipelined(totalLength: Int, timeoutMs: Int): ByteArray? {
        // Checked before the slots are touched, since close has already released them.
        if (closed) {
            FileLogger.w("UsbTransportLayer", "管道化传输: UsbTransportLayer已关闭，拒绝读取")
            return null
        }
        synchronized(bufferLock) {
            ensurePipelineBuffers()
        }
        val result = ByteArray(totalLength)
        // A profile chunkSize wins; otherwise bufferSize is used after requirePositive checks it.
        // This is the same expression ensurePipelineBuffers uses to size the slot buffers.
        val chunkSize = receiveProfile.chunkSize ?: bufferSize.also {
            ReceiveProfile.requirePositive(it, "defaultChunkSize")
        }
        var received = 0
        try {
            // Up to three chunks are queued up front. For example, 200000 bytes in 65536-byte
            // chunks needs 4 chunks: 3 are queued (196608 bytes), and the fourth, 3392 bytes, goes
            // into whichever slot finishes first.
            val initialCount = min(3, (totalLength + chunkSize - 1) / chunkSize)
            var submitted = 0
            for (slot in 0 until initialCount) {
                // Guards totals smaller than three chunks; with totalLength 0, initialCount is 0,
                // nothing is queued, and an empty array is returned.
                val size = min(chunkSize, totalLength - submitted)
                if (size <= 0) {
                    break
                }
                queueSlot(slot, submitted, size)
                submitted += size
            }
            FileLogger.d("UsbTransportLayer", "管道化传输: 预提交${initialCount}个请求, 总计${submitted / 1024}KB")
            var completed = 0
            // Each pass takes one completion from the connection, which may belong to any slot, so
            // the slot is found by identity below.
            while (received < totalLength) {
                if (closed) {
                    FileLogger.w("UsbTransportLayer", "管道化传输: 检测到 isClosed，中止传输")
                    for (request in requests) {
                        request?.cancel()
                    }
                    return null
                }
                // A null wait is turned into an exception so the shared catch below cancels all
                // slots and frees the buffers.
                val request = connection.requestWait(timeoutMs.toLong())
                    ?: throw Exception("UsbRequest timeout, 已读取 $received/$totalLength 字节")
                var slot = -1
                for (index in 0 until 3) {
                    if (requests[index] === request) {
                        slot = index
                        break
                    }
                }
                // A completion for a request that is not in requests is treated as a failure of
                // the whole transfer.
                if (slot == -1) {
                    throw Exception("requestWait返回了未知的UsbRequest")
                }
                val buffer = buffers[slot]!!
                val offset = slotOffsets[slot]
                val expected = slotLengths[slot]
                // A slotLengths value of 0 marks a slot with nothing queued, so a completion for
                // it is rejected.
                if (expected <= 0) {
                    throw Exception("管道化完成了非pending请求, 槽位=$slot")
                }
                (buffer as Buffer).flip()
                val size = buffer.remaining()
                if (size <= 0) {
                    throw Exception("管道化读取返回空数据, 槽位=$slot, 已读取 $received/$totalLength")
                }
                // Every chunk must arrive whole; a short packet aborts the transfer instead of
                // being queued again.
                if (size != expected) {
                    throw Exception("管道化读取长度不完整: slot=$slot, offset=$offset, expected=$expected, actual=$size")
                }
                // Checks the stored offset against result before the copy.
                if (offset < 0 || offset + size > totalLength) {
                    throw Exception("管道化读取越界: slot=$slot, offset=$offset, size=$size, total=$totalLength")
                }
                buffer.get(result, offset, size)
                slotLengths[slot] = 0
                received += size
                completed++
                if (submitted < totalLength) {
                    val next = min(chunkSize, totalLength - submitted)
                    queueSlot(slot, submitted, next)
                    submitted += next
                }
                // Logs once each time a MiB boundary is crossed. For example, received going from
                // 983040 to 1048576 with size 65536 gives 0 < 65536.
                if (received % 1048576 < size) {
                    FileLogger.d("UsbTransportLayer", "管道化传输: 进度 ${received / 1024}KB/${totalLength / 1024}KB")
                }
            }
            FileLogger.i("UsbTransportLayer", "管道化传输: 完成 ${received / 1024}KB, 共${completed}个请求")
            return result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e("UsbTransportLayer", "管道化传输异常: 已读取 $received/$totalLength 字节", e)
            // On any failure every request is cancelled and the slot resources are freed, so the
            // next call allocates fresh buffers.
            for (request in requests) {
                request?.cancel()
            }
            releaseBuffers()
            return null
        }
    }

    /** 通过厂商专用 CommandWorker 读取一个数据包；-2 视为无数据 */
    private suspend fun readWithWorker(buffer: ByteArray, length: Int, timeoutMs: Long): Int {
        val profile = receiveProfile
        val read = when (profile) {
            // The Canon worker is asked for at most the IN endpoint's max packet size, whatever
            // length the caller passed.
            ReceiveProfile.CANON_COMPETITOR -> canonCommandWorker().receiveCanonFirstPacket(buffer, endpointIn.maxPacketSize, timeoutMs)
            ReceiveProfile.NIKON_COMPETITOR -> nikonCommandWorker().receiveFirstPacket(buffer, length)
            ReceiveProfile.SONY_COMPETITOR -> {
                // A ShotTimeout in the coroutine context shortens the wait to its remaining delay;
                // without one, timeoutMs applies as given.
                val budget = coroutineContext[ShotTimeout.KEY]
                val worker = sonyCommandWorker()
                worker.receiveSonyFirstPacket(
                    buffer,
                    length,
                    min(timeoutMs, budget?.remainingDelayMs() ?: Long.MAX_VALUE),
                    budget
                )
            }
            else -> throw IllegalStateException("No dedicated worker for $profile")
        }
        // A worker's -2 is reported as 0 bytes, which readTransactionResponse passes to
        // reportShortRead as a zero-length packet.
        return if (read == -2) 0 else read
    }

    /** 通过厂商专用 CommandWorker 接收完整数据（最多 3 个 16KB 请求在途） */
    private suspend fun receiveAllWithWorker(length: Int): ByteArray? {
        val profile = receiveProfile
        when (profile) {
            ReceiveProfile.CANON_COMPETITOR -> {
                val worker = canonCommandWorker()
                val onEvent = worker.stateListener
                // A non-positive length returns an empty array without initializing the worker or
                // queueing anything.
                if (length <= 0) {
                    return ByteArray(0)
                }
                worker.initialize()
                val result = ByteArray(length)
                // pending[i] is the byte count still expected from slot i, with 0 meaning the slot
                // is idle; the finally block hands it to cancelSlots.
                val pending = IntArray(3)
                for (slot in 0 until 3) {
                    // clientData tags each request with its slot index so completions can be
                    // mapped back to pending.
                    worker.inRequests[slot]?.clientData = slot
                }
                var remaining = length
                var received = 0
                try {
                    var slot = 0
                    while (slot < 3 && remaining > 0) {
                        // Chunks are at most 16384 bytes. For example, 40000 bytes queues 16384,
                        // 16384 and 7232, leaving remaining at 0.
                        val size = min(remaining, 16384)
                        if (!worker.queueSlot(slot, size)) {
                            onEvent(PacketOutcome.RECEIVED_QUEUE_FAILED)
                            return null
                        }
                        pending[slot] = size
                        remaining -= size
                        slot++
                    }
                    var emptyCompletions = 0
                    while (true) {
                        // The transfer is done only when nothing is left to queue and no slot is
                        // still waiting.
                        if (remaining <= 0 && pending.none { it > 0 }) {
                            break
                        }
                        val request = try {
                            // Each wait is capped at 5000 ms; a wait that throws is logged and
                            // handled like a timeout.
                            worker.connection.requestWait(5000L)
                        } catch (e: Exception) {
                            FileLogger.e("CanonUsbCommandWorker", "Canon receiveAll wait failed", e)
                            null
                        }
                        if (request == null) {
                            onEvent(PacketOutcome.RECEIVED_OPERATION_TIMEOUT)
                            return null
                        }
                        val index = request.clientData as? Int
                        // Completions with a missing, out-of-range or idle slot tag are logged and
                        // ignored.
                        if (index != null && index in 0 until 3 && pending[index] > 0) {
                            val buffer = worker.inBuffers[index] ?: return null
                            val position = buffer.position()
                            val expected = pending[index]
                            // An empty completion queues the same expected size again. The sixth
                            // empty completion in a row aborts with RECEIVED_ALL_ZLP, and any
                            // non-empty completion resets the streak.
                            if (position == 0) {
                                if (emptyCompletions >= 5) {
                                    onEvent(PacketOutcome.RECEIVED_ALL_ZLP)
                                    return null
                                }
                                emptyCompletions++
                                if (!worker.queueSlot(index, expected)) {
                                    onEvent(PacketOutcome.RECEIVED_QUEUE_FAILED)
                                    return null
                                }
                            } else {
                                pending[index] = 0
                                // The copy is clamped so it never runs past length; bytes are
                                // appended at received, in the order completions arrive.
                                val size = min(position, min(expected, length - received))
                                (buffer as Buffer).flip()
                                buffer.get(result, received, size)
                                received += size
                                // A short completion returns its shortfall to the pool. For
                                // example, expected 16384, got 512 and remaining 0 give
                                // outstanding 15872, which is queued again on the same slot.
                                val outstanding = remaining + max(0, expected - size)
                                val next = min(outstanding, 16384)
                                remaining = outstanding - next
                                if (next > 0) {
                                    if (!worker.queueSlot(index, next)) {
                                        onEvent(PacketOutcome.RECEIVED_QUEUE_FAILED)
                                        return null
                                    }
                                    pending[index] = next
                                }
                                emptyCompletions = 0
                            }
                        } else {
                            FileLogger.w(
                                "CanonUsbCommandWorker",
                                "Canon receiveAll ignored non-pending completion: slot=$index"
                            )
                        }
                    }
                    // If the loop exits with fewer bytes than length, RECEIVED_INCOMPLETE is
                    // reported and null returned.
                    if (received != length) {
                        onEvent(PacketOutcome.RECEIVED_INCOMPLETE)
                        return null
                    }
                    onEvent(PacketOutcome.RECEIVED_DATA_SUCCESS)
                    return result
                } catch (e: Exception) {
                    FileLogger.e("CanonUsbCommandWorker", "Canon receiveAll failed: received=$received/$length", e)
                    onEvent(PacketOutcome.RECEIVED_FAILED)
                    return null
                } finally {
                    worker.cancelSlots(pending)
                }
            }
            // Nikon hands the whole transfer to its worker.
            ReceiveProfile.NIKON_COMPETITOR -> return nikonCommandWorker().receiveAll(length)
            ReceiveProfile.SONY_COMPETITOR -> {
                val worker = sonyCommandWorker()
                val budget = coroutineContext[ShotTimeout.KEY]
                val onEvent = worker.stateListener
                if (length <= 0) {
                    return ByteArray(0)
                }
                // Sony checks the shot budget before initializing; an expired window returns null
                // without any event.
                if (budget != null && !budget.isWithinWindow()) {
                    return null
                }
                worker.initialize()
                val result = ByteArray(length)
                val pending = IntArray(3)
                for (slot in 0 until 3) {
                    worker.inRequests[slot]?.clientData = slot
                }
                var remaining = length
                var received = 0
                try {
                    var slot = 0
                    while (slot < 3 && remaining > 0) {
                        val size = min(remaining, 16384)
                        if (!worker.queueSlot(slot, size)) {
                            onEvent(PacketOutcome.RECEIVED_QUEUE_FAILED)
                            return null
                        }
                        pending[slot] = size
                        remaining -= size
                        slot++
                    }
                    var emptyCompletions = 0
                    while (true) {
                        if (remaining <= 0 && pending.none { it > 0 }) {
                            // Sony returns success from inside the loop as soon as nothing is
                            // queued or pending.
                            onEvent(PacketOutcome.RECEIVED_DATA_SUCCESS)
                            return result
                        }
                        // An exhausted budget ends the transfer between waits with
                        // RECEIVED_OPERATION_TIMEOUT.
                        if (budget != null && !budget.isWithinWindow()) {
                            onEvent(PacketOutcome.RECEIVED_OPERATION_TIMEOUT)
                            return null
                        }
                        // With a budget, each wait lasts at most 250 ms, so the window is
                        // rechecked often; without one, a single wait may take 5000 ms.
                        val request = worker.nextCompletedRequest(
                            if (budget != null) min(250L, budget.remainingDelayMs()) else 5000L
                        )
                        if (request == null) {
                            // A timed-out wait while the budget is still open just loops to wait
                            // again.
                            if (budget != null && budget.isWithinWindow()) {
                                continue
                            }
                            onEvent(PacketOutcome.RECEIVED_OPERATION_TIMEOUT)
                            return null
                        }
                        // A completion without an Int tag is skipped.
                        val index = request.clientData as? Int ?: continue
                        if (index >= 0 && index < 3 && pending[index] > 0) {
                            val buffer = worker.inBuffers[index] ?: return null
                            val position = buffer.position()
                            val expected = pending[index]
                            if (position == 0) {
                                if (emptyCompletions >= 5) {
                                    onEvent(PacketOutcome.RECEIVED_ALL_ZLP)
                                    return null
                                }
                                emptyCompletions++
                                if (!worker.queueSlot(index, expected)) {
                                    onEvent(PacketOutcome.RECEIVED_QUEUE_FAILED)
                                    return null
                                }
                            } else {
                                pending[index] = 0
                                (buffer as Buffer).flip()
                                // Copies all position bytes the slot delivered into result at
                                // received.
                                buffer.get(result, received, position)
                                received += position
                                // Same shortfall rule as the Canon branch: undelivered bytes from
                                // this slot rejoin remaining before the next chunk is sized.
                                val outstanding = remaining + max(0, expected - position)
                                val next = min(outstanding, 16384)
                                remaining = outstanding - next
                                if (next > 0) {
                                    if (!worker.queueSlot(index, next)) {
                                        onEvent(PacketOutcome.RECEIVED_QUEUE_FAILED)
                                        return null
                                    }
                                    pending[index] = next
                                }
                                emptyCompletions = 0
                            }
                        }
                    }
                } catch (e: Exception) {
                    FileLogger.e("SonyUsbCommandWorker", "Sony receiveAll异常: received=$received/$length", e)
                    onEvent(PacketOutcome.RECEIVED_FAILED)
                    return null
                } finally {
                    worker.cancelSlots(pending)
                }
            }
            else -> throw IllegalStateException("No dedicated worker for $profile")
        }
    }

    private suspend fun readTransactionResponse(timeoutMs: Int, sessionId: Int?, expectData: Boolean): UsbTransactionResult =
        withContext(Dispatchers.IO) {
            // phase picks the reason prefix, read_data or read_response, that reportShortRead and
            // recordIoFailure use.
            val phase = if (expectData) "read_data" else "read_response"
            val buffer = ByteArray(bufferSize)
            val startTime = clock()
            // Each packet read goes to the vendor worker for dedicated profiles and to a direct
            // bulkTransfer otherwise; both reuse the same buffer.
            val readPacket: suspend () -> Int = {
                if (usesDedicatedWorker()) {
                    readWithWorker(buffer, buffer.size, timeoutMs.toLong())
                } else {
                    connection.bulkTransfer(endpointIn, buffer, buffer.size, timeoutMs)
                }
            }
            val read = readPacket()
            // Anything shorter than the 12-byte header is a failed phase: 65525 when data was
            // expected, 65523 otherwise, which transaction maps to DATA_READ_FAILED or
            // RESPONSE_READ_FAILED.
            if (read < 12) {
                reportShortRead(phase, read, buffer.size, clock() - startTime, timeoutMs)
                return@withContext UsbTransactionResult(if (expectData) 65525 else 65523, null)
            }
            // A complete header counts as I/O success and clears failureCount and zlpCount.
            resetFailureCount()
            val container = ByteBuffer.wrap(buffer, 0, read).order(ByteOrder.LITTLE_ENDIAN)
            val length = container.int
            val type = container.short.toInt() and 0xFFFF
            val code = container.short.toInt() and 0xFFFF
            // Type 2 is handled as a data container whatever expectData says; any other type is
            // handled as a response.
            if (type == 2) {
                // A data container may span several reads; its response container follows it.
                val data = ByteArray(max(0, length - 12))
                var got = min(read - 12, data.size)
                System.arraycopy(buffer, 12, data, 0, got)
                while (got < data.size) {
                    val more = readPacket()
                    // A failed or empty continuation read aborts with 65525 and discards the
                    // partial data.
                    if (more <= 0) {
                        reportShortRead(phase, more, buffer.size, clock() - startTime, timeoutMs)
                        return@withContext UsbTransactionResult(65525, null)
                    }
                    // Follow-up packets carry no header, so they are copied from the buffer start;
                    // bytes beyond the declared length are dropped.
                    val n = min(more, data.size - got)
                    System.arraycopy(buffer, 0, data, got, n)
                    got += n
                }
                // The response container is read by a nested call with expectData false; its code
                // and params are returned together with the data.
                val response = readTransactionResponse(timeoutMs, sessionId, false)
                return@withContext UsbTransactionResult(response.responseCode, data, response.params)
            }
            // For a response, the bytes after the header are returned both raw and as
            // little-endian 32-bit params; a trailing 1 to 3 bytes are left out of params.
            val payload = ByteBuffer.wrap(buffer, 12, read - 12).order(ByteOrder.LITTLE_ENDIAN)
            UsbTransactionResult(code, buffer.copyOfRange(12, read), IntArray(payload.remaining() / 4) { payload.int })
        }

    /** 单包读取：读取失败按端点无数据处理并返回 -1 */
    internal fun readSinglePacket(buffer: ByteArray, length: Int, timeoutMs: Long): Int {
        try {
            // Profiles without a vendor worker always get -1, the same value returned for a failed
            // read.
            return when (receiveProfile) {
                ReceiveProfile.CANON_COMPETITOR -> canonCommandWorker().receiveSinglePacket(buffer, length, timeoutMs)
                ReceiveProfile.NIKON_COMPETITOR -> nikonCommandWorker().receiveSinglePacket(buffer, length, timeoutMs)
                ReceiveProfile.SONY_COMPETITOR -> sonyCommandWorker().receiveSinglePacket(buffer, length, timeoutMs)
                else -> -1
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w("UsbTransportLayer", "CommandWorker单包读取失败(按端点无数据处理): ${e.message}")
            return -1
        }
    }

    /** Canon EosEventCheck 轮询摘要：首次及每 100 次输出一次 */
    private fun logEventCheckSummary(bodySize: Int, responseCode: Int) {
        // Counts successes over the whole life of the layer; the summary is logged at 1, 100, 200
        // and so on.
        val count = successCount + 1L
        successCount = count
        if (count != 1L && count % 100L != 0L) {
            return
        }
        val response = String.format("%04X", responseCode)
        FileLogger.v(
            "UsbTransportLayer",
            "Canon EosEventCheck轮询摘要: success=$count, body=${bodySize}B, response=0x$response"
        )
    }

    /** 处理零长度包、短包与截断容器，并按需累计 I/O 失败 */
    private fun reportShortRead(phase: String, result: Int, requested: Int, elapsedMs: Long, timeoutMs: Int) {
        // Only read_data is treated as the data phase; any other phase string is logged as the
        // response phase.
        val isData = phase == "read_data"
        // Zero-length packets are counted apart from failureCount: the first one is a warning,
        // later ones are debug lines shown as n/5.
        if (result == 0) {
            val count = zlpCount.incrementAndGet()
            val responseLabel = "响应"
            if (count == 1) {
                val label = if (isData) "数据" else responseLabel
                FileLogger.w(
                    "UsbTransportLayer",
                    "${label}阶段: 零长度包(ZLP), request=${requested}B, elapsed=${elapsedMs}ms (不计入I/O失败)"
                )
            } else {
                FileLogger.d(
                    "UsbTransportLayer",
                    "${if (isData) "数据" else responseLabel}阶段: 零长度包(ZLP) 第$count/5 次"
                )
            }
            // The fifth consecutive zero-length read resets the counter and records one
            // phase_zlp_storm failure, so a steady stream of them adds one failure per five reads.
            if (count >= 5) {
                zlpCount.set(0)
                FileLogger.w("UsbTransportLayer", "连续5次零长度包，判定端点异常")
                recordIoFailure(phase + "_zlp_storm", false)
            }
            return
        }
        if (result < 0) {
            if (isData) {
                // A plain -1 in the data phase with a timeout of 1000 ms or less is recorded
                // without a log line.
                if (result != -1 || timeoutMs > 1000) {
                    FileLogger.w(
                        "UsbTransportLayer",
                        "数据阶段: 接收数据太短: $result, request=${requested}B, elapsed=${elapsedMs}ms"
                    )
                }
            } else {
                val kind = if (result == -1) "USB通信错误（超时或无数据）" else "USB响应不完整"
                FileLogger.e("UsbTransportLayer", "USB响应异常: $result 字节 (预期≥12), 类型=$kind")
            }
            // Negative results record reason phase_short:result, for example
            // read_response_short:-1.
            recordIoFailure("${phase}_short:$result", false)
            return
        }
        // Results from 1 to 11 are truncated containers and record phase_truncated:result.
        if (isData) {
            FileLogger.w(
                "UsbTransportLayer",
                "数据阶段: 容器截断: $result 字节(预期≥12), request=${requested}B, elapsed=${elapsedMs}ms"
            )
        } else {
            FileLogger.e(
                "UsbTransportLayer",
                "USB响应异常: $result 字节 (预期≥12), 类型=USB响应截断（数据包丢失）"
            )
        }
        recordIoFailure("${phase}_truncated:$result", false)
    }

    private suspend fun sendCommandContainer(
        opcode: Int,
        params: IntArray,
        sessionId: Int?,
        timeoutMs: Int,
        transactionIdOverride: Int?
    ): Boolean = withContext(Dispatchers.IO) {
        // An override reuses the given id without advancing the counter; otherwise the counter is
        // incremented first, so the first command after resetTransactionId uses 1.
        val txId = transactionIdOverride ?: transactionId.incrementAndGet()
        // The container is 12 header bytes plus 4 per parameter. For example, two params give 20
        // bytes: length, type 1, opcode, transaction id, then the params.
        val length = 12 + params.size * 4
        val container = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
        container.putInt(length)
        container.putShort(1)
        container.putShort(opcode.toShort())
        container.putInt(txId)
        for (param in params) {
            container.putInt(param)
        }
        val bytes = container.array()
        val sent = if (usesDedicatedWorker()) {
            sendOutWithWorker(bytes, timeoutMs)
        } else {
            // A direct send succeeds only if bulkTransfer wrote every byte.
            connection.bulkTransfer(endpointOut, bytes, bytes.size, timeoutMs) == bytes.size
        }
        if (!sent) {
            // Records a non-read failure; two such failures within 3000 ms mark the layer dead in
            // recordIoFailure.
            recordIoFailure("send_command_failed")
        }
        sent
    }

    private suspend fun sendDataContainer(data: ByteArray, opcode: Int, timeoutMs: Int): Boolean =
        withContext(Dispatchers.IO) {
            // The header length covers the whole payload; for example, 500 data bytes give 512.
            val length = 12 + data.size
            val container = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
            container.putInt(length)
            container.putShort(2)
            container.putShort(opcode.toShort())
            // Uses the current counter without incrementing, so the data container carries the id
            // of the command sent just before it.
            container.putInt(transactionId.get())
            container.put(data)
            val bytes = container.array()
            val sent = if (usesDedicatedWorker()) {
                sendOutWithWorker(bytes, timeoutMs)
            } else {
                connection.bulkTransfer(endpointOut, bytes, bytes.size, timeoutMs) == bytes.size
            }
            if (!sent) {
                recordIoFailure("send_data_failed")
            }
            sent
        }

    /** 通过厂商专用 CommandWorker 发送 OUT 数据 */
    internal suspend fun sendOutWithWorker(data: ByteArray, timeoutMs: Int): Boolean {
        val profile = receiveProfile
        when (profile) {
            ReceiveProfile.CANON_COMPETITOR -> {
                val worker = canonCommandWorker()
                val timeout = timeoutMs.toLong()
                // A non-positive timeout is refused before anything is queued, so no request is
                // left pending.
                if (timeout <= 0L) {
                    FileLogger.e("CanonUsbCommandWorker", "Canon sendOut 预算非法: timeoutMs=$timeout，拒绝入队")
                    return false
                }
                try {
                    worker.initialize()
                    val request = worker.outRequest ?: return false
                    // The payload is copied into a direct buffer and flipped, so the request sends
                    // bytes 0 to size.
                    val buffer = ByteBuffer.allocateDirect(data.size)
                    buffer.put(data)
                    (buffer as Buffer).flip()
                    val queued = try {
                        request.queue(buffer)
                    } catch (e: Exception) {
                        FileLogger.e("CanonUsbCommandWorker", "Canon CommandWorker OUT queue failed", e)
                        false
                    }
                    if (!queued) {
                        return false
                    }
                    // Success is reported only when the worker sees the request complete within
                    // timeout.
                    if (worker.awaitRequest(request, timeout)) {
                        return true
                    }
                    // On timeout the request is cancelled and reaped within at most 1000 ms, and
                    // the send then reports false.
                    worker.cancelAndReap(request, min(1000L, timeout))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    FileLogger.e("CanonUsbCommandWorker", "Canon CommandWorker OUT failed", e)
                }
                return false
            }
            // Nikon's sendOut result counts as success only when it is exactly true.
            ReceiveProfile.NIKON_COMPETITOR -> return nikonCommandWorker().sendOut(timeoutMs.toLong(), data) == true
            ReceiveProfile.SONY_COMPETITOR -> {
                val budget = coroutineContext[ShotTimeout.KEY]
                val worker = sonyCommandWorker()
                // Sony's timeout is the smaller of timeoutMs and the shot budget's remaining
                // delay, and a budget outside its window refuses the send.
                val timeout = min(timeoutMs.toLong(), budget?.remainingDelayMs() ?: Long.MAX_VALUE)
                if (timeout <= 0L || budget != null && !budget.isWithinWindow()) {
                    FileLogger.e("SonyUsbCommandWorker", "Sony sendOut 预算非法: timeoutMs=$timeout，拒绝入队")
                    return false
                }
                try {
                    worker.initialize()
                    val request = worker.outRequest ?: return false
                    val buffer = ByteBuffer.allocateDirect(data.size)
                    buffer.put(data)
                    (buffer as Buffer).flip()
                    // An exception from queue is logged and treated as a failed queue.
                    val queued = runCatching { request.queue(buffer) }
                    queued.exceptionOrNull()?.let {
                        FileLogger.e("SonyUsbCommandWorker", "Sony OUT queue异常", it)
                    }
                    if (!queued.getOrDefault(false)) {
                        return false
                    }
                    if (worker.awaitRequestCancellable(request, timeout, budget)) {
                        return true
                    }
                    worker.cancelAndReap(request, min(1000L, timeout))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    FileLogger.e("SonyUsbCommandWorker", "Sony OUT异常", e)
                }
                return false
            }
            else -> throw IllegalStateException("No dedicated worker for $profile")
        }
    }

    /** 在事务锁与命令锁内、于 IO 线程执行一次事务 */
    private suspend fun runTransaction(
        opcode: Int,
        params: IntArray,
        data: ByteArray?,
        expectData: Boolean,
        timeoutMs: Int,
        expectedLength: Int,
        sessionId: Int?,
        retryCount: Int,
        deadlineMs: Long,
        readChunkSize: Int,
        onData: ((ByteArray) -> Unit)?,
        allowPartial: Boolean
    ): UsbTransactionResult = sessionLock.withLock {
        // Locks are taken in the order sessionLock then commandLock; drainStaleInput uses the same
        // order and flushInput takes only commandLock, so none of them waits on the other in
        // reverse.
        commandLock.withLock {
            withContext(Dispatchers.IO) {
                // activityTime is stamped at the start of each transaction; worker listeners also
                // update it on every event.
                activityTime = clock()
                // A failed command send returns 65521 without sending data or reading a response.
                if (!sendCommandContainer(opcode, params, sessionId, timeoutMs, null)) {
                    return@withContext UsbTransactionResult(65521, null)
                }
                // Data is sent only when given; a failure returns 65522 and skips the response
                // read.
                if (data != null && !sendDataContainer(data, opcode, timeoutMs)) {
                    return@withContext UsbTransactionResult(65522, null)
                }
                readTransactionResponse(timeoutMs, sessionId, expectData)
            }
        }
    }

    suspend fun flushInput(timeoutMs: Int) {
        // Takes only commandLock, which runTransaction holds for a whole transaction, so a flush
        // never lands in the middle of one.
        commandLock.withLock {
            flushInputOnIo(timeoutMs)
        }
    }

    /**
     * Does one direct read of up to bufferSize bytes and drops both the data and the result;
     * unlike drainStaleInput, it does not loop.
     */
    private suspend fun flushInputOnIo(timeoutMs: Int) {
        withContext(Dispatchers.IO) {
            val scratch = ByteArray(bufferSize)
            connection.bulkTransfer(endpointIn, scratch, scratch.size, timeoutMs)
        }
    }

    /**
     * The Canon worker is created once under canonLock and reused until close clears it; calling
     * this under any other profile throws.
     */
    private fun canonCommandWorker(): UsbCommandWorker {
        if (receiveProfile != ReceiveProfile.CANON_COMPETITOR) {
            throw IllegalStateException("Canon worker resources are only valid for CANON_COMPETITOR")
        }
        synchronized(canonLock) {
            var worker = canonWorker
            if (worker == null) {
                worker = UsbCommandWorker(
                    connection,
                    endpointIn,
                    endpointOut,
                    { isDead() },
                    { UsbRequest().also { it.initialize(connection, endpointIn) } },
                    { UsbRequest().also { it.initialize(connection, endpointOut) } },
                    { event: Enum<*> ->
                        activityTime = clock()
                        // Each worker event stamps activityTime; only FIRST_PACKET_SUCCESS and
                        // RECEIVED_DATA_SUCCESS also clear the failure counters.
                        if (event == PacketOutcome.FIRST_PACKET_SUCCESS || event == PacketOutcome.RECEIVED_DATA_SUCCESS) canonSuccessCallback()
                        canonEventCallback()
                    }
                )
                canonWorker = worker
            }
            return worker
        }
    }

    /**
     * Same single-instance pattern as the Canon worker, but with its own lock and a
     * UsbCommandWorker2.
     */
    private fun nikonCommandWorker(): UsbCommandWorker2 {
        if (receiveProfile != ReceiveProfile.NIKON_COMPETITOR) {
            throw IllegalStateException("Nikon worker resources are only valid for NIKON_COMPETITOR")
        }
        synchronized(nikonLock) {
            var worker = nikonWorker
            if (worker == null) {
                worker = UsbCommandWorker2(
                    connection,
                    endpointIn,
                    endpointOut,
                    { isDead() },
                    { UsbRequest().also { it.initialize(connection, endpointIn) } },
                    { UsbRequest().also { it.initialize(connection, endpointOut) } },
                    { event: Enum<*> ->
                        activityTime = clock()
                        if (event == PacketOutcome.FIRST_PACKET_SUCCESS || event == PacketOutcome.RECEIVED_DATA_SUCCESS) nikonSuccessCallback()
                        nikonEventCallback()
                    }
                )
                nikonWorker = worker
            }
            return worker
        }
    }

    /**
     * Built like the Canon worker but with sony = true; releaseSonyWorker can drop it, after which
     * the next call builds a new one.
     */
    private fun sonyCommandWorker(): UsbCommandWorker {
        if (receiveProfile != ReceiveProfile.SONY_COMPETITOR) {
            throw IllegalStateException("Sony worker resources are only valid for SONY_COMPETITOR")
        }
        synchronized(sonyLock) {
            var worker = sonyWorker
            if (worker == null) {
                worker = UsbCommandWorker(
                    connection,
                    endpointIn,
                    endpointOut,
                    { isDead() },
                    { UsbRequest().also { it.initialize(connection, endpointIn) } },
                    { UsbRequest().also { it.initialize(connection, endpointOut) } },
                    { event: Enum<*> ->
                        activityTime = clock()
                        if (event == PacketOutcome.FIRST_PACKET_SUCCESS || event == PacketOutcome.RECEIVED_DATA_SUCCESS) sonySuccessCallback()
                        sonyEventCallback()
                    },
                    sony = true
                )
                sonyWorker = worker
            }
            return worker
        }
    }

    /** 懒加载管道化传输的 3 个缓冲区与 UsbRequest；失败时回滚已分配资源 */
    private fun ensurePipelineBuffers() {
        // Allocation runs once until releaseBuffers resets the flag; receivePipelined calls this
        // under bufferLock.
        if (slotsInitialized) {
            return
        }
        val profile = receiveProfile
        val chunkSize = profile.chunkSize ?: bufferSize.also {
            ReceiveProfile.requirePositive(it, "defaultChunkSize")
        }
        try {
            // Each slot gets a heap buffer of one chunk and its own IN request.
            for (slot in 0 until 3) {
                buffers[slot] = ByteBuffer.allocate(chunkSize).order(ByteOrder.LITTLE_ENDIAN)
                requests[slot] = requestFactory()
            }
            slotsInitialized = true
        } catch (e: Exception) {
            for (request in requests) {
                request?.cancel()
                request?.close()
            }
            requests.fill(null)
            buffers.fill(null)
            slotOffsets.fill(0)
            slotLengths.fill(0)
            throw e
        }
        FileLogger.i("UsbTransportLayer", "管道化传输已初始化: profile=$profile, 3个缓冲区, 每个${chunkSize / 1024}KB")
    }

    fun readInterrupt(buffer: ByteArray, length: Int, timeoutMs: Int, trackFailures: Boolean): Int {
        // After death, each call returns -1 without I/O; only the first such call logs a warning.
        if (isDead()) {
            if (disabledWarned.compareAndSet(false, true)) {
                FileLogger.w("UsbTransportLayer", "USB传输层已失效，跳过后续中断端点读取并抑制重复日志")
            }
            return -1
        }
        // Calling without an interrupt endpoint throws; runEventLoop returns early in that case
        // instead of calling here.
        val endpoint = interruptEndpoint ?: throw IllegalStateException("No interrupt endpoint available")
        // Reads the interrupt endpoint through bulkTransfer, bypassing both locks.
        val transferred = connection.bulkTransfer(endpoint, buffer, length, timeoutMs)
        // With trackFailures, a zero-length read counts as a failure and a positive read resets
        // the counters; negative results are returned with neither.
        if (trackFailures && transferred == 0) {
            recordIoFailure("interrupt_read_failed:$transferred", false)
            return transferred
        }
        if (trackFailures && transferred > 0) {
            resetFailureCount()
        }
        return transferred
    }

    /**
     * 判断传输层是否已死亡。
     */
    fun isDead(): Boolean = dead || closed

    /** 标记传输层死亡（首次时输出判死现场），并通过回调通知上层。 */
    internal fun markDead(reason: String) {
        // Only a call made while dead is false logs the history; close sets dead directly, so a
        // markDead after close skips the log.
        if (!dead) {
            FileLogger.w("UsbTransportLayer", "USB传输层标记为失效: $reason")
            val snapshot = synchronized(historyLock) {
                recentTransactions.toList()
            }
            if (snapshot.isEmpty()) {
                FileLogger.w("UsbTransportLayer", "传输层判死现场: 无事务记录, reason=$reason")
            } else {
                val now = clock()
                val failedCount = snapshot.count { it.failed }
                // Age of the last successful transaction, clamped at 0, or never if none
                // succeeded.
                val lastSuccessAge = if (lastSuccessTime == 0L) {
                    "never"
                } else {
                    "${(now - lastSuccessTime).coerceAtLeast(0L)}ms"
                }
                FileLogger.w(
                    "UsbTransportLayer",
                    "传输层判死现场: 最近${snapshot.size}笔已结束事务中${failedCount}笔传输失败, lastSuccessAge=$lastSuccessAge, consecutiveRecoverable=${recoverableFailures.get()}, 判死原因(当前在途事务)=$reason"
                )
                snapshot.forEachIndexed { index, record ->
                    FileLogger.w(
                        "UsbTransportLayer",
                        "  判死现场[${index + 1}/${snapshot.size}] ${record.describe(now)}"
                    )
                }
            }
        }
        dead = true
        // onTransportDead runs at most once for the life of the layer, even when markDead repeats
        // or close set dead first; exceptions it throws are logged and swallowed.
        if (deadNotified.compareAndSet(false, true)) {
            try {
                onTransportDead?.invoke(reason)
            } catch (e: Exception) {
                FileLogger.w("UsbTransportLayer", "onTransportDead 回调异常(忽略): ${e.message}")
            }
        }
    }

    /**
     * 累计 I/O 失败次数。
     *
     * 相机忙碌导致的超时不计判死；3s 内重复 send_command_failed 直接判死；
     * 连续失败达到 3 次时判死，允许恢复时可延后到 9 次交由上层仲裁。
     */
    internal fun recordIoFailure(reason: String, isRead: Boolean = false) {
        // Non-read read_ failures are dropped while inTransaction is set; passing isRead true
        // bypasses this.
        if (!isRead && inTransaction && reason.startsWith("read_")) {
            FileLogger.v("UsbTransportLayer", "同事务补读期间暂不累计 I/O 失败: reason=$reason")
            return
        }
        lastFailureReason = reason
        lastFailureTime = clock()

        // Busy-timeout reasons update lastFailureReason and lastFailureTime but never
        // failureCount.
        val isTimeoutReason = timeoutReasons.any { reason.startsWith(it) }
        if (isTimeoutReason) {
            FileLogger.w(
                "UsbTransportLayer",
                "USB I/O失败(相机忙碌证据，不计判死): reason=$reason, 保持计数=${failureCount.get()}/3"
            )
            return
        }

        val count = failureCount.incrementAndGet()
        FileLogger.w("UsbTransportLayer", "USB I/O失败计数: $count/3, reason=$reason")

        // Two send_command_failed within 3000 ms mark the layer dead at once, whatever the count.
        // For example, failures at 10000 and 12500 ms give a delta of 2500. The stored time is
        // updated even after markDead fired.
        if (reason.startsWith("send_command_failed")) {
            val now = clock()
            if (lastSendCommandFailTime != 0L) {
                val delta = now - lastSendCommandFailTime
                if (delta in 0L..3000L) {
                    markDead("send_command_failed_window")
                }
            }
            lastSendCommandFailTime = now
        }

        // The third failure marks the layer dead unless recoveryAllowed is set; then counts 3 to 8
        // only log, and the ninth marks it dead.
        if (count >= 3) {
            if (recoveryAllowed && count < 9) {
                FileLogger.w("UsbTransportLayer", "USB I/O失败达到可恢复预算，移交上层仲裁: $count/9, reason=$reason")
                return
            }
            markDead(reason)
        }
    }

    /**
     * 重置失败计数器
     * 在成功传输后调用，清除失败计数与零长度包计数
     */
    fun resetFailureCount() {
        // Logs only when there was something to clear; zlpCount is reset in every case.
        if (failureCount.get() > 0) {
            FileLogger.i("UsbTransportLayer", "USB I/O恢复，清空失败计数: ${failureCount.get()}")
        }
        failureCount.set(0)
        zlpCount.set(0)
    }

    /**
     * 清理端点残留数据。Canon/Nikon 的端点由专用 worker 独占，直接跳过；
     * Sony 先释放其 CommandWorker 再读取。
     */
    suspend fun drainStaleInput(): OperationOutcome {
        if (isDead()) {
            return SkippedResult("transport_dead")
        }
        val profile = receiveProfile
        // Canon and Nikon return a skip result without doing any I/O.
        if (profile == ReceiveProfile.CANON_COMPETITOR || profile == ReceiveProfile.NIKON_COMPETITOR) {
            return SkippedResult("dedicated_worker_owns_endpoint")
        }
        return sessionLock.withLock {
            commandLock.withLock {
                // The Sony worker is released before the raw reads; sonyCommandWorker builds a new
                // one on next use.
                if (receiveProfile == ReceiveProfile.SONY_COMPETITOR) {
                    releaseSonyWorker()
                }
                withContext(Dispatchers.IO) {
                    val scratch = ByteArray(bufferSize)
                    var total = 0
                    while (true) {
                        // 50 ms reads repeat until one returns nothing or fails; total is the
                        // number of bytes discarded.
                        val read = connection.bulkTransfer(endpointIn, scratch, scratch.size, 50)
                        if (read <= 0) {
                            break
                        }
                        total += read
                    }
                    DrainCompleted(total)
                }
            }
        }
    }

    fun releaseBuffers() {
        synchronized(bufferLock) {
            // Calling again finds only nulls and just resets the slot state.
            for (req in requests) {
                req?.cancel()
                req?.close()
            }
            requests.fill(null)
            buffers.fill(null)
            slotOffsets.fill(0)
            slotLengths.fill(0)
            slotsInitialized = false
        }
        FileLogger.d("UsbTransportLayer", "管道化传输资源已释放")
    }

    /**
     * 释放 Sony CommandWorker 资源。
     */
    private fun releaseSonyWorker() {
        // The worker is detached under sonyLock and reset under its own lock, so a new worker can
        // be created meanwhile without waiting for the reset.
        val worker = synchronized(sonyLock) {
            val current = sonyWorker
            sonyWorker = null
            current
        }
        if (worker != null) {
            synchronized(worker.lock) {
                worker.resetWorker()
            }
        }
        FileLogger.d("UsbTransportLayer", "Sony CommandWorker资源已释放")
    }

    /**
     * 重置PTP事务ID计数器
     * 在相机重连或重新初始化后调用，确保从0开始
     */
    fun resetTransactionId() {
        // The next sendCommandContainer without an override will then use id 1.
        transactionId.set(0)
        FileLogger.i("UsbTransportLayer", "事务ID已重置为0")
    }

    /**
     * 关闭传输层：标记关闭与失效，释放各厂商 CommandWorker 及管道化缓冲资源。
     */
    fun close() {
        // The flags are set first, so isDead already reports true to readInterrupt, runEventLoop
        // and the workers' isDead checks while resources are released.
        closed = true
        dead = true
        val canon = synchronized(canonLock) {
            val current = canonWorker
            canonWorker = null
            current
        }
        if (canon != null) {
            synchronized(canon.lock) {
                canon.resetWorker()
            }
        }
        FileLogger.d("UsbTransportLayer", "Canon CommandWorker资源已释放")
        // Nikon's worker is detached the same way, but is finished with release instead of
        // resetWorker.
        val nikon = synchronized(nikonLock) {
            val current = nikonWorker
            nikonWorker = null
            current
        }
        if (nikon != null) {
            synchronized(nikon.lock) {
                nikon.release()
            }
        }
        FileLogger.d("UsbTransportLayer", "Nikon CommandWorker资源已释放")
        releaseSonyWorker()
        // The pipelined slots are released last, after all vendor workers.
        releaseBuffers()
        FileLogger.i("UsbTransportLayer", "UsbTransportLayer资源已释放")
    }

    /**
     * 执行一次 PTP 事务，并记录耗时、失败分类与最近 16 笔事务历史。
     */
    suspend fun transaction(
        opcode: Int,
        params: IntArray = IntArray(0),
        data: ByteArray? = null,
        expectData: Boolean,
        timeoutMs: Int = 30000,
        expectedLength: Int = 0,
        sessionId: Int? = null,
        retryCount: Int = 0,
        deadlineMs: Long = 0L,
        readChunkSize: Int = 0,
        onData: ((ByteArray) -> Unit)? = null,
        allowPartial: Boolean = false
    ): UsbTransactionResult {
        val startTime = clock()
        // Snapshots of failureCount and lastFailureTime let the method tell whether
        // recordIoFailure counted a failure during this call.
        val failuresBefore = failureCount.get()
        val failureTimeBefore = lastFailureTime
        val result = runTransaction(
            opcode, params, data, expectData, timeoutMs, expectedLength, sessionId,
            retryCount, deadlineMs, readChunkSize, onData, allowPartial
        )
        // The data of a successful transaction goes to the caller's data callback (Nikon events).
        if (result.isOk) result.data?.let { onData?.invoke(it) }
        // Elapsed time is clamped at 0.
        var elapsed = clock() - startTime
        if (elapsed < 0L) {
            elapsed = 0L
        }
        var classification: String? = null
        // Only the five internal codes 65521 to 65525 count as failures; any other response code
        // is treated as success here.
        val error = when (result.responseCode) {
            65521 -> UsbTransactionError.COMMAND_SEND_FAILED
            65522 -> UsbTransactionError.DATA_SEND_FAILED
            65523 -> UsbTransactionError.RESPONSE_READ_FAILED
            65524 -> UsbTransactionError(Exception("Unknown"))
            65525 -> UsbTransactionError.DATA_READ_FAILED
            else -> null
        }
        val failed = error != null
        // A reason is attached only if this call raised failureCount and changed lastFailureTime;
        // otherwise classifyFailure receives unknown.
        val reason = if (failed && failureCount.get() > failuresBefore && lastFailureTime != failureTimeBefore) {
            lastFailureReason
        } else {
            null
        }
        if (failed) {
            val code = result.responseCode
            // Opcode 4098 always gets the OPEN_SESSION phase; other failures take their phase from
            // the code.
            val phase = if (opcode == 4098) {
                OperationType.OPEN_SESSION
            } else {
                when (code) {
                    65521, 65522 -> OperationType.COMMAND_SEND
                    65523 -> OperationType.RESPONSE_READ
                    65525 -> OperationType.DATA_READ
                    else -> OperationType.UNKNOWN
                }
            }
            val busy = busyStateProvider()
            // attempt is the number of consecutive recoverable failures including this one; for
            // example, it is 1 right after a success.
            val attempt = recoverableFailures.get() + 1
            classification = classifyFailure(
                TransportFailureContext(code, phase, elapsed, timeoutMs, busy, attempt, reason ?: "unknown")
            ).name
            // Only RECOVERABLE_FAST and RECOVERABLE_TIMEOUT extend the streak; any other class, or
            // a success, resets it to 0.
            if (classification != "RECOVERABLE_FAST" && classification != "RECOVERABLE_TIMEOUT") {
                recoverableFailures.set(0)
            } else {
                recoverableFailures.incrementAndGet()
            }
        } else {
            lastSuccessTime = clock()
            recoverableFailures.set(0)
        }
        // The record takes the transaction counter's value read after the call returns.
        val record = TransactionRecord(
            opcode,
            transactionId.get(),
            result.responseCode,
            result.data?.size ?: 0,
            elapsed,
            startTime,
            failed,
            classification,
            reason
        )
        synchronized(historyLock) {
            recentTransactions.addLast(record)
            // Keeps the newest 16 records, dropping older ones from the front.
            while (recentTransactions.size > 16) {
                recentTransactions.removeFirst()
            }
        }
        return result
    }
}
