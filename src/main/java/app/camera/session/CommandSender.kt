package app.camera.session

import com.example.paimalink.util.FileLogger
import usb.transport.UsbTransactionResult

internal suspend fun CameraSession3.sendCommandLogged(
    opCode: Int,
    params: IntArray,
    data: ByteArray,
    outbound: Boolean
): UsbTransactionResult {
    // Both variants pass the same 3000 value; only this one logs the opcode and response in hex.
    val result = transport().sendCommand(opCode, params, data, outbound, 3000)
    FileLogger.i(
        "Lumix",
        "Lumix op=0x${opCode.toString(16)} response=0x${result.responseCode.toString(16)}"
    )
    return result
}

internal suspend fun CameraSession3.sendCommandRaw(
    opCode: Int,
    params: IntArray,
    data: ByteArray,
    outbound: Boolean
): UsbTransactionResult = transport().sendCommand(opCode, params, data, outbound, 3000)
