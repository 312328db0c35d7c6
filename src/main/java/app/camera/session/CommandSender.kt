package app.camera.session

import com.example.paimalink.util.FileLogger
import usb.transport.UsbTransactionResult

/** One PTP transaction: opcode, params, data to send (or null) and whether a data phase comes back. */
typealias CommandSender = suspend (Int, IntArray, ByteArray?, Boolean) -> UsbTransactionResult

internal suspend fun LumixCameraSession.sendCommandLogged(
    opCode: Int,
    params: IntArray,
    data: ByteArray?,
    outbound: Boolean
): UsbTransactionResult {
    // Both variants pass the same 3000 value; only this one logs the opcode and response in hex.
    val result = transport.transaction(opCode, params, data, outbound, 3000)
    FileLogger.i(
        "Lumix",
        "Lumix op=0x${opCode.toString(16)} response=0x${result.responseCode.toString(16)}"
    )
    return result
}

internal suspend fun LumixCameraSession.sendCommandRaw(
    opCode: Int,
    params: IntArray,
    data: ByteArray?,
    outbound: Boolean
): UsbTransactionResult = transport.transaction(opCode, params, data, outbound, 3000)
