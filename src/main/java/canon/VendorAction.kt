/*
 * Defines queued camera actions that build PTP transactions, run them on a CommandChannel and turn
 * the response into a result. A Sony control write yields a Boolean, a Sony asset read yields raw
 * or unwrapped image bytes, Sony storage discovery yields a list of storage IDs, and the Canon
 * action yields parsed StorageInfo records. The actions hold only constructor values, and the
 * route or connect mode selects the opcode and parameter layout. Depending on the action, a
 * failure surfaces as false, null, an empty list or a thrown exception.
 */
package canon

import app.camera.StorageInfo
import app.camera.sony.AssetRoute
import app.camera.sony.SonyAssetRequest
import app.camera.sony.SonyBusyException
import app.camera.sony.ConnectMode
import app.camera.sony.PtpException
import app.camera.sony.parseUInt32Array
import app.camera.sony.sendRequest
import app.camera.sony.PtpUtils
import app.camera.sony.ReadMode
import app.camera.sony.SonyCommandType
import app.channel.CommandChannel
import camera.ptp.Access
import camera.ptp.Action
import camera.ptp.CameraHandoffException
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.ProtocolError
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success
import com.example.paimalink.image.hasJpegSoi
import com.example.paimalink.text.toHex
import com.example.paimalink.util.FileLogger

class SonyControlAction(private val value: ByteArray) : Action {
    override val priority: Priority = Priority.HIGH
    override val name: String =
        "SonyControlAction(0x${0xD04C.toString(16)})"
    override fun encode(): String? = null

    override val isCancellable: Boolean = true

    /**
     * Sends value as the outbound data phase of opcode 0x9205, with 0xD04C as the only parameter.
     * The Any result is just whether the channel returned Success, so a non-success response
     * becomes false rather than an exception raised here.
     */
    override suspend fun execute(channel: CommandChannel): Any {
        val result = channel.execute(
            PtpTransactionSpec(
                opCode = 0x9205,
                params = intArrayOf(0xD04C),
                dataPhase = DataDirection.OUT,
                outboundData = value,
                timeoutMs = 30_000,
                retryPolicy = Access.DEVICE_BUSY
            )
        )
        return result is Success
    }
}

class SonyAssetAction(
    private val request: SonyAssetRequest
) : Action {
    /**
     * Original files take the USER_ORIGINAL priority, while both preview kinds share the
     * VISIBLE_THUMBNAIL priority.
     */
    override val priority: Priority = when (request.kind) {
        ReadMode.ORIGINAL -> SonyCommandType.USER_ORIGINAL.priority
        ReadMode.BROWSER_IMAGE,
        ReadMode.THUMBNAIL -> SonyCommandType.VISIBLE_THUMBNAIL.priority
    }
    override val name: String =
        "SonyAssetAction(${request.route},${request.kind})"
    override fun encode(): String? = null

    override val isCancellable: Boolean = true

    override suspend fun execute(channel: CommandChannel): ByteArray? {
        // MTP 请求只使用句柄的低 24 位
        val objectHandle = request.objectHandle and 0xFF_FFFFL
        val storageId = request.cardAndFileType
        // Sizes above the unsigned 32-bit maximum are clamped before toInt. For example, a
        // totalSize of 5_000_000_000 becomes 0xFFFFFFFF, which toInt turns into -1, the same bit
        // pattern the camera reads as an unsigned value.
        val transfersize = request.totalSize
            .let { if (it > 0xFFFF_FFFFL) 0xFFFF_FFFFL else it }
            .toInt()
        val handle = objectHandle.toInt()
        val spec = when (request.route) {
            // This route passes the full objectHandle rather than the masked handle and picks the
            // opcode only by whether the original is wanted.
            AssetRoute.STANDARD_PTP -> PtpTransactionSpec(
                opCode = if (request.kind == ReadMode.ORIGINAL) 0x1009 else 0x100A,
                params = intArrayOf(request.objectHandle.toInt()),
                dataPhase = DataDirection.IN,
                timeoutMs = 30_000,
                retryPolicy = Access.RECEIVE_ONLY
            )

            AssetRoute.SWITCHABLE_MTP -> when (request.kind) {
                ReadMode.ORIGINAL -> PtpTransactionSpec(
                    opCode = 0x923D,
                    params = intArrayOf(
                        handle,
                        storageId,
                        0,
                        0,
                        transfersize
                    ),
                    dataPhase  = DataDirection.IN,
                    timeoutMs = 30_000,
                    retryPolicy = Access.RECEIVE_ONLY
                )

                ReadMode.BROWSER_IMAGE,
                ReadMode.THUMBNAIL -> PtpTransactionSpec(
                    opCode = 0x923E,
                    params = intArrayOf(
                        handle,
                        storageId,
                        if (request.kind == ReadMode.THUMBNAIL) 0x00000001
                        else 0x00000002
                    ),
                    dataPhase = DataDirection.IN,
                    timeoutMs = 30_000,
                    retryPolicy = Access.RECEIVE_ONLY
                )
            }

            AssetRoute.ALL_IMAGE_MTP -> when (request.kind) {
                // Unlike the switchable route, this request sends 0 where storageId would go, and
                // the clamped size is still the fifth parameter.
                ReadMode.ORIGINAL -> PtpTransactionSpec(
                    opCode = 0x923D,
                    params = intArrayOf(
                        handle,
                        0,
                        0,
                        0,
                        transfersize
                    ),
                    dataPhase  = DataDirection.IN,
                    timeoutMs = 30_000,
                    retryPolicy = Access.RECEIVE_ONLY
                )

                // Previews on this route use the unmasked handle plus a kind-specific second
                // parameter, and only two parameters are sent.
                ReadMode.THUMBNAIL,
                ReadMode.BROWSER_IMAGE -> PtpTransactionSpec(
                    opCode = 0x9803,
                    params = intArrayOf(
                        request.objectHandle.toInt(),
                        if (request.kind == ReadMode.THUMBNAIL) 0x0000D8B1
                        else 0x0000D8B0
                    ),
                    dataPhase = DataDirection.IN,
                    timeoutMs = 30_000,
                    retryPolicy = Access.RECEIVE_ONLY
                )
            }
        }
        val result = channel.execute(spec)
        val payload = (result as? Success)?.commandResult?.data
        if (payload == null) {
            // Only a switchable-route preview that fails with response code 0x2019 is turned into
            // a busy exception. Every other missing payload returns null, so callers must treat
            // null as a failed read.
            if (result is ProtocolError &&
                request.route == AssetRoute.SWITCHABLE_MTP &&
                request.kind != ReadMode.ORIGINAL &&
                result.commandResult.responseCode == 0x2019
            ) {
                throw SonyBusyException("相机忙碌中")
            }
            return null
        }

        // Originals and the other routes return the payload untouched. Only switchable-route
        // previews go through the unwrapping below.
        if (request.route != AssetRoute.SWITCHABLE_MTP ||
            request.kind == ReadMode.ORIGINAL
        ) {
            return payload
        }

        val image = when {
            payload.hasJpegSoi(0) -> payload
            // A preview is accepted either as bare JPEG bytes or as a 4-byte little-endian length
            // prefix followed by a JPEG. For example, a 20-byte payload that starts with 10 00 00
            // 00 declares 16 bytes, which equals 20 − 4, so the 16 bytes from offset 4 are
            // returned. Any other shape throws PtpException.
            payload.size >= 8 &&
                uint32At(payload, 0) == payload.size.toLong() - 4 &&
                payload.hasJpegSoi(4) -> payload.copyOfRange(4, payload.size)
            else -> null
        } ?: throw PtpException("Sony缩略图格式或长度无效: payload=${payload.size}")

        FileLogger.d(
            "SonyAssetAction",
            "属性图片解析完成: kind=${request.kind}, handle=${request.objectHandle}, payload=${payload.size}, image=${image.size}"
        )
        return image
    }

    // 按小端序读取 4 字节无符号整数
    private fun uint32At(
        data: ByteArray,
        offset: Int
    ): Long = (0..3).fold(0L) { value, index ->
        value or ((data[offset + index].toLong() and 0xFF) shl (index * 8))
    }
}

class SonyStorageDiscoveryAction(
    private val connectMode: ConnectMode
) : Action {
    override val priority: Priority = SonyCommandType.PAGE_METADATA.priority
    override val name: String =
        "SonyStorageDiscoveryAction($connectMode)"
    override fun encode(): String? = null

    override val isCancellable: Boolean = true

    /**
     * The return type is Any, but every branch produces a List<Int>.
     */
    override suspend fun execute(channel: CommandChannel): Any =
        when (connectMode) {
            // Standard PTP mode performs no transaction and reports no storages.
            ConnectMode.STANDARD_PTP -> emptyList<Int>()
            ConnectMode.SWITCHABLE_MTP -> buildList {
                // Probes indexes 1 and 2 with opcode 0x923B, skipping an index whose request
                // returns null. An index counts as a storage only if its data contains root
                // handles, and it is reported shifted into the upper half, so 1 gives 0x10000 and
                // 2 gives 0x20000.
                for (index in listOf(1, 2)) {
                    val data = sendRequest(
                        channel,
                        0x923B,
                        intArrayOf(index)
                    ) ?: continue
                    if (PtpUtils.parseRootHandles(data).isNotEmpty()) {
                        add(index shl 16)
                    }
                }
            }
            // ALL_IMAGE_MTP, UNKNOWN and the other modes list storages with GetStorageIDs.
            else -> {
                // A missing response yields an empty list instead of an error.
                val data = sendRequest(channel, 0x1004)
                    ?: return emptyList<Int>()
                parseUInt32Array(data, 100_000)
            }
        }
}

class CanonStorageInfoAction(
    private val storageIds: List<Int>
) : Action {
    override val priority: Priority = Priority.NORMAL
    override val name: String = "CanonStorageInfoAction"
    /**
     * The key lists the IDs in decimal, so storages 65537 and 2 give "canon-storage-info-65537,2".
     */
    override fun encode(): String =
        "canon-storage-info-${storageIds.joinToString(",")}"

    override val isCancellable: Boolean = true

    /**
     * Storages are queried one after another in list order. An empty list sends nothing and
     * returns an empty list.
     */
    override suspend fun execute(channel: CommandChannel): List<StorageInfo?> =
        storageIds.map { id ->
            val result = channel.execute(
                PtpTransactionSpec(
                    opCode = 0x1005,
                    params = intArrayOf(id),
                    dataPhase = DataDirection.IN,
                    timeoutMs = 8_000,
                    retryPolicy = Access.RECEIVE_ONLY
                )
            )
            // The first storage whose query or parse fails throws CameraHandoffException and
            // discards all earlier results. As a result, no element of the returned list is ever
            // null, despite the nullable element type.
            val data = (result as? Success)?.commandResult?.data
                ?: throw CameraHandoffException(
                    "GetStorageInfo failed: storage=0x${id.toHex()}"
                )
            PtpDeviceInfoParser.parse(data, storageId = id)
                ?: throw CameraHandoffException(
                    "Malformed StorageInfo: storage=0x${id.toHex()}"
                )
        }
}

/**
 * Holds the Canon opcode that CanonLiveViewFrameCommand sends for each frame.
 */
internal object Canon {
    const val GET_LIVE_VIEW_IMAGE = 0x9153
}
