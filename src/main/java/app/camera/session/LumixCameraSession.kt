/*
 * Runs a USB PTP session with a Panasonic camera on top of PtpCamera and decides at start-up
 * whether to use the vendor save-target card mode or plain PTP card browsing. Nearly every camera
 * command goes through runSerialized, which holds ioLock; pauseOperations can also keep that lock
 * held across calls until resumeOperations runs. Events passed to handleEvent become LumixCapture
 * items on captureDispatcher, stamped with a per-handle revision from handleRevisions. handleCache
 * tracks one load range per handle and only accepts it while the generation and revision still
 * match. disconnect sets closed first, then cancels loads and jobs, releases any pause, and hands
 * off to the superclass.
 */
package app.camera.session

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import app.camera.CameraBrand
import app.camera.PhotoInfo
import app.camera.UsbCameraSession
import com.example.paimalink.util.FileLogger
import f4.ItemLoader
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import app.transfer2.StreamTarget
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * imageReader is only called for 0xC109 events in vendor RAM mode; handleChangedListener receives
 * the handle and current generation on ObjectRemoved; sessionLostCallback fires when start-up
 * finds no usable interrupt endpoint or no card path.
 */
class LumixCameraSession(
    device: UsbDevice,
    private val imageReader: suspend (LumixCameraSession, Long) -> PhotoInfo?,
    reporter: LumixStateStore,
    file: File,
    private val handleChangedListener: (Long, Long) -> Unit,
    internal val sessionLostCallback: () -> Unit
) : PtpCamera(
    device,
    CameraBrand.PANASONIC,
    CameraBrandConfig.PANASONIC
) {

    companion object {
        /**
         * The two storage IDs that probeSlot queries with the extended form, and that resolveSlots
         * falls back to when the camera's own list shows no present slot.
         */
        val SLOT_CODES = listOf(0x00010001, 0x00020001)

        /** Returns null for blank, all-zero or placeholder serials. */
        @JvmStatic
        fun cleanSerial(serial: String?): String? {
            // Trims before every check, so a serial of spaces becomes empty and returns null. "
            // 0000 " is all zeros and gives null; "n/a" upper-cases to "N/A" and gives null; any
            // other value comes back trimmed in its original case.
            val value = serial?.trim() ?: return null
            if (value.isEmpty() || value.all { it == '0' }) return null
            val invalidSerials = setOf("UNKNOWN", "NONE", "N/A")
            val upper = value.uppercase()
            return if (upper in invalidSerials) null else value
        }
    }

    /** Capture-panel cards that screens register; [optionsState] holds the last published list. */
    inner class PanelCards {
        val options: MutableList<ServicePair> = mutableListOf()
        val optionsState = OptionsState()
        // Started by the first screen that registers a card; logs which card is on top.
        val updater: Job = managerScope.launch(start = CoroutineStart.LAZY) {
            optionsState.cards.collect { cards -> FileLogger.d("LumixCameraSession", "面板卡片: ${cards.size}, 当前=${cards.firstOrNull()}") }
        }
    }

    class OptionsState {
        /**
         * Being a StateFlow, publishing a list equal to the current one does not re-notify
         * collectors, so the updater's log only sees changed lists.
         */
        val cards = MutableStateFlow<List<ServicePair>>(emptyList())
        fun publish(list: List<ServicePair>) {
            cards.value = list
        }
    }

    val panelCards = PanelCards()

    /** Runs session tasks one at a time, after any command already running. */
    inner class CommandQueue {
        // Waits on ioLock like any other command and throws CancellationException once the session
        // is closed, so a task queued behind a close never runs.
        suspend fun execute(task: suspend () -> Unit) = runSerialized { task() }
    }

    internal val commandQueue = CommandQueue()

    /**
     * The save-target controller gets the normalised model as its restore key, which stays null
     * until bootstrapSession matches the model pattern, and sends its commands through
     * sendCommandLogged.
     */
    private val cardSlots = SaveTargetController(reporter, ::targetRestoreKey) { op, params, data, expectData ->
        sendCommandLogged(op, params, data, expectData)
    }
    /**
     * Receives captures from handleEvent, from retryFailedCardReads and from handleCache loads;
     * disconnect cancels and joins its worker.
     */
    private val captureDispatcher = MTPImportScreenUpdater(managerScope, file, sessionLostCallback)
    /**
     * Only bumpRequestCounter increments it; it is read through failureCount.
     */
    private val counterFlow = MutableStateFlow(0)

    /** Card photos whose read failed, by handle; the capture alerts offer to read them again. */
    @JvmField val failedCardReads = MutableStateFlow<Map<Long, LumixCapture>>(emptyMap())

    /** Queues every failed card read again, marked as a retry, and clears the list. */
    fun retryFailedCardReads() {
        // The values are taken before the map is cleared, so the launched retries iterate the old
        // set; the retries run in managerScope, so this returns at once.
        val failed = failedCardReads.value.values
        failedCardReads.value = emptyMap()
        managerScope.launch { failed.forEach { captureDispatcher.execute(it.copy(cardReadRetry = true)) } }
    }

    val scope: CoroutineScope get() = managerScope

    /** Hands the queued captures to [handler] one at a time until the capture queue closes. */
    suspend fun collectCaptures(handler: suspend (LumixCapture) -> Unit) {
        // dispatch returns false once the capture queue is closed, which ends the loop; the body
        // does nothing.
        while (captureDispatcher.dispatch(handler)) Unit
    }

    /** The queued captures as a shared flow. */
    val captureSource by lazy { SerialHashProvider(0, this)() as CaptureSource }

    /** The device serial's SHA-256 hex digest, "lumix" without a serial. */
    val serialHash by lazy { SerialHashProvider(1, this)() as String }

    val failureCount: StateFlow<Int> = counterFlow.asStateFlow()
    /**
     * The loader is a validity check: a load counts only while the session is open, the generation
     * is unchanged and the handle's revision still equals the one it started with. For example, a
     * load for handle 7 at revision 0 stops passing once ObjectRemoved raises handle 7 to revision
     * 1. registerHandle also uses it as its gate.
     */
    private val handleCache: ItemLoader<Long, Long> = ItemLoader(
        scope = managerScope,
        loader = { generation: Long, handle: Long, revision: Long ->
            !closed && generation == this@LumixCameraSession.generation && getHandleRevisionNow(handle) == revision
        },
        send = captureDispatcher::execute
    )
    val handleStates = handleCache.entryRevisionsState
    /**
     * Counts the handles that currently have a load range, as a flow.
     */
    val downloadCount by lazy { handleStates.map { it.size } }
    internal val targetFlow = cardSlots.target
    internal val activeHandles: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    private val transferCounter = AtomicInteger(0)
    internal val transferMutex = Mutex()
    /**
     * Per-handle revision counters; a missing key means revision 0, and each ObjectRemoved raises
     * it by one.
     */
    private val handleRevisions = ConcurrentHashMap<Long, Long>()

    /**
     * Written only by resolveSlots, and kept when the slot list could not be read and nothing was
     * found; resolveSlots(useNow = true) trusts it without probing again.
     */
    @Volatile
    internal var presentSlots: List<Int> = emptyList()
    /**
     * Only guards the write of paused inside pauseOperations.
     */
    private val pauseStateMutex = Mutex()
    /**
     * Serialises camera I/O via runSerialized, restoreAndClose and closeRuntime; a pause keeps it
     * held.
     */
    private val ioLock = Mutex()
    /**
     * Makes pause and resume exclusive, so ioLock is locked at most once by a pause and unlocked
     * at most once by a resume.
     */
    private val pauseMutex = Mutex()
    internal val sessionMutex = Mutex()
    val saveTargetName by lazy { targetFlow.map { it?.name } }
    /**
     * sendAfLock is called while ioLock is already held, and kotlinx Mutex is not reentrant, so
     * this sender must not go through runSerialized.
     */
    internal val liveView = CameraCapabilities(supportedOperations as LinkedHashSet<Int>) { op, params, data, expectData ->
        sendCommandRaw(op, params, data, expectData)
    }

    /**
     * Chooses which event queues captures: 0x4002 in standard mode, 0xC108 in vendor mode. It is
     * only set once runInitialQueries has decided.
     */
    @Volatile
    internal var vendorSession = false

    /**
     * The interrupt-reader job started by runInitialQueries; isPtpReady reports not ready when it
     * is missing or finished while the session is open.
     */
    private var pollJob: Job? = null

    @Volatile
    internal var sessionOpen = false

    /** The camera-side session is open and not closed. */
    val isOpen: Boolean get() = sessionOpen && !closed

    @Volatile
    private var paused = false

    /**
     * Set when the restored target is RAM; gates the 0xC109 branch of handleEvent.
     */
    @Volatile
    private var ramAvailable = false

    @Volatile
    private var bothAvailable = false

    @Volatile
    internal var sessionJob: Job? = null

    /**
     * Set by disconnect, and by restoreAndClose only when the restore succeeded; after that
     * runSerialized refuses every task.
     */
    @Volatile
    internal var closed = false

    private var model: String? = null

    private fun targetRestoreKey(): String? = model

    suspend fun handleEvent(event: LumixCapture) {
        FileLogger.d("Lumix", "Lumix event=0x${event.eventCode.toString(16)} handle=${event.handle}")
        when (event.eventCode) {
            // PTP ObjectAdded
            0x4002 -> if (!vendorSession) {
                // Stamps the handle's current revision as cardEpoch, so a later removal makes this
                // capture's load stale.
                captureDispatcher.execute(event.copy(cardEpoch = getHandleRevisionNow(event.handle)))
            }
            // PTP ObjectRemoved
            0x4003 -> {
                // Example: handle 42 at revision 0 moves to 1; the load range ending at 0 is
                // released, and the listener gets 42 with the current generation. A later
                // ObjectAdded for 42 is stamped 1.
                val appRevision = getHandleRevisionNow(event.handle)
                handleRevisions[event.handle] = appRevision + 1L
                releaseHandle(event.handle, appRevision)
                handleChangedListener.invoke(event.handle, generation)
            }
            0xC108 -> if (vendorSession) {
                captureDispatcher.execute(event.copy(cardEpoch = getHandleRevisionNow(event.handle)))
            }
            0xC109 -> if (vendorSession && ramAvailable) {
                // Cancellation is rethrown so a shutdown is not counted as a failure; any other
                // error bumps failureCount and drops the event. A null result also drops it,
                // without counting.
                val stored = try {
                    imageReader.invoke(this, event.handle)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    FileLogger.e("Lumix", "Lumix RAM \u539f\u56fe\u4fdd\u5b58\u5931\u8d25 handle=${event.handle}", error)
                    bumpRequestCounter()
                    null
                }
                if (stored == null) return
                captureDispatcher.execute(event.copy(storedRam = stored))
            }
        }
    }

    /**
     * Removes the entry only when its range ends at the given epoch, so a stale release cannot
     * drop a newer registration. It locks handleCache like registerHandle and disconnect.
     */
    fun releaseHandle(handle: Long, epoch: Long) {
        synchronized(handleCache) {
            val current = handleCache.entries[handle]
            if (current == null || current.end != epoch) return
            handleCache.entries.remove(handle)?.job?.cancel()
            handleCache.entryRevisions.value = handleCache.entryRevisions.value - handle
        }
    }

    override suspend fun closeSessionAsync() = runSerialized { super.closeSessionAsync() }

    /** Starts [target] on the IO dispatcher and returns once it has signalled readiness or finished. */
    suspend fun launchTask(scope: CoroutineScope, target: StreamTarget): Job {
        val ready = CompletableDeferred<Unit>()
        val job = scope.launch(Dispatchers.IO) {
            target.run(this@LumixCameraSession, ready)
        }
        job.invokeOnCompletion { ready.complete(Unit) }
        try {
            ready.await()
        } catch (error: CancellationException) {
            job.cancel()
            throw error
        }
        return job
    }

    override suspend fun sendOpenCommand(storageId: Int) = runSerialized { super.sendOpenCommand(storageId) }

    /** Takes the I/O lock and keeps it held until [resumeOperations] is called. */
    suspend fun pauseOperations() {
        // If the paused write is interrupted, the finally releases ioLock so it is not left
        // locked. Otherwise the lock stays held past this call, blocking every runSerialized,
        // until resumeOperations or disconnect.
        pauseMutex.withLock {
            if (paused || closed) return
            ioLock.lock()
            try {
                pauseStateMutex.withLock {
                    paused = true
                }
            } finally {
                if (!paused) ioLock.unlock()
            }
        }
    }

    override suspend fun fetchObjectInfoAsync(handle: Long) = runSerialized { super.fetchObjectInfoAsync(handle) }

    suspend fun restoreAndClose(): Boolean {
        // Joins the session job before locking. While paused this waits until a resume.
        sessionJob?.cancelAndJoin()
        return ioLock.withLock {
            if (closed || usbDetached) return@withLock false
            liveView.sendAfLock()
            val restored = cardSlots.restoreIfNeeded(true)
            // closed is set only on a successful restore, so a failed restore leaves the session
            // usable and returns false.
            if (restored) closed = true
            restored
        }
    }

    suspend fun resolveSlots(
        checkEnabled: Boolean,
        useNow: Boolean = false,
        now: Int? = null,
        askDeviceList: Boolean = false
    ): CameraCapability {
        // Builds a status per slot, then derives the result. PRESENT if any slot is present.
        // ABSENT only if the list was read and no slot is UNKNOWN. Otherwise UNKNOWN. An empty
        // list (no storage response) with no probes therefore gives ABSENT, while an unreadable
        // list gives UNKNOWN.
        val slotList = readSlotList()
        val statuses = LinkedHashMap<Int, CameraCapability>()
        for (slot in slotList ?: emptyList()) {
            statuses[slot] = if (useNow && slot in presentSlots) {
                CameraCapability.PRESENT
            } else {
                probeSlot(slot, checkEnabled)
            }
        }
        // Adds the caller's current slot only if it is one of SLOT_CODES and the list did not
        // already cover it.
        if (checkEnabled && now != null && now in SLOT_CODES && !statuses.containsKey(now)) {
            statuses[now] = probeSlot(now, true)
        }
        // Probes every SLOT_CODES entry not yet seen when the caller asks, or when nothing is
        // present yet, including when the list could not be read.
        if (checkEnabled && (askDeviceList || !statuses.values.contains(CameraCapability.PRESENT))) {
            for (slot in SLOT_CODES) {
                if (!statuses.containsKey(slot)) statuses[slot] = probeSlot(slot, true)
            }
        }
        val present = statuses.filterValues { it == CameraCapability.PRESENT }.keys.toList()
        if (present.isNotEmpty() || slotList != null) {
            presentSlots = present
        }
        return when {
            present.isNotEmpty() -> CameraCapability.PRESENT
            slotList != null && !statuses.values.contains(CameraCapability.UNKNOWN) -> CameraCapability.ABSENT
            else -> CameraCapability.UNKNOWN
        }
    }

    override suspend fun readPartialObject(handle: Long, offset: Long, length: Int) =
        runSerialized { super.readPartialObject(handle, offset, length) }

    suspend fun probeSlot(slot: Int, withSub: Boolean): CameraCapability {
        // The extended query is used only for SLOT_CODES with withSub; other slots get a plain
        // storage-info request.
        val extended = withSub && slot in SLOT_CODES
        // 0x1007 GetNumObjects, 0x1005 GetStorageInfo
        val opCode = if (extended) 0x1007 else 0x1005
        val params = if (extended) intArrayOf(slot, 0, 0) else intArrayOf(slot)
        val result = transport.transaction(
            opcode = opCode,
            params = params,
            expectData = true,
            timeoutMs = 5000
        )
        FileLogger.i("Lumix", "Lumix \u5361\u69fd=0x${slot.toString(16)} response=0x${result.responseCode.toString(16)}")
        // 0x2008 Invalid_StorageID, 0x2013 Store_Not_Available
        if (result.responseCode == 0x2008 || result.responseCode == 0x2013) return CameraCapability.ABSENT
        val data = result.data?.takeIf { result.isOk } ?: return CameraCapability.UNKNOWN
        val readerBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        if (extended) {
            // The extended reply must be a count followed by exactly that many 32-bit entries;
            // with 12 bytes and a count of 2, 2*4 equals 12-4, so PRESENT. The size check runs
            // first, so the int read never underflows.
            if (data.size >= 4 && readerBuffer.int.toLong() * 4 == data.size.toLong() - 4L) {
                return CameraCapability.PRESENT
            }
            return CameraCapability.UNKNOWN
        }
        // Reads the first 16-bit field of the storage info.
        if (data.size < 2) return CameraCapability.UNKNOWN
        // Storage type: 1 fixed ROM, 3 fixed RAM, 4 removable RAM
        return when (readerBuffer.short.toInt()) {
            1, 3 -> CameraCapability.ABSENT
            4 -> CameraCapability.PRESENT
            else -> CameraCapability.UNKNOWN
        }
    }

    fun registerHandle(handle: Long, epoch: Long) {
        // Reads generation once, so the gate and the new range use the same value.
        val generation = generation
        synchronized(handleCache) {
            if (!handleCache.loader(generation, handle, epoch)) return
            var current = handleCache.entries[handle]
            // Keeps the existing range only when both generation and epoch match; otherwise
            // cancels its job and installs a new range. A load is launched in both cases.
            if (current == null || current.start != generation || current.end != epoch) {
                current?.job?.cancel()
                current = TransferRange(generation, epoch)
                handleCache.entries[handle] = current
                handleCache.entryRevisions.value = handleCache.entryRevisions.value + (handle to epoch)
            }
            handleCache.launchLoad(handle, current, false)
        }
    }

    fun getRetryCount(): Int {
        val usbInterface = UsbCameraSession.findCameraInterface(device) ?: return 0
        return usbInterface.id
    }

    fun bumpRequestCounter() {
        // No increments after close. The compare-and-set loop retries when another thread changed
        // the value in between, so concurrent bumps are not lost.
        if (closed) return
        while (true) {
            val current = counterFlow.value
            if (counterFlow.compareAndSet(current, current + 1)) return
        }
    }

    override suspend fun getDeviceInfoAttempt() = runSerialized { super.getDeviceInfoAttempt() }

    suspend fun readSlotList(): List<Int>? {
        // 0x1004 GetStorageIDs
        val result = transport.transaction(
            opcode = 0x1004,
            expectData = true
        )
        // No-storage gives an empty list, meaning no slots; null means the reply could not be
        // read, and resolveSlots treats the two differently.
        if (result.responseCode == 0x2013) return emptyList()
        val data = result.data
        if (data == null || !result.isOk || data.size < 4) return null
        val readerBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val count = readerBuffer.int
        // The count must be 0 to 100 and the payload must be exactly count*4 bytes, or the whole
        // reply is rejected.
        if (count !in 0..100 || readerBuffer.remaining() != count * 4) return null
        // Duplicates are removed, as are 0xFFFFFFFF and IDs whose low 16 bits are zero; for
        // example, 0x00020000 is dropped and 0x00010001 kept.
        return List(count) { readerBuffer.int }.distinct().filter { it != 0xffffffff.toInt() && (it and 0xffff) != 0 }
    }

    suspend fun resumeOperations() {
        pauseMutex.withLock {
            // A no-op when not paused, so disconnect can call it unconditionally.
            if (paused) {
                paused = false
                ioLock.unlock()
            }
        }
    }

    suspend fun <T> runSerialized(block: suspend () -> T): T =
        ioLock.withLock {
            // closed is checked after the lock is acquired, so a task that waited behind a pause
            // or another command is refused if the session closed meanwhile. The block must not
            // call runSerialized itself, since the lock is not reentrant.
            if (closed) throw CancellationException("Lumix session closed")
            block()
        }

    override suspend fun bootstrapSession(): Boolean {
        super.bootstrapSession()
        // Upper-cased, then the two brand prefixes are stripped in that order. A name that fails
        // MODEL_PATTERN leaves model null, which makes runInitialQueries return early and
        // usesEventChannel true.
        model = deviceModel?.trim()?.uppercase()
            ?.removePrefix("PANASONIC ")?.removePrefix("LUMIX ")?.trim()
            ?.takeIf { SaveTargetController.MODEL_PATTERN.matches(it) }
        return true
    }

    override suspend fun isPtpReady(): Boolean {
        if (!super.isPtpReady()) return false
        if (sessionOpen) {
            val job = pollJob
            if (job == null || !job.isActive) return false
        }
        return true
    }

    override suspend fun runInitialQueries() {
        val modelName = model ?: return
        val endpoint = transport.interruptEndpoint
        // With no interrupt IN endpoint no events can arrive, so the session is reported lost.
        if (endpoint == null || endpoint.direction != UsbConstants.USB_DIR_IN) {
            sessionLostCallback.invoke()
            return
        }
        // && binds before ||, so a device qualifies either through the product ID and model list,
        // or through support for all the save-target operations.
        val vendorCapable = device.productId == 9090 && modelName in SaveTargetController.SUPPORTED_MODELS ||
            supportedOperations.containsAll(SaveTargetController.SAVE_TARGET_OPERATION_CODES)
        var vendor = false
        if (vendorCapable) {
            try {
                vendor = cardSlots.restoreSaveTarget { resolveSlots(true) }
            } catch (error: CancellationException) {
                // On cancellation the runtime is closed under NonCancellable before rethrowing;
                // other errors are logged and fall back to standard mode.
                withContext(NonCancellable) { closeRuntime() }
                throw error
            } catch (error: Exception) {
                FileLogger.w("Lumix", "Lumix \u5361\u6a21\u5f0f\u51c6\u5907\u5931\u8d25", error)
            }
        }
        if (!vendor) {
            if (vendorCapable) {
                // A failed vendor attempt may have left the camera-side session in vendor state,
                // so it is closed and a plain PTP session reopened; failure to reopen is fatal.
                closeRuntime()
                if (!openPtpSession()) {
                    throw IllegalStateException("Lumix standard card session could not be reopened")
                }
            }
            presentSlots = emptyList()
            // Standard card mode needs the ObjectAdded event, all the storage operations and a
            // present card; anything else is treated as card-browser mode and reported as a lost
            // session.
            if (!supportedEvents.contains(0x4002) || !supportedOperations.containsAll(SaveTargetController.STORAGE_OPERATION_CODES) ||
                resolveSlots(false) != CameraCapability.PRESENT
            ) {
                FileLogger.i("Lumix", "Lumix model=$modelName pid=${device.productId} mode=card-browser")
                sessionLostCallback.invoke()
                return
            }
        }
        vendorSession = vendor
        val target = targetFlow.value
        if (target == LumixTarget.RAM) ramAvailable = true
        if (target == LumixTarget.BOTH) bothAvailable = true
        sessionOpen = true
        FileLogger.i(
            "Lumix",
            "Lumix model=$modelName pid=${device.productId} vendor=$vendor target=${targetFlow.value} slots=$presentSlots"
        )
        // The reader loop is handed this generation, so a later generation ends it.
        val generation = generation
        pollJob = managerScope.launch {
            // The loop stops when the generation changes.
            interruptReaderLoop(endpoint, this@LumixCameraSession, generation)
        }
    }

    override suspend fun disconnect() {
        // Set first, so new runSerialized calls and handleCache checks fail while teardown runs.
        closed = true
        synchronized(handleCache) {
            for (entry in handleCache.entries.values) {
                entry.job?.cancel()
            }
            handleCache.entries.clear()
            handleCache.entryRevisions.value = emptyMap()
        }
        sessionJob?.cancelAndJoin()
        // Releases a held pause, so ioLock is free before the poll loop and the superclass shut
        // down.
        resumeOperations()
        pollJob?.cancelAndJoin()
        captureDispatcher.worker.cancelAndJoin()
        super.disconnect()
    }

    suspend fun refreshStorage() = runSerialized { super.closeSessionAsync() }

    override suspend fun downloadPhotoWithRetry(handle: Long, expectedSize: Long) = runSerialized { super.downloadPhotoWithRetry(handle, expectedSize) }

    override suspend fun fetchThumbnail(handle: Long) = runSerialized { super.fetchThumbnail(handle) }

    override fun supportsEventChannel(): Boolean {
        val value = device
        // Returns false only for those two product IDs when the product name ends with "DC-S5";
        // any other device gets true.
        return value.productId != 9090 && value.productId != 9076 || !value.productName.orEmpty()
            .endsWith("DC-S5")
    }

    /**
     * True only when bootstrapSession found no model matching the pattern.
     */
    fun usesEventChannel(): Boolean = model == null

    /** 在 [sessionMutex] 下查询存储卡槽（不查扩展卡槽）；会话未关闭且有卡时为 true。 */
    suspend fun tryEnableCard(): Boolean = sessionMutex.withLock {
        !closed && resolveSlots(false) == CameraCapability.PRESENT
    }

    override suspend fun closeRuntime() {
        try {
            // Runs under ioLock, so it must not be called from inside runSerialized or while
            // paused.
            ioLock.withLock {
                try {
                    if (!liveView.sendAfLock()) {
                        FileLogger.w("Lumix", "Lumix \u505c\u6b62\u5b9e\u65f6\u53d6\u666f\u5931\u8d25")
                    }
                } finally {
                    // Sits in finally and is NonCancellable, so the save target is still restored
                    // when sendAfLock throws or the coroutine is cancelled.
                    val restored = withContext(NonCancellable) { cardSlots.restoreIfNeeded(false) }
                    if (!restored) {
                        FileLogger.w("Lumix", "Lumix \u4fdd\u5b58\u76ee\u6807\u6216\u5382\u5546\u4f1a\u8bdd\u672a\u6062\u590d")
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            FileLogger.w("Lumix", "Lumix \u7ed3\u675f\u5382\u5546\u4f1a\u8bdd\u5931\u8d25", error)
        } finally {
            // The flags are cleared and the superclass runs even when the restore failed.
            sessionOpen = false
            vendorSession = false
            super.closeRuntime()
        }
    }

    override suspend fun startLiveView() = runSerialized { super.startLiveView() }

    override suspend fun stopLiveView() = runSerialized { super.stopLiveView() }

    suspend fun selectStorage(storageId: Int) {
        // Same as sendOpenCommand but discards its result.
        runSerialized { super.sendOpenCommand(storageId) }
    }

    /**
     * A handle never removed reads as revision 0.
     */
    fun getHandleRevisionNow(handle: Long): Long = handleRevisions[handle] ?: 0L
}
