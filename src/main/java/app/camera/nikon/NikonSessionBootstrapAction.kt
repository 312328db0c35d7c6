/*
 * Runs a fixed start-up sequence on a PTP camera over a CommandChannel and returns what it learned
 * as a NikonSessionBootstrapResult. The DeviceInfo reply is parsed into a NikonDeviceCapabilities
 * holding the listed operation and property codes. Later steps consult those codes to decide which
 * commands to send. After opening session 1, it probes and switches application modes, reads
 * storage IDs, sets recording media and sets live-view size. A failing GetDeviceInfo or
 * OpenSession, or bad DeviceInfo data, aborts with an exception; later commands go through
 * sendAndLog, which logs failures and lets the sequence continue.
 */
package app.camera.nikon

import app.channel.CommandChannel
import bytes.rU32Array
import camera.ptp.Access
import camera.ptp.Action
import camera.ptp.CameraHandoffException
import camera.ptp.CommandResult
import camera.ptp.DataDirection
import camera.ptp.DelayMode
import camera.ptp.Priority
import camera.ptp.ProtocolError
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success
import camera.ptp.TransportError
import com.example.paimalink.util.FileLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The recordingMedia flag is read only by setRecordingMedia, where it picks the value to write
 * when the storage IDs do not force 0.
 */
class NikonSessionBootstrapAction(private val recordingMedia: Boolean) : Action {
    // Told whether the camera lists the 0x90C7 operation.
    private val onGetEventSupport: (Boolean) -> Unit = {}
    override val priority: Priority = Priority.HIGH
    fun requiresLegacyOpen(): Boolean = false
    val sessionTag: String = "nikon-session-bootstrap"
    override val name: String
        get() = "NikonSessionBootstrapAction"

    /**
     * Commands run in a fixed order. loadVendorPropertyCodes must come before
     * ensureApplicationMode and configureLiveViewSize, because it adds codes to the property set
     * those two test.
     */
    override suspend fun execute(channel: CommandChannel): NikonSessionBootstrapResult {
        val deviceInfo = sendOrThrow(
            channel = channel,
            label = "get_device_info",
            spec = buildCommand(
                operationCode = OPERATION_GET_DEVICE_INFO,
                dataDirection = DataDirection.IN,
                access = Access.RECEIVE_ONLY,
                delayMode = DelayMode.FIXED_ZERO
            )
        )
        // The lambda throws instead of returning a message, so null or empty data surfaces as
        // CameraHandoffException rather than IllegalArgumentException.
        val deviceInfoData = requireNotNull(deviceInfo.data?.takeIf { it.isNotEmpty() }) {
            throw CameraHandoffException("get_device_info_empty", 0, 3)
        }
        // PTP data sets are little-endian, so multi-byte reads below depend on this byte order.
        val buffer = ByteBuffer.wrap(deviceInfoData).order(ByteOrder.LITTLE_ENDIAN)
        require(buffer.remaining() >= 8) { "DeviceInfo header is incomplete" }
        // Skip the fixed 8-byte header and the PTP string that follows it.
        buffer.position(8)
        require(buffer.hasRemaining()) { "PTP string length is missing" }
        // A PTP string starts with a one-byte count of UTF-16 characters, each two bytes. For
        // example, a count of 5 skips 10 bytes, and a count of 0 skips nothing.
        val stringChars = buffer.get().toInt() and 0xFF
        val stringBytes = stringChars * 2
        require(buffer.remaining() >= stringBytes) {
            "PTP string is incomplete: chars=$stringChars, remaining=${buffer.remaining()}"
        }
        buffer.position(buffer.position() + stringBytes)
        require(buffer.remaining() >= 2) { "DeviceInfo FunctionalMode is missing" }
        // FunctionalMode is a UINT16 that is read only to move the position to the arrays.
        buffer.short
        // Three PTP arrays (UINT32 count, UINT16 codes) follow; the second one is not needed.
        val operationCodes = buffer.rU32Array().toMutableSet()
        buffer.rU32Array()
        // The property set stays mutable because loadVendorPropertyCodes adds vendor codes to it
        // in place of a copy.
        val propertyCodes = buffer.rU32Array().toMutableSet()
        val capabilities = NikonDeviceCapabilities(operationCodes, propertyCodes)
        // Session ID 1 is requested. openSession also treats an already-open reply as success.
        openSession(channel, buildCommand(
            operationCode = OPERATION_OPEN_SESSION,
            dataDirection = DataDirection.NONE,
            params = intArrayOf(1),
            access = Access.RECEIVE_ONLY,
            delayMode = DelayMode.FIXED_ZERO
        ))
        onGetEventSupport(OPERATION_GET_EVENT in capabilities.operationCodes)
        val activeCapabilities = capabilities
        // The returned codes go into the result, and as a side effect the same codes are added to
        // activeCapabilities.propertyCodes.
        val vendorPropertyCodes = loadVendorPropertyCodes(channel, activeCapabilities)
        // Only the log line uses this reply; its data and status are discarded.
        sendAndLog(channel, "probe_datetime", buildCommand(
            operationCode = OPERATION_GET_DEVICE_PROP_VALUE,
            dataDirection = DataDirection.IN,
            params = intArrayOf(PROP_DATE_TIME),
            access = Access.RECEIVE_ONLY
        ))
        sendAndLog(channel, "change_camera_mode_0", buildCommand(
            operationCode = OPERATION_CHANGE_CAMERA_MODE,
            dataDirection = DataDirection.NONE,
            params = intArrayOf(0)
        ))
        // The return value is ignored here: mode 0 is attempted before storage IDs are read,
        // whether or not it takes effect.
        ensureApplicationMode(channel, activeCapabilities, applicationMode = 0)
        val storageIdsResult = getStorageIds(channel)
        // On failure, only protocol and transport errors carry partially decoded IDs; missing or
        // malformed data failures are built without them.
        val storageIds = when (storageIdsResult) {
            is ObjectHandlesSuccess -> storageIdsResult.storageIds
            is ObjectHandlesFailure -> storageIdsResult.decodedStorageIds
        }
        // Mode 1 is requested after the storage read, and its outcome is reported as
        // playbackUnlocked.
        val playbackUnlocked = ensureApplicationMode(
            channel,
            activeCapabilities,
            applicationMode = 1
        )
        val captureDestination = setRecordingMedia(channel, storageIds)
        configureLiveViewSize(channel, activeCapabilities)
        return NikonSessionBootstrapResult(
            deviceInfoData = deviceInfoData,
            storageProbe = storageIdsResult,
            vendorPropertyCodes = vendorPropertyCodes,
            playbackUnlocked = playbackUnlocked,
            captureDestination = captureDestination
        )
    }

    /**
     * Uses one of two routes. If the application-mode property is not listed, it falls back to the
     * change-mode operation when that is listed. Otherwise it reads the property and writes it
     * only when the value differs. Returns false when neither route exists or the commands fail.
     */
    private suspend fun ensureApplicationMode(
        channel: CommandChannel,
        capabilities: NikonDeviceCapabilities,
        applicationMode: Int
    ): Boolean {
        if (PROP_APPLICATION_MODE !in capabilities.propertyCodes) {
            if (OPERATION_CHANGE_APPLICATION_MODE !in capabilities.operationCodes) {
                return false
            }
            val command = buildCommand(
                operationCode = OPERATION_CHANGE_APPLICATION_MODE,
                dataDirection = DataDirection.NONE,
                params = intArrayOf(applicationMode)
            )
            // With MODE_CHANGE_ATTEMPTS = 2: if attempt 0 fails, a warning is logged; if attempt 1
            // also fails, no warning is logged, the loop ends and false is returned.
            repeat(MODE_CHANGE_ATTEMPTS) { attempt ->
                val result = sendAndLog(channel, "change_application_mode_$applicationMode", command)
                if (result.isOk) return true
                if (attempt + 1 < MODE_CHANGE_ATTEMPTS) {
                    FileLogger.w(
                        "NikonBootstrapAction",
                        "0x9435($applicationMode) failed; retrying once"
                    )
                }
            }
            return false
        }
        val current = sendAndLog(channel, "get_application_mode_$applicationMode", buildCommand(
            operationCode = OPERATION_GET_DEVICE_PROP_VALUE,
            dataDirection = DataDirection.IN,
            params = intArrayOf(PROP_APPLICATION_MODE),
            access = Access.RECEIVE_ONLY
        ))
        // Only the first data byte is used, masked to 0..255. For example, data [0x01, 0x00] gives
        // 1, while null or empty data gives null.
        val currentValue = current.data?.firstOrNull()?.toInt()?.and(0xFF)
        if (!current.isOk || currentValue == null) return false
        // Returns without writing when the camera already reports the requested mode.
        if (currentValue == applicationMode) return true
        val set = sendAndLog(channel, "set_application_mode_$applicationMode", buildSetPropertyCommand(
            propertyCode = PROP_APPLICATION_MODE,
            value = applicationMode
        ))
        return set.isOk
    }

    /**
     * Times the command with nanoTime and logs its response code in hex for every outcome. It adds
     * a warning for anything that is not Success. The CommandResult is returned regardless, so
     * callers judge the outcome with isOk.
     */
    private suspend fun sendAndLog(
        channel: CommandChannel,
        label: String,
        spec: PtpTransactionSpec
    ): CommandResult {
        val start = System.nanoTime()
        val response = channel.execute(spec)
        FileLogger.i(
            "NikonBootstrapAction",
            "$label response=0x${response.commandResult.responseCode.toString(16)}, " +
                "elapsedMs=${(System.nanoTime() - start) / 1_000_000}"
        )
        if (response !is Success) {
            FileLogger.w(
                "NikonBootstrapAction",
                "$label returned 0x%04X; continuing".format(response.commandResult.responseCode)
            )
        }
        return response.commandResult
    }

    private suspend fun setRecordingMedia(channel: CommandChannel, storageIds: List<Int>): Int {
        val value = when {
            // With no storage IDs, the constructor flag alone decides: true gives 1, false gives
            // 0.
            storageIds.isEmpty() -> if (recordingMedia) 1 else 0
            // 0x8000_0001 is a Long literal, so toInt() is needed to compare it with the Int IDs.
            // Any other ID with nonzero low 16 bits forces 0. For example, [0x00010001] gives 0,
            // while [0x00010000] falls through to the flag.
            storageIds.any { (it and 0xFFFF) != 0 && it != 0x8000_0001.toInt() } -> 0
            else -> if (recordingMedia) 1 else 0
        }
        val set = sendAndLog(channel, "set_recording_media", buildSetPropertyCommand(
            propertyCode = PROP_RECORDING_MEDIA,
            value = value
        ))
        // A refused write reports 0, so captureDestination shows only a value the camera accepted,
        // or 0.
        return if (set.isOk) value else 0
    }

    /**
     * Checks use the property set after vendor codes were merged in, so a vendor-only size
     * property still qualifies.
     */
    private suspend fun configureLiveViewSize(
        channel: CommandChannel,
        capabilities: NikonDeviceCapabilities
    ) {
        if (PROP_LIVE_VIEW_IMAGE_SIZE in capabilities.propertyCodes) {
            val large = sendAndLog(channel, "set_live_view_image_size_3", buildSetPropertyCommand(
                propertyCode = PROP_LIVE_VIEW_IMAGE_SIZE,
                value = 3
            ))
            // Fall back to the smaller size when the camera rejects size 3.
            if (!large.isOk) {
                sendAndLog(channel, "set_live_view_image_size_2", buildSetPropertyCommand(
                    propertyCode = PROP_LIVE_VIEW_IMAGE_SIZE,
                    value = 2
                ))
            }
        }
        // This is checked independently of the first property, and its result is only logged.
        if (PROP_LIVE_VIEW_IMAGE_SIZE_EXTENDED in capabilities.propertyCodes) {
            sendAndLog(channel, "set_live_view_image_size_extended_5", buildSetPropertyCommand(
                propertyCode = PROP_LIVE_VIEW_IMAGE_SIZE_EXTENDED,
                value = 5
            ))
        }
    }

    /**
     * Any non-Success outcome becomes a CameraHandoffException tagged with the label and the
     * response code. A Success result is returned even when it has no data.
     */
    private suspend fun sendOrThrow(
        channel: CommandChannel,
        label: String,
        spec: PtpTransactionSpec
    ): CommandResult {
        return when (val response = channel.execute(spec)) {
            is Success -> response.commandResult
            is TransportError ,
            is ProtocolError -> {
                throw CameraHandoffException(label, response.commandResult.responseCode, 3)
            }
        }
    }

    /**
     * ProtocolError with OPEN_SESSION_ALREADY_OPEN is logged and its result returned as if the
     * session opened. Every other protocol or transport error throws.
     */
    private suspend fun openSession(channel: CommandChannel, spec: PtpTransactionSpec): CommandResult {
        return when (val response = channel.execute(spec)) {
            is Success -> response.commandResult
            is ProtocolError -> {
                if (response.commandResult.responseCode != OPEN_SESSION_ALREADY_OPEN) {
                    throw CameraHandoffException("open_session", response.commandResult.responseCode, 3)
                }
                FileLogger.i("NikonBootstrapAction", "open_session accepted: response=0x201E, policy=competitor_already_open")
                response.commandResult
            }
            is TransportError -> throw CameraHandoffException("open_session", response.commandResult.responseCode, 3)
        }
    }

    /**
     * Maps the GetStorageIDs reply to success or a typed failure kind, and keeps whatever IDs can
     * be decoded from error replies.
     */
    private suspend fun getStorageIds(channel: CommandChannel): ObjectHandlesResult {
        val response = channel.execute(buildCommand(
            operationCode = OPERATION_GET_STORAGE_IDS,
            dataDirection = DataDirection.IN,
            access = Access.RECEIVE_ONLY
        ))
        // Decodes storage IDs from the data even when the command failed. runCatching turns an
        // unparsable payload into an empty list instead of an exception.
        val partialStorageIds = response.commandResult.data?.let { data ->
            runCatching { parseStorageIds(data) }.getOrNull()
        }.orEmpty()
        return when (response) {
            is Success -> {
                // Success without a data phase is reported as MISSING_DATA rather than as an empty
                // ID list.
                val data = response.commandResult.data ?: return ObjectHandlesFailure(
                    kind = FailureKind.MISSING_DATA,
                    responseCode = response.commandResult.responseCode
                )
                try {
                    ObjectHandlesSuccess(parseStorageIds(data))
                } catch (e: IllegalArgumentException) {
                    // The request succeeded, but the returned storage ID array could not be parsed.
                    FileLogger.w(
                        "NikonBootstrapAction",
                        "GetStorageIDs data is invalid; bootstrap is not ready",
                        e
                    )
                    // No partial IDs are attached here, because the same parse already failed and
                    // partialStorageIds would be empty.
                    ObjectHandlesFailure(
                        kind = FailureKind.MALFORMED_DATA,
                        responseCode = response.commandResult.responseCode,
                        detail = e.message
                    )
                }
            }
            is ProtocolError -> ObjectHandlesFailure(
                kind = FailureKind.PROTOCOL,
                responseCode = response.commandResult.responseCode,
                decodedStorageIds = partialStorageIds
            )
            is TransportError -> ObjectHandlesFailure(
                kind = FailureKind.TRANSPORT,
                responseCode = response.commandResult.responseCode,
                detail = response.transportError.toString(),
                decodedStorageIds = partialStorageIds
            )
        }
    }

    /**
     * Returns the vendor property codes and merges them into capabilities. When the operation is
     * unlisted, fails, or returns bad data, it returns an empty set and leaves capabilities
     * unchanged.
     */
    private suspend fun loadVendorPropertyCodes(
        channel: CommandChannel,
        capabilities: NikonDeviceCapabilities
    ): Set<Int> {
        if (OPERATION_GET_VENDOR_PROPERTY_CODES !in capabilities.operationCodes) {
            return emptySet()
        }
        val response = sendAndLog(
            channel = channel,
            label = "get_vendor_property_codes",
            spec = buildCommand(
                operationCode = OPERATION_GET_VENDOR_PROPERTY_CODES,
                dataDirection = DataDirection.IN,
                access = Access.RECEIVE_ONLY
            )
        )
        val data = response.data ?: return emptySet()
        // Data is checked before status, so a failed reply returns empty even when it carries
        // data.
        if (!response.isOk) return emptySet()
        val codes = try {
            // The payload is read as a PTP UINT32 array: a count followed by that many codes, with
            // duplicates collapsed by toSet.
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).rU32Array().toSet()
        } catch (e: IllegalArgumentException) {
            FileLogger.w(
                "NikonBootstrapAction",
                "0x90CA property code data is invalid; continuing",
                e
            )
            return emptySet()
        }
        // Adding here is what makes vendor codes visible to the application-mode and live-view
        // checks that run later in execute.
        capabilities.propertyCodes += codes
        return codes
    }

    /**
     * Unless overridden, commands use Access.NONE and DelayMode.NEXT, and every command shares
     * COMMAND_TIMEOUT_MS.
     */
    private fun buildCommand(
        operationCode: Int,
        dataDirection: DataDirection,
        params: IntArray = intArrayOf(),
        outboundData: ByteArray? = null,
        access: Access = Access.NONE,
        delayMode: DelayMode = DelayMode.NEXT
    ): PtpTransactionSpec {
        return PtpTransactionSpec(
            opCode = operationCode,
            params = params,
            dataPhase = dataDirection,
            outboundData = outboundData,
            timeoutMs = COMMAND_TIMEOUT_MS,
            access,
            delayMode
        )
    }

    /**
     * The value is sent as a single byte, and toByte keeps only the low 8 bits, so 256 would go
     * out as 0. Current callers pass 0 to 5.
     */
    private fun buildSetPropertyCommand(propertyCode: Int, value: Int): PtpTransactionSpec {
        return buildCommand(
            operationCode = OPERATION_SET_DEVICE_PROP_VALUE,
            dataDirection = DataDirection.OUT,
            params = intArrayOf(propertyCode),
            outboundData = byteArrayOf(value.toByte())
        )
    }

    private companion object {
        /**
         * Applied to every command through buildCommand, so a single slow reply can stall the
         * sequence for up to 30 seconds.
         */
        const val COMMAND_TIMEOUT_MS = 30_000
        // Attempt counts, not automatic-retry counts.
        const val MODE_CHANGE_ATTEMPTS = 2

        // OpenSession response that is accepted when a session is already open.
        const val OPEN_SESSION_ALREADY_OPEN = 0x201E

        const val OPERATION_GET_DEVICE_INFO = 0x1001
        const val OPERATION_OPEN_SESSION = 0x1002
        const val OPERATION_GET_STORAGE_IDS = 0x1004
        const val OPERATION_GET_DEVICE_PROP_VALUE = 0x1015
        const val OPERATION_SET_DEVICE_PROP_VALUE = 0x1016
        const val OPERATION_CHANGE_CAMERA_MODE = 0x90C2
        const val OPERATION_GET_EVENT = 0x90C7
        const val OPERATION_GET_VENDOR_PROPERTY_CODES = 0x90CA
        const val OPERATION_CHANGE_APPLICATION_MODE = 0x9435

        const val PROP_DATE_TIME = 0x5011
        const val PROP_RECORDING_MEDIA = 0xD10B
        const val PROP_LIVE_VIEW_IMAGE_SIZE = 0xD1AC
        const val PROP_LIVE_VIEW_IMAGE_SIZE_EXTENDED = 0xD1BC
        const val PROP_APPLICATION_MODE = 0xD1F0

        /**
         * Parses a PTP UINT32 array of storage IDs.
         */
        private fun parseStorageIds(data: ByteArray): List<Int> {
            // Unlike the DeviceInfo parsing, this builds its own little-endian buffer, so it can
            // be called on any raw reply.
            val payload = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            // The array starts with a 4-byte count.
            require(payload.remaining() >= 4) { "PTP UINT32 array count is missing" }
            val count = payload.int
            // Accept at most 100 storages.
            require(count in 0..100) { "Invalid storage count: $count" }
            // Since count is at most 100, count * 4 cannot overflow. For example, a count of 2
            // needs 8 more bytes.
            require(payload.remaining() >= count * Int.SIZE_BYTES) { "Storage ID array is incomplete" }
            // Exactly count IDs are read, and any trailing bytes are ignored.
            return List(count) { payload.int }
        }
    }
}
