/*
 * Sends a standard USB CLEAR_FEATURE(ENDPOINT_HALT) control request to one endpoint over the held
 * connection and reports whether it succeeded. Each attempt is logged with the endpoint address,
 * direction and raw result.
 */
package app.photo.cache

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.os.SystemClock
import com.example.paimalink.util.FileLogger

class BulkEndpointRecovery(
    val connection: UsbDeviceConnection,
    val endpointIn: UsbEndpoint,
    val endpointOut: UsbEndpoint?,
    val clock: () -> Long = { SystemClock.elapsedRealtime() }
) {

    /**
     * 对端点发送 CLEAR_FEATURE(ENDPOINT_HALT)，返回是否成功。
     */
    fun clearHalt(endpoint: UsbEndpoint): Boolean {
        // requestType=2（标准请求，接收者为端点），request=1（CLEAR_FEATURE），value=0（ENDPOINT_HALT）
        val result = runCatching {
            connection.controlTransfer(2, 1, 0, endpoint.address, ByteArray(0), 0, 200)
        }
        result.exceptionOrNull()?.let { error ->
            FileLogger.w(
                "BulkEndpointRecovery",
                "CLEAR_FEATURE异常: addr=0x" + "%02X".format(endpoint.address),
                error
            )
        }
        // A thrown exception becomes -1, so it counts as a failure in the same way as a negative
        // controlTransfer return.
        val code = result.getOrDefault(-1)
        val ok = code >= 0
        // Logged on every attempt, whether or not it succeeded.
        FileLogger.i(
            "BulkEndpointRecovery",
            "CLEAR_FEATURE(ENDPOINT_HALT): addr=0x${"%02X".format(endpoint.address)}" +
                ", direction=${if (endpoint.direction == 128) "IN" else "OUT"}" +
                ", result=$code, ok=$ok"
        )
        return ok
    }
}
