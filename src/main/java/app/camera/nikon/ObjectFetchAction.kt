/*
 * Reads an object's data or its thumbnail from the camera, or gets object info through a manager,
 * depending on mode. Modes 0 and 1 first request the object info with 0x1008. Mode 0 then
 * downloads the object with 0x1009. Mode 1 checks that the info declares a thumbnail, then fetches
 * it and polls while the camera answers 0x2010. Any other mode hands the work to the manager held
 * in source. In modes 0 and 1 each failure path returns null instead of throwing.
 */
package app.camera.nikon

import app.camera.session.CanonCameraManager
import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import camera.ptp.CommandResult
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.delay
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * source holds a Priority when built from handle and mode, and a CanonCameraManager when built
 * from a manager. The priority getter and execute cast it according to mode.
 */
internal class ObjectFetchAction private constructor(
    private val handle: Long,
    private val mode: Int,
    private val source: Any
) : Action {
    constructor(handle: Long, mode: Int) : this(handle, mode, Priority.NORMAL)

    constructor(manager: CanonCameraManager, handle: Long) : this(handle, 2, manager)

    /**
     * For every mode except 2, the priority is read back from source.
     */
    override val priority: Priority get() = if (mode == 2) Priority.NORMAL else source as Priority
    val isReadOnly: Boolean get() = true
    val target: String? get() = null
    override val name: String get() = when (mode) {
        0 -> "NikonGetObjectAction"
        1 -> "NikonGetThumbAction"
        else -> "CanonGetObjectInfoAction"
    }

    override suspend fun execute(channel: CommandChannel): Any? = when (mode) {
        0 -> {
            val headerResult = channel.execute(
                PtpTransactionSpec(
                    opCode = 0x1008,
                    params = intArrayOf(handle.toInt()),
                    dataPhase = DataDirection.IN,
                    timeoutMs = 5_000
                )
            ).commandResult
            // data?.isEmpty() != false holds both for null and for empty data, so either case ends
            // the fetch with null before the download.
            if (!headerResult.isOk || headerResult.data?.isEmpty() != false) {
                null
            } else {
                val dataResult = channel.execute(
                    PtpTransactionSpec(
                        opCode = 0x1009,
                        params = intArrayOf(handle.toInt()),
                        dataPhase = DataDirection.IN,
                        timeoutMs = 30_000
                    )
                ).commandResult
                // A successful download with an empty payload is still reported as null.
                if (!dataResult.isOk || dataResult.data?.isEmpty() != false) {
                    null
                } else {
                    dataResult.data
                }
            }
        }

        1 -> {
            val headerResult = channel.execute(
                PtpTransactionSpec(
                    opCode = 0x1008,
                    params = intArrayOf(handle.toInt()),
                    dataPhase = DataDirection.IN,
                    timeoutMs = 15_000
                )
            ).commandResult
            val headerData = headerResult.takeIf { it.isOk }?.data
            if (headerData == null) {
                null
            } else if (headerData.size < 18) {
                FileLogger.v(
                    "NikonGetThumbAction",
                    "ObjectInfo\u672a\u58f0\u660e\u7f29\u7565\u56fe: handle=0x${String.format("%08X", handle)}"
                )
                null
            } else {
                // ObjectInfo 中偏移 12 为 ThumbFormat，偏移 14 为 ThumbCompressedSize
                val buffer = ByteBuffer.wrap(headerData).order(ByteOrder.LITTLE_ENDIAN)
                // Both fields are read as unsigned values. If either is zero, the method returns
                // null without a further request. For example, info with 0 at offset 12 stops
                // here.
                val compressedSize = buffer.getShort(12).toInt() and 0xFFFF
                val thumbCompressedSize = buffer.getInt(14).toLong() and 0xFFFF_FFFFL
                if (compressedSize == 0 || thumbCompressedSize <= 0L) {
                    FileLogger.v(
                        "NikonGetThumbAction",
                        "ObjectInfo\u672a\u58f0\u660e\u7f29\u7565\u56fe: handle=0x${String.format("%08X", handle)}"
                    )
                    null
                } else {
                    // The first attempt runs at once. Only response 0x2010 starts polling; any
                    // other failure returns null.
                    val statusResult = checkStatus(channel)
                    if (statusResult.isOk) {
                        statusResult.data?.takeIf { it.isNotEmpty() }
                    } else if (statusResult.responseCode == 0x2010) {
                        var result = statusResult
                        // Polls up to 100 more times, 50 ms apart, so it waits at least 5 s before
                        // giving up unless a poll succeeds first. Each poll can also take up to
                        // its own 15 s timeout.
                        for (attempt in 0 until 100) {
                            delay(50L)
                            result = checkStatus(channel)
                            if (result.isOk) {
                                break
                            }
                            FileLogger.v("NikonGetThumbAction", "NoThumbnailPresent\u91cd\u8bd5 ${attempt + 1}/100")
                        }
                        if (result.isOk) {
                            // A successful reply with empty data still yields null.
                            result.data?.takeIf { it.isNotEmpty() }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
            }
        }

        else -> (source as CanonCameraManager).getObjectInfo(channel, handle)
    }

    /**
     * Sends 0x100A for this action's handle and is used for both the first attempt and every
     * retry. The Long handle is narrowed to Int, which keeps its low 32 bits.
     */
    private suspend fun checkStatus(channel: CommandChannel): camera.ptp.CommandResult {
        return channel.execute(
            PtpTransactionSpec(
                opCode = 0x100A,
                params = intArrayOf(handle.toInt()),
                dataPhase = DataDirection.IN,
                timeoutMs = 15_000
            )
        ).commandResult
    }
}
