/*
 * Brings a camera's PTP session up inside one CommandChannel action, from a bare connection to a
 * result describing what the camera can do. execute first probes device info with one
 * longer-timeout retry. It then settles the USB personality from the product id and the reported
 * operation codes, and picks a connect mode. It opens the session through reopenSession, which
 * recovers once from a stale session, and runs the stages that mode needs. Every stage goes
 * through buildOperation for timeouts and through sendOperation or requestBytes, which turn a
 * failed or empty reply into a BootstrapException named after the stage.
 */
package app.camera.sony

import app.channel.CommandChannel
import app.transfer3.PtpUtils
import camera.ptp.Action
import camera.ptp.CommandResult
import camera.ptp.DataDirection
import camera.ptp.Access
import camera.ptp.DelayMode
import camera.ptp.OperationResult
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import camera.ptp.ProtocolError
import camera.ptp.Success
import camera.ptp.TransportError
import com.example.paimalink.util.FileLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.delay

/**
 * Performs the Sony PTP session bootstrap within one CommandChannel action:
 * device info probe, USB personality resolution, session open (with a single
 * stale-session recovery) and the mode specific setup stages.
 */
class SonySessionBootstrapAction(
    private val productId: Int?,
) : Action {
    override val priority: Priority = Priority.HIGH
    val isOptional: Boolean = false
    val tag: String = "sony-session-bootstrap"
    override val name: String
        get() = "SonySessionBootstrapAction"

    override suspend fun execute(channel: CommandChannel): Any {
        val rawDeviceInfo = probeDeviceInfo(channel)
        // A var because the two PTP_MTP modes below merge extended device info into it; a
        // malformed payload surfaces as stage parse_device_info with response code 0.
        var deviceInfo = try {
            PtpUtils.parseDeviceInfo(rawDeviceInfo)
        } catch (e: IllegalArgumentException) {
            throw BootstrapException("parse_device_info", 0, cause = e)
        }

        val operations = deviceInfo.operations
        // Personality claimed by the USB product id; a null or unlisted productId yields null,
        // meaning no claim.
        val identityPersonality = when (productId) {
            in SonyCodeSets.CONNECT_MODE_A -> UsbPersonality.STANDARD_MTP
            in SonyCodeSets.CONNECT_MODE_B -> UsbPersonality.REMOTE_CONTROL
            else -> null
        }
        // Personality inferred from the reported operations; operation 37377 is tested first, so a
        // camera that also lists every S_MODE_DOWNLOAD code still counts as REMOTE_CONTROL.
        val deviceInfoPersonality = when {
            37377 in operations -> UsbPersonality.REMOTE_CONTROL
            operations.containsAll(SonyCodeSets.S_MODE_DOWNLOAD) -> UsbPersonality.STANDARD_MTP
            else -> null
        }
        // Keeps only the codes that fed the fingerprint, in reported order, so a failure report
        // shows exactly which evidence was seen.
        val evidenceOperations = operations
            .filterTo(linkedSetOf()) { it == 37377 || it in SonyCodeSets.S_MODE_DOWNLOAD }
        // Branch order matters: a conflict is checked before either source alone. For example, a
        // productId in CONNECT_MODE_A gives STANDARD_MTP while operation 37377 gives
        // REMOTE_CONTROL, so the result is UNDETERMINED with source CONFLICT. If only one source
        // answers, that one wins, and the identity source beats the fingerprint.
        val decision = when {
            identityPersonality != null &&
                deviceInfoPersonality != null &&
                identityPersonality != deviceInfoPersonality ->
                PersonalityDecision(
                    UsbPersonality.UNDETERMINED,
                    PersonalityEvidence.CONFLICT,
                    identityPersonality,
                    deviceInfoPersonality,
                    evidenceOperations,
                    "USB identity reports $identityPersonality but DeviceInfo " +
                        "reports $deviceInfoPersonality",
                )

            identityPersonality != null -> PersonalityDecision(
                identityPersonality,
                PersonalityEvidence.VERIFIED_IDENTITY,
                identityPersonality,
                deviceInfoPersonality,
                evidenceOperations,
                null,
            )

            deviceInfoPersonality != null -> PersonalityDecision(
                deviceInfoPersonality,
                PersonalityEvidence.DEVICE_INFO_FINGERPRINT,
                null,
                deviceInfoPersonality,
                evidenceOperations,
                null,
            )

            else -> PersonalityDecision(
                UsbPersonality.UNDETERMINED,
                PersonalityEvidence.INSUFFICIENT_EVIDENCE,
                null,
                null,
                evidenceOperations,
                "Set the Sony USB connection mode to MTP or PC Remote and reconnect",
            )
        }
        // Every undetermined decision stops here, before any session is opened, with the evidence
        // sorted and printed as four-digit hex in the diagnostics.
        if (decision.personality == UsbPersonality.UNDETERMINED) {
            val stage = if (decision.source == PersonalityEvidence.CONFLICT) {
                "resolve_usb_personality_conflict"
            } else {
                "resolve_usb_personality_undetermined"
            }
            throw BootstrapException(
                stage,
                0,
                diagnostics = mapOf(
                    "source" to decision.source.name,
                    "identity" to (decision.identityPersonality?.name ?: "none"),
                    "fingerprint" to (decision.fingerprintPersonality?.name ?: "none"),
                    "operations" to decision.evidenceOperations.sorted().joinToString(
                        prefix = "[",
                        postfix = "]",
                    ) { "0x%04X".format(it) },
                    "reason" to (decision.reason ?: ""),
                ),
            )
        }

        // STANDARD_MTP always maps to MTP. REMOTE_CONTROL falls back to plain PTP unless the model
        // is in the catalog and the firmware major version parses and is high enough.
        val connectMode = when (decision.personality) {
            UsbPersonality.STANDARD_MTP -> ConnectMode.MTP
            UsbPersonality.REMOTE_CONTROL -> {
                val model = deviceInfo.model
                val deviceVersion = deviceInfo.deviceVersion
                if (model.isNullOrBlank() || deviceVersion.isNullOrBlank()) {
                    ConnectMode.PTP
                } else {
                    val catalogMatch = SonyModelCatalog.MODEL_NAMES.any { model.contains(it) }
                    // Takes the text before the first dot: "3.01" gives 3, "3" gives 3, and "v3.0"
                    // gives null, which leads to PTP.
                    val majorFirmware = deviceVersion.substringBefore('.').toIntOrNull()
                    if (!catalogMatch || majorFirmware == null) {
                        ConnectMode.PTP
                    } else {
                        // Two model families need firmware major 3; every other catalog model
                        // needs 2. So an ILCE-FX3 on "2.10" stays on PTP, while another catalog
                        // model on "2.00" goes on to the vendor-code check.
                        val requiredMajor =
                            if (model.contains("ILCE-7SM3") || model.contains("ILCE-FX3")) {
                                3
                            } else {
                                2
                            }
                        when {
                            majorFirmware < requiredMajor -> ConnectMode.PTP
                            // PTP_MTP needs every catalog vendor code to be present; a catalog
                            // model that lacks any of them becomes SWITCHABLE_PTP_MTP.
                            operations.containsAll(SonyModelCatalog.VENDOR_CODES) -> ConnectMode.PTP_MTP
                            else -> ConnectMode.SWITCHABLE_PTP_MTP
                        }
                    }
                }
            }
            // The throw above already rejects UNDETERMINED, so this branch only keeps the when
            // exhaustive.
            UsbPersonality.UNDETERMINED -> error("Undetermined personality cannot bootstrap")
        }

        // The session is opened only after the personality is settled, and it must be open before
        // any of the mode stages below.
        reopenSession(channel)

        // These defaults remain in the result for modes that do not fill them: empty storage lists
        // outside MTP and null property data outside the PTP_MTP modes.
        val extendedDiagnostics = mutableListOf<SonyExtendedInfoDiagnostics>()
        var storageIds: List<Int> = emptyList()
        var handlesByStorage: Map<Int, List<Long>> = emptyMap()
        var initialDevicePropData: ByteArray? = null

        when (connectMode) {
            // Stage 1 is mandatory here. The best-effort ladder runs only when the camera reports
            // operation 37378, and the preview size is set last.
            ConnectMode.PTP -> {
                connectSdioStage(channel, 1)
                if (37378 in operations) {
                    bootstrapDevice(channel)
                }
                applyPreviewSize(channel)
            }

            ConnectMode.PTP_MTP, ConnectMode.SWITCHABLE_PTP_MTP -> {
                connectSdioStage(channel, 1)
                // These modes cannot proceed without operation 37378, because stages 2 and 3 each
                // read extended device info.
                if (37378 !in operations) {
                    throw BootstrapException("missing_extended_device_info_capability", 0)
                }
                // The strict sequence is stage 1, stage 2 then read, stage 3 then read, then the
                // full property descriptor fetch. Each read is merged into deviceInfo and leaves
                // one diagnostics entry, two in total.
                connectSdioStage(channel, 2)
                val extendedInfo2 = parseExtendedInfo(channel, "get_extended_device_info_2")
                deviceInfo = deviceInfo.merge(extendedInfo2.first)
                extendedDiagnostics += extendedInfo2.second
                connectSdioStage(channel, 3)
                val extendedInfo3 = parseExtendedInfo(channel, "get_extended_device_info_3")
                deviceInfo = deviceInfo.merge(extendedInfo3.first)
                extendedDiagnostics += extendedInfo3.second
                // The raw property payload is kept unparsed in the result; it may be null because
                // sendOperation does not check for data.
                initialDevicePropData = sendOperation(
                    channel,
                    "get_all_device_prop_desc",
                    buildOperation(
                        0x9209,
                        direction = DataDirection.IN,
                        access = Access.RECEIVE_ONLY,
                    ),
                ).data
                applyPreviewSize(channel)
            }

            ConnectMode.MTP -> {
                // requestBytes rejects an empty reply, so parseUint32Array always gets at least
                // one byte.
                val storageData = requestBytes(
                    channel,
                    "get_storage_ids",
                    buildOperation(
                        0x1004,
                        direction = DataDirection.IN,
                        access = Access.RECEIVE_ONLY,
                    ),
                )
                storageIds = parseUint32Array(storageData).map { it.toInt() }
                // One handles request per storage id, with the id in the stage name as uppercase
                // hex; for example, storage 65537 gives get_object_handles_10001. A duplicate id
                // keeps only its last lookup because associateWith builds a map.
                handlesByStorage = storageIds.associateWith { id ->
                    val handlesData = requestBytes(
                        channel,
                        "get_object_handles_${id.toString(16).uppercase()}",
                        buildOperation(
                            0x1007,
                            intArrayOf(id, 0, 0),
                            DataDirection.IN,
                            access = Access.RECEIVE_ONLY,
                        ),
                    )
                    parseUint32Array(handlesData)
                }
            }
            else -> Unit
        }

        return SonySessionBootstrapResult(
            deviceInfoData = rawDeviceInfo,
            deviceInfo = deviceInfo,
            usbPersonality = decision,
            connectMode = connectMode,
            extendedInfoDiagnostics = extendedDiagnostics,
            initialPropertyData = initialDevicePropData,
            storageIds = storageIds,
            handlesByStorage = handlesByStorage,
        )
    }

    /**
     * The first attempt uses a 3 s timeout. Only a Success with non-empty data returns early; a
     * null or empty payload is retried just like an error.
     */
    suspend fun probeDeviceInfo(channel: CommandChannel): ByteArray {
        val firstResult = channel.execute(
            buildOperation(
                0x1001,
                direction = DataDirection.IN,
                access = Access.RECEIVE_ONLY,
                timeoutMs = 3_000,
                delayMode = DelayMode.FIXED_ZERO,
            ),
        )
        if (firstResult is Success) {
            firstResult.commandResult.data?.let { data ->
                if (data.isNotEmpty()) return data
            }
        }
        // Builds the log tag for the failed attempt: a Success with null data reads
        // success_with_0B, and a protocol reply reads protocol_0x followed by four hex digits.
        val failure = when (firstResult) {
            is Success -> "success_with_${firstResult.commandResult.data?.size ?: 0}B"
            is ProtocolError -> "protocol_0x${"%04X".format(firstResult.commandResult.responseCode)}"
            is TransportError -> "transport_0x${"%04X".format(firstResult.transportError.code)}"
        }
        FileLogger.w(
            "SonyBootstrapAction",
            "get_device_info 首次探测失败($failure)，退避200ms 后放宽到 10000ms 重试一次",
        )
        // Waits 200 ms, then makes exactly one retry with a 10 s timeout. Its failure or empty
        // data throws get_device_info or get_device_info_empty and is not caught here.
        delay(200)
        return requestBytes(
            channel,
            "get_device_info",
            buildOperation(
                0x1001,
                direction = DataDirection.IN,
                access = Access.RECEIVE_ONLY,
                timeoutMs = 10_000,
                delayMode = DelayMode.FIXED_ZERO,
            ),
        )
    }

    // Best-effort SDIO steps: failures are only logged.
    suspend fun bootstrapDevice(channel: CommandChannel) {
        // The order is stage 2 connect, extended info read, stage 3 connect, then the descriptor
        // probe. None of the results are checked, so a failing step never stops the next one.
        logStepResult(
            channel.execute(
                buildOperation(0x9201, intArrayOf(2, 0, 0), DataDirection.IN, access = Access.RECEIVE_ONLY),
            ),
            "sdio_connect_2",
        )
        // Requests extended info with parameter 200, not the 300 used by parseExtendedInfo; only
        // the response parameters are logged, and the data is discarded.
        val extInfoResult = channel.execute(
            buildOperation(0x9202, intArrayOf(200), DataDirection.IN, access = Access.RECEIVE_ONLY),
        )
        logStepResult(extInfoResult, "get_ext_device_info")
        if (extInfoResult is Success) {
            FileLogger.d(
                "SonyBootstrapAction",
                "Sony SDIO 阶梯 ext info params=" +
                    extInfoResult.commandResult.params.joinToString(prefix = "[", postfix = "]") {
                        "0x%04X".format(it)
                    },
            )
        }
        logStepResult(
            channel.execute(
                buildOperation(0x9201, intArrayOf(3, 0, 0), DataDirection.IN, access = Access.RECEIVE_ONLY),
            ),
            "sdio_connect_3",
        )
        // Same operation as the property fetch in the PTP_MTP modes, but here the result is only
        // logged.
        logStepResult(
            channel.execute(
                buildOperation(0x9209, direction = DataDirection.IN, access = Access.RECEIVE_ONLY),
            ),
            "probe_0x9209",
        )
    }

    /**
     * Strict counterpart of the ladder steps: any non-Success reply throws a BootstrapException
     * with stage sdio_connect_N and the camera's response code.
     */
    private suspend fun connectSdioStage(channel: CommandChannel, stage: Int) {
        sendOperation(
            channel,
            "sdio_connect_$stage",
            buildOperation(0x9201, intArrayOf(stage, 0, 0), DataDirection.IN, access = Access.RECEIVE_ONLY),
        )
    }

    @JvmName("parseExtendedInfo")
    internal suspend fun parseExtendedInfo(
        channel: CommandChannel,
        stage: String,
    ): Pair<SonyDeviceInfoSnapshot, SonyExtendedInfoDiagnostics> {
        // An empty reply throws <stage>_empty before any parsing.
        val data = requestBytes(
            channel,
            stage,
            buildOperation(0x9202, intArrayOf(300), DataDirection.IN, access = Access.RECEIVE_ONLY),
        )
        return try {
            val parsed = SonyExtDeviceInfoWireData.parse(data)
            val codes = parsed.capabilities
            val wireData = parsed.wireData
            // The snapshot carries null for its first two fields and only the capability code
            // sets, so execute can merge it into the probed device info.
            val extendedInfo = SonyDeviceInfoSnapshot(
                null,
                null,
                codes.operations,
                codes.events,
                codes.deviceProperties,
            )
            Pair(
                extendedInfo,
                SonyExtendedInfoDiagnostics(
                    stage,
                    wireData.schemaValue,
                    wireData.firstCodes.size,
                    wireData.secondCodes.size,
                    codes.unclassifiedCodes.size,
                    wireData.payloadSha256,
                ),
            )
        } catch (error: SonyPayloadParseException) {
            // A payload that fails to parse becomes stage <stage>_parse. The diagnostics record
            // the failing offset and the payload hash, and "unknown" for header values the parser
            // never reached.
            throw BootstrapException(
                "${stage}_parse",
                0,
                error,
                mapOf(
                    "offset" to error.offset.toString(),
                    "schema" to (error.schema?.toString() ?: "unknown"),
                    "firstCount" to (error.firstCount?.toString() ?: "unknown"),
                    "secondCount" to (error.secondCount?.toString() ?: "unknown"),
                    "sha256" to error.payloadSha256,
                ),
            )
        }
    }

    private suspend fun requestBytes(
        channel: CommandChannel,
        stage: String,
        spec: PtpTransactionSpec,
    ): ByteArray {
        val result = sendOperation(channel, stage, spec)
        return result.data?.takeIf { it.isNotEmpty() }
            ?: throw BootstrapException("${stage}_empty", 0)
    }

    /**
     * Reads a little-endian count and then that many unsigned 32-bit values. For example, 02 00 00
     * 00 01 00 01 00 02 00 01 00 gives [65537, 65538]. Bad input throws IllegalArgumentException,
     * which is not wrapped here.
     */
    private fun parseUint32Array(bytes: ByteArray): List<Long> {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (buffer.remaining() < Int.SIZE_BYTES) {
            throw IllegalArgumentException("PTP UINT32 array count is missing")
        }
        val count = buffer.int

        // The cap keeps count * 4 at or below 4,000,000, so the length check below cannot overflow
        // Int; a negative count, read from a high-bit value, is rejected.
        require(count in 0..1_000_000) { "Invalid PTP UINT32 array count: $count" }
        require(buffer.remaining() >= count * Int.SIZE_BYTES) {
            "PTP UINT32 array is incomplete: count=$count, remaining=${buffer.remaining()}"
        }

        return ArrayList<Long>(count).also { target ->
            repeat(count) {
                target += Integer.toUnsignedLong(buffer.int)
            }
        }
    }

    /**
     * The single place where any non-Success reply, protocol or transport, becomes a
     * BootstrapException carrying the stage name and that result's response code.
     */
    private suspend fun sendOperation(
        channel: CommandChannel,
        stage: String,
        spec: PtpTransactionSpec,
    ): CommandResult {
        val result = channel.execute(spec)
        if (result !is Success) {
            throw BootstrapException(stage, result.commandResult.responseCode)
        }
        return result.commandResult
    }

    /**
     * Writes two bytes to property 0xD26A. A camera refusal is only logged, but a transport
     * failure aborts the bootstrap.
     */
    private suspend fun applyPreviewSize(channel: CommandChannel) {
        // Passing timeoutMs = null falls back to the opcode default in buildOperation, so this
        // request gets 5,000 ms.
        val result = channel.execute(
            buildOperation(
                0x9205,
                params = intArrayOf(0xD26A),
                direction = DataDirection.OUT,
                outbound = byteArrayOf(0x02, 0x00),
                access = Access.DEVICE_BUSY,
                timeoutMs = null,
            ),
        )
        when (result) {
            is Success -> Unit
            is ProtocolError -> FileLogger.w(
                "SonyBootstrapAction",
                "Sony预览尺寸设置被相机拒绝，按竞品语义继续打开会话: pid=${describeProductId()}, " +
                    "property=0x${0xD26A.toString(16)}, " +
                    "response=0x${"%04X".format(result.commandResult.responseCode)}",
            )

            is TransportError -> throw BootstrapException(
                "set_control_a_${0xD26A.toString(16)}",
                result.commandResult.responseCode,
            )
        }
    }

    /**
     * Formats any result for the best-effort ladder: successes go to the debug log, and protocol
     * or transport failures go to the warning log.
     */
    private fun logStepResult(result: OperationResult, stage: String) {
        val description = when (result) {
            is Success -> {
                "response=0x${"%04X".format(result.commandResult.responseCode)}, " +
                    "data=${result.commandResult.data?.size ?: 0}B"
            }

            is ProtocolError ->
                "response=0x${"%04X".format(result.commandResult.responseCode)}"

            is TransportError -> {
                "transport=0x${"%04X".format(result.transportError.code)}, " +
                    "reason=${result.transportError.message}"
            }
        }
        if (result is Success) {
            FileLogger.d(
                "SonyBootstrapAction",
                "Sony SDIO 阶梯 $stage -> $description",
            )
        } else {
            FileLogger.w(
                "SonyBootstrapAction",
                "Sony SDIO 阶梯 $stage 未成功 -> $description" +
                    "（best-effort 继续）",
            )
        }
    }

    /**
     * Opens session 1. If the camera answers 0x201E, the stale session is closed,
     * the transport is reset and the session is reopened once.
     */
    suspend fun reopenSession(channel: CommandChannel) {
        // A single spec is built and reused so the retry sends an identical request for session 1.
        val openSpec = buildOperation(
            0x1002,
            params = intArrayOf(1),
            direction = DataDirection.NONE,
            access = Access.RECEIVE_ONLY,
            delayMode = DelayMode.FIXED_ZERO,
        )
        val firstAttempt = channel.execute(openSpec)
        if (firstAttempt is Success) {
            return
        }
        // Only a protocol reply of exactly 0x201E starts recovery; any other failure, including a
        // transport error, throws open_session.
        if (firstAttempt !is ProtocolError || firstAttempt.commandResult.responseCode != 0x201E) {
            throw BootstrapException(
                "open_session",
                firstAttempt.commandResult.responseCode,
            )
        }
        FileLogger.w(
            "SonyBootstrapAction",
            "Sony陈旧会话恢复开始: pid=${describeProductId()}, " +
                "response=0x201E, policy=close_reset_reopen_once",
        )
        val closeResult = channel.execute(
            buildOperation(
                0x1003,
                direction = DataDirection.NONE,
                access = Access.RECEIVE_ONLY,
            ),
        )
        // If the stale session cannot be closed, the method gives up without reopening.
        if (closeResult !is Success) {
            throw BootstrapException(
                "close_stale_session",
                closeResult.commandResult.responseCode,
                diagnostics = diagnosticParams(),
            )
        }

        // After a 500 ms pause, the transaction id is reset so the retry starts from the
        // transport's initial id rather than continuing the old sequence. Only one retry is made,
        // and its failure throws reopen_session.
        delay(500)
        channel.transport.config.resetTransactionId()
        val retry = channel.execute(openSpec)
        if (retry !is Success) {
            throw BootstrapException(
                "reopen_session",
                retry.commandResult.responseCode,
                diagnostics = diagnosticParams(),
            )
        }
        FileLogger.i(
            "SonyBootstrapAction",
            "Sony陈旧会话恢复成功: pid=${describeProductId()}, " +
                "policy=close_reset_reopen_once",
        )
    }

    /**
     * Only used on the recovery path, so recording the initial response as 0x201E always matches
     * what the camera sent.
     */
    private fun diagnosticParams(): Map<String, String> = mapOf(
        "policy" to "close_reset_reopen_once",
        "initialResponse" to "0x201E",
        "productId" to describeProductId(),
    )

    /**
     * Uppercase four-digit hex, such as 2780 giving "0x0ADC"; a null productId gives "unknown".
     */
    private fun describeProductId(): String = productId?.let {
        "0x${"%04X".format(it)}"
    } ?: "unknown"

    private fun buildOperation(
        opCode: Int,
        params: IntArray = IntArray(0),
        direction: DataDirection,
        outbound: ByteArray? = null,
        access: Access,
        timeoutMs: Int? = null,
        delayMode: DelayMode = DelayMode.NEXT,
    ): PtpTransactionSpec {
        // An explicit timeout wins. Otherwise storage and handle queries get 10 s, the vendor
        // 0x92xx operations get 5 s, and everything else gets 3 s. For example, 0x1007 without a
        // timeout gets 10,000 ms, and 0x1001 called with 10,000 keeps it.
        val timeout = timeoutMs ?: when (opCode) {
            0x1004, 0x1007 -> 10_000
            0x9201, 0x9202, 0x9205, 0x9209 -> 5_000
            else -> 3_000
        }
        // The access argument is passed as the retry policy and delayMode as the transaction-id
        // policy; the default NEXT applies unless a caller asks for FIXED_ZERO.
        return PtpTransactionSpec(
            opCode = opCode,
            params = params,
            dataPhase = direction,
            outboundData = outbound,
            timeoutMs = timeout,
            retryPolicy = access,
            transactionIdPolicy = delayMode,
        )
    }
}
