/*
 * Drives a Canon camera over USB on top of the shared CameraManager base. At construction it
 * derives a protocol profile from the USB product ID, and that profile's flags decide which
 * download path, error policy and timeouts later calls use. Most operations are sent to the
 * command channel as actions or queries, and their untyped results are cast back. Bootstrap and
 * the live-view calls update shared fields that later calls read. handleEvents turns raw event
 * payloads into typed emissions on the event bus, while property events are only counted and
 * sampled into the log.
 */
package app.camera.session

import android.hardware.usb.UsbDevice
import app.camera.CameraBrand
import app.channel.EventType
import app.channel.CommandChannel
import app.query.CanonHandleQuery
import app.query.CanonObjectInfoQuery
import canon.CanonModel
import canon.CanonSessionBootstrapResult
import canon.LiveViewStateResult
import canon.TransferResult
import canon.CanonProtocolProfile
import canon.CanonStandardAction
import canon.CanonLiveViewAction
import canon.CanonDownloadImageAction
import canon.CanonSessionBootstrapAction
import canon.CanonRecoveryAction
import canon.CanonEventPollAction
import app.camera.session.CanonGetDeviceInfoAction
import canon.Success as DownloadSuccess
import canon.ProtocolFailure
import canon.TransportFailure
import canon.parseEvents
import canon.ObjectRemoved
import canon.CameraStatus
import canon.ObjectAdded
import canon.ObjectContentChanged
import canon.ObjectInfoChangedEvent
import canon.InnerDevelopRequest
import canon.PropertyChangedEvent
import canon.PropertyDescriptionChangedEvent
import canon.RamObjectRequest
import canon.UnknownResult
import canon.WillSoonShutdown
import camera.ptp.CameraHandoffException
import camera.ptp.CommandResult
import camera.ptp.DataDirection
import camera.ptp.OperationResult
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger
import usb.transport.ReceiveProfile
import java.util.concurrent.CancellationException

/**
 * Canon 统一会话管理器
 */
class CanonCameraManager(device: UsbDevice) : CameraManager(CameraBrand.CANON, device) {

    /**
     * Computed once from the product ID when the manager is built, so every later branch on
     * profile flags sees the same values for the whole lifetime of the manager.
     */
    val profile: CanonProtocolProfile = canonCommonProfile(device)
    /**
     * Filled either by bootstrap, as unsigned 32-bit values, or by closeSessionAsync. Once it is
     * non-null, closeSessionAsync returns it without asking the camera again.
     */
    var storageIds: List<Long>? = null
    /**
     * Holds the evfOutputValue from the last successful live-view action and is fed into the next
     * one. A failed action leaves the previous value in place.
     */
    var activeRating: Int? = null
    /**
     * Running count of property events across all handleEvents calls. It only drives log sampling
     * and is never reset here.
     */
    var eventCount = 0L

    override fun createCommandSender(): PtpCommand =
        CanonEosEventCheckCommand(this)

    override fun getReceiveProfile(): ReceiveProfile {
        // The PID is formatted as four uppercase hex digits for the log only; the returned receive
        // profile is the same for every device and profile.
        val pid = "%04X".format(device.productId)
        val name = profile.name
        val receive = ReceiveProfile.CANON_COMPETITOR
        FileLogger.i(
            "CanonCameraManager",
            "Canon common receive profile: PID=0x$pid, profile=$name, receive=$receive"
        )
        return receive
    }

    override fun getTransferTimeout(): Long = 300L

    override suspend fun bootstrapSession(): Boolean {
        return try {
            // If the result has an unexpected type, the cast throws, the generic catch below
            // handles it, and bootstrap reports false.
            val result = commandChannel().runAction(CanonSessionBootstrapAction(profile)) as CanonSessionBootstrapResult
            applyDeviceInfo(result.deviceInfoData)
            // Masking keeps the IDs unsigned: an Int of -1 becomes 4294967295 (0xFFFFFFFF) rather
            // than a negative Long. Each element must actually be an Int for the cast to succeed.
            storageIds = result.storageIds.map { (it as Int).toLong() and 0xFFFFFFFFL }
            // This parse is used only for the counts in the log; handleEvents parses the same
            // bytes again on its own.
            val parsed = result.initialEventData?.let { parseEvents(it) }
            // Null or empty initial event data is skipped, so handleEvents never runs on an empty
            // payload here.
            result.initialEventData?.takeIf { it.isNotEmpty() }?.let(::handleEvents)
            // The flag is set only after device info, storage IDs and initial events have all been
            // applied. Any exception before this point leaves it untouched.
            bootstrapped = true
            FileLogger.i(
                "CanonCameraManager",
                "Canon bootstrap complete: profile=${profile.name}, storageIds=${result.storageIds}" +
                    ", initialEventBytes=${result.initialEventData?.size ?: 0}" +
                    ", initialEventRecords=${parsed?.records?.size ?: 0}" +
                    ", malformed=${parsed?.malformed ?: false}"
            )
            true
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported as an
            // ordinary bootstrap failure.
            throw error
        } catch (error: Exception) {
            FileLogger.e("CanonCameraManager", "Canon bootstrap failed: profile=${profile.name}", error)
            false
        }
    }

    /**
     * Bootstrap opens the camera session itself, so this step sends nothing and succeeds.
     */
    override suspend fun openPtpSession(): Boolean = true

    override suspend fun onRecoveryNeeded(): Boolean? {
        var recovered: Boolean? = null
        // The recovery action reports its outcome through the callback. The method returns the
        // last value delivered before runAction returns, or null if the callback was never called.
        commandChannel().runAction(CanonRecoveryAction(profile) { recovered = it })
        return recovered
    }

    /** 关闭相机端会话后重做 Canon 会话初始化（bootstrap 自行打开会话）。 */
    suspend fun resetSession(): Boolean {
        // The runtime is closed before bootstrapping again, so storage IDs and device info are
        // reapplied from a fresh bootstrap result.
        closeRuntime()
        return bootstrapSession()
    }

    override suspend fun isPtpReady(): Boolean {
        // Differs from sendReadyCommand only in the last action argument, 0 here and 1 there; both
        // update activeRating only on success.
        val result = commandChannel().runAction(CanonLiveViewAction(profile, activeRating, 0)) as LiveViewStateResult
        if (result.success) activeRating = result.evfOutputValue
        return result.success
    }

    override suspend fun onEventBatch(): Boolean {
        var hasEvents = false
        // Returns true if the poll action invoked its callback at least once, and false otherwise.
        commandChannel().runAction(CanonEventPollAction { hasEvents = true })
        return hasEvents
    }

    override suspend fun downloadPhotoWithRetry(handle: Long, expectedSize: Long): ByteArray? {
        // Profiles without the new command sequence use CanonStandardAction with mode 0, the same
        // action fetchThumbnail calls with mode 1; exceptions from it propagate.
        if (!profile.useNewCommandSequence) {
            return commandChannel().runAction(CanonStandardAction(handle, 0)) as ByteArray?
        }

        // A positive expectedSize is trusted. Otherwise the size comes from an object-info lookup,
        // and if that returns null the download is abandoned with null. For example, an
        // expectedSize of 0 forces the lookup.
        val size = if (expectedSize > 0) expectedSize else {
            fetchObjectInfoAsync(handle)?.size ?: return null
        }
        FileLogger.i(
            "CanonCameraManager",
            "Canon new-sequence composite download: handle=$handle, size=$size, profile=${profile.name}, eos64=false, transferLifecycle=false"
        )
        // Each of the three TransferResult outcomes is handled. Only success yields bytes;
        // protocol and transport failures are logged with their phase and mapped to null.
        return when (val result = commandChannel().runAction(CanonDownloadImageAction(handle, size, profile, null)) as TransferResult) {
            is DownloadSuccess -> result.data
            is ProtocolFailure -> {
                FileLogger.e(
                    "CanonCameraManager",
                    "Canon new-sequence协议下载失败: phase=${result.phase}, response=0x${"%04X".format(result.responseCode)}"
                )
                null
            }
            is TransportFailure -> {
                FileLogger.e(
                    "CanonCameraManager",
                    "Canon new-sequence传输下载失败: phase=${result.phase}, reason=${result.reason}"
                )
                null
            }
        }
    }

    override suspend fun fetchObjectInfoAsync(handle: Long): ObjectInfo? =
        commandChannel().runAction(CanonObjectInfoQuery(this, handle)) as ObjectInfo?

    override suspend fun fetchThumbnail(handle: Long): ByteArray? =
        commandChannel().runAction(CanonStandardAction(handle, 1)) as ByteArray?

    override suspend fun getPropertyValue(code: Int): Any? = null

    override suspend fun isTransportAlive(): Boolean =
        commandChannel().runAction(CanonStorageListQuery()) as Boolean

    /**
     * Despite its name, this lists the object handles on the storage ID given in param, which is
     * logged as eight hex digits (for example 0x00010001).
     */
    override suspend fun sendOpenCommand(param: Int): List<Long> = try {
        FileLogger.i("CanonCameraManager", "获取存储ID=0x${"%08X".format(param)}的对象句柄...")
        (commandChannel().runAction(CanonHandleQuery(this, param)) as List<Long>).also {
            FileLogger.i("CanonCameraManager", "✓ 存储ID=0x${"%08X".format(param)}中有${it.size}个对象")
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        FileLogger.e("CanonCameraManager", "获取对象句柄失败", error)
        // New-sequence profiles propagate the failure, while classic profiles turn it into an
        // empty handle list that looks the same as an empty card.
        if (profile.useNewCommandSequence) throw error else emptyList()
    }

    override suspend fun closeSessionAsync(): List<Long> {
        // A cached storage list short-circuits the query, including a list cached as empty.
        storageIds?.let { return it }
        return try {
            FileLogger.i("CanonCameraManager", "获取存储ID列表...")
            (commandChannel().runAction(CanonStorageListQuery(this)) as List<Long>).also { storageIds = it }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            FileLogger.e("CanonCameraManager", "获取存储ID异常", error)
            // The same failure policy as sendOpenCommand: rethrow on the new sequence, return an
            // empty list on classic profiles. An empty list from this path is not cached.
            if (profile.useNewCommandSequence) throw error else emptyList()
        }
    }

    /**
     * Classic profiles always get 10000. New-sequence profiles get 2000 for error code 1, 3000 for
     * 2, and 10000 for any other code.
     */
    override fun getOpenSessionTimeout(errorCode: Int): Int = if (!profile.useNewCommandSequence) 10_000 else when (errorCode) {
        1 -> 2_000
        2 -> 3_000
        else -> 10_000
    }

    override suspend fun sendReadyCommand(): Boolean =
        (commandChannel().runAction(CanonLiveViewAction(profile, activeRating, 1)) as LiveViewStateResult).also { result ->
            if (result.success) activeRating = result.evfOutputValue
        }.success

    override suspend fun getDeviceInfoAttempt(): CommandResult? {
        val channel = commandChannel()
        // Called first so that storageIds is fetched and cached when it is not cached already.
        val ids = closeSessionAsync()
        return channel.runAction(CanonGetDeviceInfoAction.RecordHandles) as CommandResult?
    }

    suspend fun getObjectHandles(session: CommandChannel, storageId: Int): List<Long> {
        // The request has opcode 0x1007 with parameters storageId, 0, 0, data flowing in, and a
        // 15000 timeout. A non-Success result or missing data throws via requireData.
        val spec = PtpTransactionSpec(
            0x1007, intArrayOf(storageId, 0, 0), DataDirection.IN, null, 15_000
        )
        val result = session.execute(spec)
        return parseObjectHandles(requireData(result, "GetObjectHandles"))
    }

    suspend fun getObjectInfo(session: CommandChannel, handle: Long): ObjectInfo {
        // handle.toInt() keeps the low 32 bits, so a handle of 0xFFFFFFFF travels as the Int -1
        // with the same bit pattern.
        val spec = PtpTransactionSpec(
            0x1008, intArrayOf(handle.toInt()), DataDirection.IN, null, 5_000
        )
        val result = session.execute(spec)
        val data = requireData(result, "GetObjectInfo")
        // A payload that parseObjectInfo cannot turn into an ObjectInfo throws rather than
        // returning null, unlike fetchObjectInfoAsync's contract.
        return parseObjectInfo(handle, data)
            ?: throw CameraHandoffException(message = "GetObjectInfo解析失败: handle=$handle")
    }

    /**
     * Returns data only from a Success that carries a non-null payload. Anything else, including a
     * Success with null data, throws with the response code as four hex digits.
     */
    fun requireData(result: OperationResult, operation: String): ByteArray =
        (result as? Success)?.commandResult?.data
            ?: throw CameraHandoffException(
                message = operation + "失败: response=0x" + "%04X".format(result.commandResult.responseCode)
            )

    fun handleEvents(data: ByteArray) {
        val parsed = parseEvents(data)
        val events = parsed.records
        // A malformed payload is only warned about; the records accepted before the damage are
        // still dispatched below.
        if (parsed.malformed) {
            FileLogger.w(
                "CanonCameraManager",
                "Canon event payload malformed; acceptedRecords=${events.size}, bytes=${data.size}"
            )
        }
        events.forEach { event ->
            when (event) {
                is PropertyChangedEvent, is PropertyDescriptionChangedEvent -> {
                    // 属性事件只计数，仅第 1 条及每第 100 条记录日志
                    eventCount += 1
                    // Logs the 1st, 100th, 200th and later hundredth property events, so for
                    // example the 2nd through 99th are silent.
                    if (eventCount == 1L || eventCount % 100L == 0L) {
                        val property = when (event) {
                            is PropertyChangedEvent -> event.value
                            is PropertyDescriptionChangedEvent -> event.property
                            else -> null
                        }
                        FileLogger.v(
                            "CanonCameraManager",
                            "Canon属性事件已在源头忽略: count=${eventCount}, code=0x${
                                "%04X".format(event.code)
                            }, property=$property"
                        )
                    }
                }

                is ObjectAdded -> {
                    val handle = event.handle
                    // A zero handle is dropped instead of being announced as a new object.
                    if (handle != 0L) events().emit(
                        EventType.OBJECT_ADDED,
                        handle
                    )
                }

                is RamObjectRequest -> {
                    val handle = event.handle
                    if (handle != 0L) {
                        // A RAM object request is reported exactly like ObjectAdded, including the
                        // zero-handle filter.
                        events().emit(EventType.OBJECT_ADDED, handle)
                    }
                }

                is ObjectRemoved -> events().emit(
                    EventType.OBJECT_REMOVED,
                    event.handle
                )

                is ObjectContentChanged -> {
                    FileLogger.i(
                        "CanonCameraManager",
                        "Canon对象内容变化: code=0x${"%04X".format(event.code)}, handle=0x${"%08X".format(event.handle)}, rating=${event.rating}"
                    )
                    val rating = event.rating
                    // With a rating and a nonzero handle, a rating above 0 emits PHOTO_RATED and 0
                    // or less emits PHOTO_UNRATED, each with the pair (handle, rating); rating 3
                    // gives PHOTO_RATED. Every other case falls back to OBJECT_INFO_CHANGED with
                    // the bare handle.
                    if (rating != null && event.handle != 0L)
                        events().emit(
                            if (rating > 0) EventType.PHOTO_RATED else EventType.PHOTO_UNRATED,
                            Pair(
                                event.handle,
                                rating
                            )
                        )
                    else events().emit(
                        EventType.OBJECT_INFO_CHANGED,
                        event.handle
                    )
                }

                is ObjectInfoChangedEvent -> {
                    FileLogger.i(
                        "CanonCameraManager",
                        "Canon对象信息变化: code=0x${"%04X".format(event.code)}, handle=${event.handle?.let { "0x" + "%08X".format(it.toLong()) }}"
                    )
                    // The handle may be null, as the log line above allows, and is emitted as it
                    // is.
                    events().emit(
                        EventType.OBJECT_INFO_CHANGED,
                        event.handle
                    )
                }

                is CameraStatus -> events().emit(
                    EventType.DEVICE_STATUS_CHANGED,
                    event.capturing
                )

                is InnerDevelopRequest -> {
                    // Inner-develop requests are only logged; nothing is emitted and no download
                    // starts.
                    FileLogger.i(
                        "CanonCameraManager",
                        "Canon inner-develop event kept gated: handle=${event.handle}, size=${event.size}, verified=false"
                    )
                }

                is WillSoonShutdown -> FileLogger.i(
                    "CanonCameraManager",
                    "Canon camera reports WillSoonShutdown"
                )

                is UnknownResult -> FileLogger.v(
                    "CanonCameraManager",
                    "Unknown Canon event: 0x${"%04X".format(event.code)}, payload=${event.payloadSize}B"
                )
            }
        }
    }

    companion object {
        /**
         * Derives every profile flag from the product ID through membership in
         * CanonProtocolProfile's code sets plus a few fixed IDs.
         */
        private fun canonCommonProfile(device: UsbDevice): CanonProtocolProfile {
            val pid = device.productId
            val isNewSequence = pid in CanonProtocolProfile.supportedOpCodes
            val isClassic = pid in CanonProtocolProfile.retryOpCodes
            val knownModel = when {
                // This fixed ID is checked before the fallback set, so it maps to R5M2 even if
                // that set also contains it.
                pid == 0x3314 -> CanonModel.R5M2
                pid in CanonProtocolProfile.fallbackOpCodes -> CanonModel.CODEC_A
                else -> CanonModel.DEFAULT
            }
            val capabilities = buildSet {
                if (pid in CanonProtocolProfile.diagnosticOpCodes) add("property-set")
                if (isNewSequence) add("new-sequence-staged")
                if (isClassic) add("eosm-classic")
                if (pid == 0x32E2) add("reduce-disabled")
                if (pid == 0x3146 || pid == 0x32E9) add("card-destination")
                // image-codec is added for every model other than DEFAULT.
                if (knownModel != CanonModel.DEFAULT) add("image-codec")
            }
            return CanonProtocolProfile(
                buildString {
                    append("canon-common")
                    // The tags are joined with "+", and a leading "+" is added, so two tags give
                    // names like "canon-common+new-sequence-staged+image-codec". An empty set
                    // leaves just "canon-common".
                    if (capabilities.isNotEmpty()) append(capabilities.joinToString("+", prefix = "+"))
                },
                pid,
                pid in CanonProtocolProfile.diagnosticOpCodes,
                isNewSequence,
                isClassic,
                pid == 0x32E2,
                when (pid) {
                    // Only the two PIDs tagged card-destination get a nonzero value here, 1 and 2;
                    // every other PID gets 0.
                    0x3146 -> 1
                    0x32E9 -> 2
                    else -> 0
                },
                knownModel,
                if (isClassic) 21 else 1,
                if (isClassic) 2 else 1
            )
        }
    }
}
