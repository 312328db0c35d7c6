/*
 * Drives a Nikon camera over USB by sending actions and commands through the command channel and
 * reacting to the events the camera reports. bootstrapSession records device info, storage IDs and
 * the capture destination. Events arrive either from the interrupt-endpoint loop started in
 * onTransportReady or from GetEvent data decoded by parseNikonEvents. Both paths end in onEvent,
 * which emits poller events and enqueues follow-up commands. Live view runs a frame-collecting job
 * guarded by a mutex and a generation counter, and stopWorker and onClosed tear down the loops,
 * callbacks and USB connection.
 */
package app.camera.session

import android.hardware.usb.UsbDevice
import app.camera.CameraBrand
import app.camera.event.CaptureEvent
import app.camera.nikon.LiveViewFrameFlow
import app.camera.nikon.LiveViewSession
import app.camera.nikon.MediaAction
import app.camera.nikon.NikonSessionBootstrapResult
import app.camera.nikon.ObjectFetchAction
import app.camera.nikon.ObjectQueryAction
import app.camera.nikon.ObjectHandlesSuccess
import app.camera.nikon.ObjectHandlesFailure
import app.camera.nikon.NikonGetHandlesAction
import app.camera.session.NikonRecordingMediaCommand
import app.camera.nikon.NikonSessionAction
import app.camera.nikon.NikonSessionBootstrapAction
import app.camera.nikon.ProtocolProfile
import app.camera.nikon.SessionCloseResult
import app.camera.nikon.SessionState
import app.camera.nikon.StartLiveViewCommand
import app.camera.nikon.StopLiveViewCommand
import app.channel.EventType
import app.channel.CommandChannel
import camera.ptp.CommandResult
import usb.transport.ReceiveProfile
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 尼康相机管理器 — 竞品默认采集链路
 */
class NikonCameraManager(device: UsbDevice) : CameraManager(CameraBrand.NIKON, device) {

    /**
     * onTransportReady keeps this job running only while eventLoopGeneration still equals the
     * manager's current generation; stopWorker and onClosed cancel it and reset the generation to
     * 0.
     */
    var eventLoopJob: Job? = null
    var eventLoopGeneration = 0L

    /**
     * Each launched frame flow captures this value and stays valid only while it is unchanged;
     * cancelLiveViewJob increments it to invalidate the flow.
     */
    @Volatile
    var liveViewGeneration = 0L
    var liveViewJob: Job? = null

    /**
     * Written by the live-view collector and returned as-is by getLiveViewFrame; cancelLiveViewJob
     * resets it to null.
     */
    @Volatile
    var latestLiveViewFrame: ByteArray? = null
    val busy = AtomicBoolean(false)

    /**
     * Checked after bootstrap and after each initial query to trigger stopWorker; onTransportReady
     * clears it.
     */
    @Volatile
    var workerFailed = false
    /**
     * Makes stopWorker a one-shot until onTransportReady clears the flag again.
     */
    var shuttingDown = false

    /**
     * Set only after closeRuntime closes the USB connection; isSessionOpen reports its negation.
     */
    @Volatile
    var connectionReleased = false
    /**
     * Null until bootstrap sets it; StoreAdded and StoreRemoved replace it inside
     * synchronized(this).
     */
    var storageIds: List<Int>? = null

    /**
     * Selects the event pair onEvent accepts: 0x4002/0x400D when 0, and 0xC101/0xC102 for any
     * other value.
     */
    @Volatile
    var captureDestination = 0

    /** GetEvent 解析出的事件去向；首批查询通过后才装上，停止时卸下 */
    @Volatile
    var eventCallback: ((Int, Int) -> Unit)? = null
    val allowStorageless = true
    val liveViewSession = LiveViewSession().apply { state = SessionState.STOP }
    val liveViewMutex = Mutex()
    val liveViewFramePending = AtomicBoolean(false)
    val pendingObjectHandles = LinkedHashSet<Long>()
    val protocolProfile = ProtocolProfile.COMPETITOR_BASE

    // 对象句柄查询：JPEG(0x3801) 与 0x3000 两种格式
    override suspend fun sendOpenCommand(storageId: Int): Any = commandChannel().runAction(
        NikonGetHandlesAction(storageId, listOf(0x3801, 0x3000), SUPPORTED_PRODUCT_IDS.contains(device.productId)),
    ) as List<Long>

    override fun createCommandSender(): PtpCommand = NikonGetEventCommand(this)

    override fun getTransferTimeout(): Long = 300L

    /**
     * Returns the last frame seen without waiting, so callers get null whenever live view is
     * stopped or was just cancelled.
     */
    override suspend fun getLiveViewFrame(): ByteArray? = latestLiveViewFrame

    /**
     * Clears storageIds and captureDestination up front so a failed attempt does not keep values
     * from an earlier session.
     */
    override suspend fun bootstrapSession(): Boolean = try {
        storageIds = null
        captureDestination = 0
        FileLogger.i(TAG, "启用 Nikon 能力驱动单 Worker bootstrap: profile=$protocolProfile")
        val bootstrap = commandChannel().runAction(NikonSessionBootstrapAction(allowStorageless)) as NikonSessionBootstrapResult
        // A worker failure shows up in this flag rather than as an exception, so the worker is
        // stopped and false is returned.
        if (workerFailed) {
            stopWorker()
            false
        } else {
            applyDeviceInfo(bootstrap.deviceInfoData)
            supportedProperties.addAll(bootstrap.vendorPropertyCodes)
            // On a probe failure the partly decoded IDs are still used; if those are null,
            // storageIds becomes empty and the log prints "unknown".
            val probedIds = when (val probe = bootstrap.storageProbe) {
                is ObjectHandlesSuccess -> probe.storageIds
                is ObjectHandlesFailure -> {
                    FileLogger.w(
                        TAG,
                        "Nikon bootstrap 未就绪: GetStorageIDs ${probe.kind}, response=0x" +
                            "${"%04X".format(probe.responseCode)}, detail=${probe.detail ?: "none"}",
                    )
                    probe.decodedStorageIds
                }
            }
            storageIds = probedIds ?: emptyList()
            captureDestination = bootstrap.captureDestination
            // isReady is set only on this success path; the failure paths return false without
            // touching it.
            isReady = true
            FileLogger.i(
                TAG,
                "Nikon bootstrap 完成: profile=$protocolProfile, storageIds=" +
                    "${probedIds ?: "unknown"}, applicationMode1Accepted=" +
                    "${bootstrap.playbackUnlocked}, captureDestination=$captureDestination",
            )
            true
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (workerFailed) {
            stopWorker()
        }
        FileLogger.e(
            TAG,
            "Nikon bootstrap 失败: profile=$protocolProfile",
            e,
        )
        false
    }

    override fun getReceiveProfile(): ReceiveProfile {
        val receiveProfile = ReceiveProfile.DEFAULT
        FileLogger.i(
            TAG,
            "Nikon竞品接收配置: VID=0x${"%04X".format(device.vendorId)}, PID=0x${"%04X".format(device.productId)}" +
                ", protocolProfile=$protocolProfile, receiveProfile=$receiveProfile, chunk=16384B",
        )
        return receiveProfile
    }

    /**
     * Pausing the event poller keeps it off the channel during the transfer, and finally resumes
     * it on success, failure or cancellation; fetchThumbnail does the same with 1 as the second
     * argument.
     */
    override suspend fun downloadPhotoWithRetry(objectHandle: Long, expectedSize: Long): ByteArray? {
        eventPoller().pause()
        return try { commandChannel().runAction(ObjectFetchAction(objectHandle, 0)) as ByteArray? }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { FileLogger.e(TAG, "Nikon原图读取失败: handle=0x" + "%08X".format(objectHandle), e); null }
        finally { eventPoller().resume() }
    }

    override suspend fun fetchThumbnail(objectHandle: Long): ByteArray? {
        eventPoller().pause()
        return try { commandChannel().runAction(ObjectFetchAction(objectHandle, 1)) as ByteArray? }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { FileLogger.e(TAG, "Nikon缩略图读取失败: handle=0x" + "%08X".format(objectHandle), e); null }
        finally { eventPoller().resume() }
    }

    // GetObjectInfo(0x1008)，数据不足 52 字节视为无效
    override suspend fun fetchObjectInfoAsync(objectHandle: Long) =
        (commandChannel().runAction(ObjectQueryAction(0x1008, intArrayOf(objectHandle.toInt()))) as CommandResult).let { result ->
            result.data?.takeIf { result.isOk && it.size >= 52 }?.let { parseObjectInfo(objectHandle, it) }
        }

    // GetPartialObject(0x101B)
    override suspend fun readPartialObject(objectHandle: Long, offset: Long, length: Int): ByteArray? {
        // Returns null when the response is not OK or carries no bytes, so callers cannot tell
        // those two cases apart.
        val result = commandChannel().runAction(
            ObjectQueryAction(0x101B, intArrayOf(objectHandle.toInt(), offset.toInt(), length)),
        ) as CommandResult
        val data = result.data
        return if (data != null && result.isOk && data.isNotEmpty()) data else null
    }

    /**
     * No command is sent; the stored IDs, or an empty list, are returned.
     */
    override suspend fun closeSessionAsync(): Any = storageIds ?: emptyList<Int>()

    /**
     * Uses an empty list when bootstrap never produced IDs.
     */
    suspend fun getStorageIds() = commandChannel().runAction(NikonSessionAction.QueryStorageInfo(storageIds ?: emptyList()))

    // 存在有效存储时为 0，否则在允许无存储时为 1
    fun resolveStorageDefault(storageIds: List<Int>): Int =
        if (storageIds.any { (it and 0xffff) != 0 && it != 0x80000001.toInt() }) {
            // For example, [0x00010001] has a nonzero low half and gives 0, while [0x00010000] or
            // [0x80000001] count as no storage and give 1 because allowStorageless is true.
            0
        } else if (allowStorageless) {
            1
        } else {
            0
        }

    /**
     * Called both by the transport listener and by eventCallback, so it has to tolerate running on
     * the event-loop thread.
     */
    fun onEvent(eventCode: Int, param: Int) {
        when (eventCode) {
            // ObjectAdded / 0xC101
            0x4002, 0xC101 -> {
                // This compares two booleans. With captureDestination 1, 0x4002 gives true ==
                // false and is dropped, while 0xC101 gives false == false and is emitted.
                if ((eventCode == 0x4002) == (captureDestination == 0)) {
                    // Masks the handle to unsigned 32 bits, so param -1 becomes 0xFFFFFFFF instead
                    // of a negative Long.
                    eventPoller().emitEvent(
                        EventType.OBJECT_ADDED,
                        ObjectAddedPayload(param.toLong() and 0xFFFFFFFFL, generation, eventCode),
                    )
                }
            }
            // ObjectRemoved
            0x4003 -> eventPoller().emitEvent(EventType.OBJECT_REMOVED, param.toLong() and 0xFFFFFFFFL)
            // StoreAdded
            0x4004 -> {
                // The lock covers the read-modify-write of storageIds; a duplicate ID is not
                // appended twice.
                synchronized(this) {
                    val ids = storageIds ?: emptyList()
                    storageIds = if (param !in ids) ids + param else ids
                }
                eventPoller().emitEvent(EventType.STORAGE_CHANGED, param)
                // While the destination is 1, a newly added store enqueues a switch of the
                // recording media to 0.
                if (captureDestination == 1) {
                    val reason = "0x90C7 StoreAdded(0x" + "%08X".format(param) + ")"
                    if (captureDestination == 0) {
                        return
                    }
                    commandChannel().enqueue(NikonRecordingMediaCommand(0, this, reason))
                }
            }
            // StoreRemoved
            0x4005 -> {
                // The filtered list is both stored and returned from the lock, so the check below
                // sees exactly what was written.
                val updated = synchronized(this) {
                    (storageIds ?: emptyList()).filterNot { it == param }.also { storageIds = it }
                }
                eventPoller().emitEvent(EventType.STORAGE_CHANGED, param)
                // Example: removing the only card 0x00010001 with destination 0 leaves an empty
                // list, resolveStorageDefault returns 1, and a switch to 1 is enqueued because it
                // differs.
                if (updated.none { (it and 0xffff) != 0 && it != 0x80000001.toInt() } && captureDestination != 1) {
                    val nextDestination = resolveStorageDefault(updated)
                    val reason = "0x90C7 StoreRemoved(0x" + "%08X".format(param) + ")"
                    if (captureDestination != nextDestination) {
                        commandChannel().enqueue(NikonRecordingMediaCommand(nextDestination, this, reason))
                    }
                }
                // Requests the same property re-query that DevicePropChanged triggers for this
                // parameter.
                if (param == 0x5004) {
                    commandChannel().enqueue(NikonPropertyQueryCommand(this, param))
                }
            }
            // DevicePropChanged
            0x4006 -> {
                if (param == 0x5004) {
                    commandChannel().enqueue(NikonPropertyQueryCommand(this, param))
                }
            }
            // ObjectInfoChanged
            0x4007 -> eventPoller().emitEvent(EventType.OBJECT_INFO_CHANGED, param.toLong() and 0xFFFFFFFFL)
            // CaptureComplete / 0xC102
            0x400D, 0xC102 -> {
                // Uses the same code/destination pairing as ObjectAdded; after an accepted
                // capture, live view is restarted if it was open.
                if ((eventCode == 0x400D) == (captureDestination == 0)) {
                    eventPoller().emitEvent(EventType.CAPTURE_COMPLETE, null)
                    if (liveViewSession.liveViewOpen) {
                        commandChannel().enqueue(StartLiveViewCommand(liveViewSession, supportedProperties.contains(0xD1B4), {}, {}))
                    }
                }
            }
            else -> FileLogger.v(TAG, "0x90C7 未处理事件: 0x" + "%04X".format(eventCode))
        }
    }

    /** 0x90C7 数据：UINT16 事件数，随后每个事件 UINT16 代码 + UINT32 参数，逐个交给 [eventCallback]。 */
    fun parseNikonEvents(data: ByteArray) {
        // Example: bytes 01 00 02 40 78 56 34 12 give count 1, code 0x4002 and param 0x12345678.
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        if (buffer.remaining() < 2) return
        repeat(buffer.short.toInt() and 0xFFFF) {
            // Here return leaves the whole function, so a truncated buffer drops the declared
            // events that remain; while eventCallback is null, every parsed event is dropped.
            if (buffer.remaining() < 6) return
            eventCallback?.invoke(buffer.short.toInt() and 0xFFFF, buffer.int)
        }
    }

    // 仅在相机返回 OK(0x2001) 时更新采集目的地
    suspend fun applyCaptureDestination(session: CommandChannel, storageId: Int) {
        // Only response 0x2001 changes the stored destination; other codes leave it as it was.
        val response = MediaAction(storageId, 0).execute(session) as Int
        if (response == 0x2001) captureDestination = storageId
    }

    /**
     * Resets the failure, shutdown and release flags for a new transport before any event can be
     * delivered.
     */
    override fun onTransportReady() {
        workerFailed = false
        shuttingDown = false
        connectionReleased = false
        transport.eventListener = { code: Int, param: Int -> onEvent(code, param) }
        if (transport.interruptEndpoint != null) {
            val currentGeneration = generation
            val running = eventLoopJob
            // Returns without relaunching when a live loop already serves this generation, so
            // repeated calls do not start a second reader.
            if (running != null && running.isActive && eventLoopGeneration == currentGeneration) {
                return
            }
            eventLoopJob?.cancel()
            eventLoopGeneration = currentGeneration
            // Captures the transport at launch so the loop keeps using that instance even if the
            // property later changes.
            val transport = transport
            eventLoopJob = managerScope.launch(Dispatchers.IO) {
                transport.runEventLoop(this@NikonCameraManager, currentGeneration)
            }
        }
    }

    /**
     * The first GetEvent runs before eventCallback is installed, so events parsed from that batch
     * are not dispatched; either failure check throws after stopping the worker.
     */
    override suspend fun runInitialQueries() {
        commandChannel().submitCommand(NikonGetEventCommand(this), null)
        if (workerFailed) {
            stopWorker()
        }
        if (workerFailed) throw IllegalStateException("Nikon worker failed during initial GetEvent")
        eventCallback = { code: Int, param: Int -> onEvent(code, param) }
        commandChannel().submitCommand(NikonPropertyQueryCommand(this, 0x5004), null)
        if (workerFailed) {
            stopWorker()
        }
        if (workerFailed) throw IllegalStateException("Nikon worker failed during initial property query")
    }

    /**
     * Only ObjectAddedPayload is unpacked into handle, generation and raw event code; other
     * payloads go to the base conversion unchanged.
     */
    override fun toCameraEvent(eventType: EventType, payload: Any?): CaptureEvent {
        val added = payload as? ObjectAddedPayload ?: return super.toCameraEvent(eventType, payload)
        val handle = added.objectHandle
        return super.toCameraEvent(eventType, handle).copy(
            generation = added.connectionGeneration,
            handle = handle,
            propertyCode = added.rawEventCode,
        )
    }

    /**
     * The lambdas let the action read the manager's state when it runs; prepared becomes true only
     * if the action calls one of the last two callbacks, otherwise false is returned.
     */
    suspend fun prepareMediaTransfer(): Boolean {
        var prepared = false
        val action = MediaAction(
            supportedOperations,
            { workerFailed },
            { captureDestination },
            { storageIds ?: emptyList() },
            { stopWorker() },
            { destination: Int ->
                captureDestination = destination
                prepared = true
            },
            { prepared = true },
        )
        commandChannel().runAction(action)
        return prepared
    }

    /**
     * The mutex serializes start and stop; moving to STARTING before submitting makes a second
     * concurrent start return false.
     */
    override suspend fun startLiveView(): Boolean = liveViewMutex.withLock {
        // 需支持 StartLiveView(0x9201) 且当前未在运行
        if (!supportedOperations.contains(0x9201) || liveViewSession.state != SessionState.STOP) {
            return@withLock false
        }
        liveViewSession.state = SessionState.STARTING
        var started = false
        // The commands run their action at every start/stop: the worker's failure teardown (stopWorker, which
        // closes the session through this same channel) doesn't belong there.
        commandChannel().submitCommand(
            StartLiveViewCommand(
                liveViewSession,
                supportedProperties.contains(0xD1B4),
                {},
                { started = true },
            ),
            null,
        )
        // The collector launches only when the session actually opened and no active job exists;
        // its predicate ends the flow once liveViewGeneration moves on.
        if (liveViewSession.liveViewOpen) {
            val running = liveViewJob
            if (running == null || !running.isActive) {
                val frameGeneration = liveViewGeneration
                val frames = LiveViewFrameFlow(this) { liveViewGeneration == frameGeneration }
                    .filter { liveViewSession.liveViewOpen }
                liveViewJob = managerScope.launch(Dispatchers.IO) {
                    frames.collect { frame -> latestLiveViewFrame = frame }
                }
            }
        }
        // started is true only if the command invoked its second callback.
        started
    }

    /**
     * The job is cancelled even when the state is already STOP, and that case returns true without
     * sending a command.
     */
    override suspend fun stopLiveView(): Boolean = liveViewMutex.withLock {
        cancelLiveViewJob()
        if (liveViewSession.state == SessionState.STOP) {
            return@withLock true
        }
        var stopped = false
        commandChannel().submitCommand(
            StopLiveViewCommand(liveViewSession, {}, { stopped = true }),
            null,
        )
        stopped
    }

    /**
     * Bumping the generation and clearing liveViewOpen first makes the flow's filter and predicate
     * reject further frames before cancel and join wait for the job to end.
     */
    suspend fun cancelLiveViewJob() {
        liveViewGeneration += 1L
        liveViewSession.liveViewOpen = false
        liveViewJob?.cancel()
        liveViewJob?.join()
        liveViewJob = null
        liveViewFramePending.set(false)
        latestLiveViewFrame = null
    }

    /**
     * captureDestination resets to 0 only when the vendor close returns 0x2001; releasing
     * interface 0 is best-effort, and the connection is closed even if that release throws.
     */
    override suspend fun closeRuntime() {
        val result = commandChannel().runAction(NikonSessionAction.CloseSession) as SessionCloseResult
        if (result.vendorCloseResponse == 0x2001) {
            captureDestination = 0
        }
        FileLogger.i(
            TAG,
            "Nikon关闭序列完成: D10B=0x" + "%04X".format(result.vendorCloseResponse) +
                ", CloseSession=0x" + "%04X".format(result.closeSessionResponse),
        )
        val connection = usbConnection
        if (connection != null) {
            try {
                if (device.interfaceCount > 0) {
                    connection.releaseInterface(device.getInterface(0))
                }
            } catch (e: Exception) {
                FileLogger.w(TAG, "Nikon关闭时释放接口失败，继续关闭USB", e)
            }
            connection.close()
            connectionReleased = true
        }
    }

    override fun supportsEventChannel(): Boolean = true

    fun isSessionOpen(): Boolean = !connectionReleased

    override suspend fun isTransportAlive(): Boolean = false

    fun supportsDataRetry(): Boolean = false

    /**
     * Unlike sendOpenCommand, this asks only for format 0x3801 and logs the count it gets back.
     */
    suspend fun listJpegObjects(storageId: Int): List<Long> {
        val result = commandChannel().runAction(
            NikonGetHandlesAction(storageId, listOf(0x3801), SUPPORTED_PRODUCT_IDS.contains(device.productId)),
        ) as List<Long>
        FileLogger.i(
            TAG,
            "Nikon JPEG枚举: storage=0x" + storageId.toString(16) + ", format=0x3801, count=" + result.size,
        )
        return result
    }

    /**
     * Cancels the event loop and removes the callback before closeRuntime, so no new events are
     * dispatched while the session closes.
     */
    suspend fun stopWorker() {
        if (shuttingDown) return
        shuttingDown = true
        eventLoopJob?.cancel()
        eventLoopJob = null
        eventLoopGeneration = 0L
        eventCallback = null
        closeRuntime()
        isReady = false
    }

    /**
     * Stops the event loop, live view and callback before stopping the command channel, then hands
     * over to the base close.
     */
    override suspend fun onClosed() {
        eventLoopJob?.cancel()
        eventLoopJob = null
        eventLoopGeneration = 0L
        cancelLiveViewJob()
        eventCallback = null
        commandChannel().stop()
        super.onClosed()
    }

    companion object {
        private const val TAG = "NikonCameraManager"
        /**
         * Passed to NikonGetHandlesAction as a flag that tells whether the connected device's
         * product ID is in this set.
         */
        val SUPPORTED_PRODUCT_IDS = setOf(0x0430, 0x042B)
    }
}
