/*
 * Starts a camera session by running a fixed series of PTP transactions through a CommandChannel.
 * It reads device info, opens the session, sends the profile's PC mode and event mode values,
 * reads and checks the storage ID array, polls for initial events, and then sets the capture
 * destination. Each step goes through sendCommand, which turns a non-Success result into a
 * CameraHandoffException named after that step, so the first failure stops the series. Storage IDs
 * must be read before applyStorageIds uses them.
 */
package canon

import app.channel.CommandChannel
import camera.ptp.Access
import camera.ptp.Action
import camera.ptp.CameraHandoffException
import camera.ptp.CommandResult
import camera.ptp.DataDirection
import camera.ptp.DelayMode
import camera.ptp.PtpTransactionSpec
import camera.ptp.Priority
import camera.ptp.Success
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class CanonSessionBootstrapAction(
    private val profile: CanonProtocolProfile,
) : Action {
    override val name = "CanonSessionBootstrapAction"
    override fun encode() = "canon-session-bootstrap"
    override val priority = Priority.HIGH
    override val isCancellable: Boolean
        get() = false

    override suspend fun execute(channel: CommandChannel): CanonSessionBootstrapResult {
        // accessMask 10 has bit 8 set and bit 32 clear, so the request carries no data and uses
        // DelayMode.FIXED_ZERO. A missing or empty reply throws get_device_info_empty.
        val deviceInfoData = channel
            .getResponseBytes(
                "get_device_info",
                buildRequest(0x1001, DataDirection.IN, access = Access.RECEIVE_ONLY, accessMask = 10),
            )
        channel.sendCommand(
            "open_session",
            buildRequest(0x1002, intArrayOf(1), Access.RECEIVE_ONLY, accessMask = 8),
        )
        // accessMask 40 is 32 plus 8, and bit 2 is clear, so the parameter is kept and
        // DelayMode.NEXT is chosen.
        channel.sendCommand(
            "set_pc_mode",
            buildRequest(
                0x9114,
                intArrayOf(profile.pcModeValue),
                Access.DEVICE_BUSY,
                accessMask = 40,
            ),
        )
        channel.sendCommand(
            "set_extended_event_info",
            buildRequest(
                0x9115,
                intArrayOf(profile.eventModeValue),
                Access.DEVICE_BUSY,
                accessMask = 40,
            ),
        )
        val storageBytes = channel
            .getResponseBytes(
                "get_storage_ids",
                buildRequest(0x1004, DataDirection.IN, access = Access.RECEIVE_ONLY, accessMask = 42),
            )
        // The reply is a UINT32 array: a little-endian count followed by that many 32-bit IDs.
        val storageBuffer = ByteBuffer.wrap(storageBytes).order(ByteOrder.LITTLE_ENDIAN)
        if (storageBuffer.remaining() < 4) {
            throw IllegalArgumentException("PTP UINT32 array count is missing")
        }
        val count = storageBuffer.int
        // The range check rejects negative counts and keeps count * 4 at 400 or less, so the
        // length check below cannot overflow.
        if (count !in 0..100) {
            throw IllegalArgumentException("Invalid storage count: $count")
        }
        if (storageBuffer.remaining() < count * 4) {
            throw IllegalArgumentException("Storage ID array is incomplete")
        }
        // For example, bytes 02 00 00 00, 01 00 01 00, 02 00 01 00 give a count of 2 and the IDs
        // 0x00010001 and 0x00010002. Any bytes after the array are ignored.
        val storageIds = List(count) { storageBuffer.int }
        // Unlike the two reads above, this reply may be null or empty without failing, and it is
        // returned unparsed.
        val initialEventData = channel.sendCommand(
            "initial_event_check",
            buildRequest(0x9116, DataDirection.IN, access = Access.RECEIVE_ONLY, accessMask = 42),
        ).data
        applyStorageIds(channel, storageIds)
        return CanonSessionBootstrapResult(
            storageIds = storageIds,
            deviceInfoData = deviceInfoData,
            initialEventData = initialEventData,
        )
    }

    /**
     * Nothing is sent when the list is empty, when it holds exactly one ID equal to -0x7fffffff
     * (0x80000001 as a signed Int), or when the profile's cardCaptureDestination is 0.
     */
    suspend fun applyStorageIds(channel: CommandChannel, storageIds: List<Int>) {
        val destination = if (
            storageIds.isNotEmpty() &&
            (storageIds.size != 1 || storageIds.single() != -0x7fffffff)
        ) {
            profile.cardCaptureDestination
        } else {
            0
        }
        if (destination == 0) {
            return
        }
        // The 12-byte little-endian payload is a length word of 12, then 0xd11c, then the
        // destination.
        val value = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(12)
            .putInt(0xd11c)
            .putInt(destination)
            .array()
        // accessMask 34 leaves bit 8 clear, so the payload is actually sent, with DelayMode.NEXT.
        channel.sendCommand(
            "set_capture_destination",
            buildRequest(0x9110, DataDirection.OUT, value, Access.DEVICE_BUSY, accessMask = 34),
        )
        channel.sendCommand(
            "set_pc_hdd_capacity",
            buildRequest(0x911a, intArrayOf(0x7fffffff, 4096, 1), Access.DEVICE_BUSY, accessMask = 40),
        )
    }

    /**
     * Also treats a null or zero-length data phase as failure, throwing with the step name plus
     * _empty and response code 0.
     */
    suspend fun CommandChannel.getResponseBytes(
        name: String,
        request: PtpTransactionSpec,
    ): ByteArray = sendCommand(name, request).data?.takeIf { it.isNotEmpty() }
        ?: throw CameraHandoffException("${name}_empty", 0)

    /**
     * Any result other than Success throws, carrying the step name and that result's response
     * code.
     */
    suspend fun CommandChannel.sendCommand(
        name: String,
        request: PtpTransactionSpec,
    ): CommandResult = when (val result = execute(request)) {
        is Success -> result.commandResult
        else -> throw CameraHandoffException(name, result.commandResult.responseCode)
    }

    /** Bits in [accessMask]: 8 drops [data], 32 selects [DelayMode.NEXT]. */
    private fun buildRequest(
        operationCode: Int,
        direction: DataDirection,
        data: ByteArray? = null,
        access: Access,
        accessMask: Int = 10,
    ): PtpTransactionSpec = PtpTransactionSpec(
        operationCode,
        intArrayOf(),
        direction,
        if (accessMask and 8 != 0) null else data,
        30000,
        access,
        if (accessMask and 32 != 0) DelayMode.NEXT else DelayMode.FIXED_ZERO,
    )

    /** Bits in [accessMask]: 2 drops [params], 32 selects [DelayMode.NEXT]. */
    private fun buildRequest(
        operationCode: Int,
        params: IntArray,
        access: Access,
        accessMask: Int,
    ): PtpTransactionSpec = PtpTransactionSpec(
        operationCode,
        if (accessMask and 2 != 0) intArrayOf() else params,
        DataDirection.NONE,
        null,
        30000,
        access,
        if (accessMask and 32 != 0) DelayMode.NEXT else DelayMode.FIXED_ZERO,
    )
}
