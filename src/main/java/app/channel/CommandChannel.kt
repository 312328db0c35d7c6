/*
 * Runs a PTP transaction through transport.config, retries while the camera answers with the busy
 * code, and turns the raw USB result into a CommandResult. execute builds the transaction
 * arguments from a PtpTransactionSpec, then sorts the reply into TransportError, Success or
 * ProtocolError. sendRaw sends an opcode with no outbound data and hands back the CommandResult
 * unsorted. Both methods put the opcode in transport.pendingLimit for the length of each call and
 * clear it afterwards. Both also cap busy retries at transport.maxPending, read again at every
 * check, and wait 20 ms between attempts.
 */
package app.channel

import app.camera.UsbTransactionError
import camera.ptp.Access
import camera.ptp.CommandResult
import camera.ptp.DataDirection
import camera.ptp.OperationResult
import camera.ptp.PtpTransactionSpec
import camera.ptp.ProtocolError
import camera.ptp.Success
import camera.ptp.TransportError
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.delay
import usb.transport.UsbTransactionResult

class CommandChannel(
    internal val transport: CommandChannel2,
    private val retryEnabled: Boolean,
) {

    /**
     * Each pass of the loop rebuilds every transaction argument from spec, so a busy retry sends
     * the same request again. The counter above is the only state kept between passes.
     */
    suspend fun execute(spec: PtpTransactionSpec): OperationResult {
        val ptpTimeoutMs = spec.timeoutMs

        // This is declared outside the loop so that the count survives each continue.
        var busyRetryCount: Int
        busyRetryCount = 0

        while (true) {
            val dataOut: ByteArray?
            if (spec.dataPhase == DataDirection.OUT) dataOut = spec.outboundData else dataOut = null
            val expectData = spec.dataPhase == DataDirection.IN
            val maxZeroReads = spec.receiveBudget
            val zeroReadPolicy: Int
            // Only whether receiveBudget is null matters here, not its value, and it takes
            // precedence over retryPolicy. For example, a spec with a budget and RECEIVE_ONLY gets
            // 4, not 2.
            if (maxZeroReads != null) {
                zeroReadPolicy = 4
            } else if (spec.retryPolicy == Access.RECEIVE_ONLY) {
                zeroReadPolicy = 2
            } else {
                zeroReadPolicy = 0
            }

            var zeroReadBudget2: Int
            val zeroReadSleepMs: Long
            val returnDataBudget: Int
            // The three fixed values are passed only when receiveBudget is set, and all three are
            // zero otherwise.
            if (maxZeroReads != null) {
                zeroReadBudget2 = 500
                zeroReadSleepMs = 50L
                returnDataBudget = 3000
            } else {
                zeroReadBudget2 = 0
                zeroReadSleepMs = 0L
                returnDataBudget = 0
            }

            val txIdPolicy: Int?
            when (spec.transactionIdPolicy.ordinal) {
                0 -> {
                    txIdPolicy = null
                }
                1 -> {
                    txIdPolicy = 0
                }
                else -> throw NoWhenBranchMatchedException()
            }

            val response: UsbTransactionResult
            try {
                // The finally block clears pendingLimit even when transaction throws, so a failed
                // call never leaves the opcode set.
                transport.pendingLimit = spec.opCode
                response = transport.config.transaction(
                    spec.opCode,
                    spec.params,
                    dataOut,
                    expectData,
                    ptpTimeoutMs,
                    zeroReadPolicy,
                    txIdPolicy,
                    zeroReadBudget2,
                    zeroReadSleepMs,
                    returnDataBudget,
                    spec.onNikonData,
                )
            } finally {
                transport.pendingLimit = null
            }

            val result = CommandResult(
                response.responseCode,
                response.data,
                response.params,
            )

            // Either the DEVICE_BUSY policy or the flag enables busy retries, but only the flag
            // turns on the retry logging.
            val shouldBusyRetry = spec.retryPolicy == Access.DEVICE_BUSY || spec.retryOnDeviceBusy
            // 0x2019: PTP Device_Busy response
            if (shouldBusyRetry && response.responseCode == 0x2019) {
                // With maxPending at 3, busy replies 1 to 3 are retried and the fourth falls
                // through to the result mapping below. With maxPending at 0, nothing is retried.
                if (busyRetryCount < transport.maxPending.get()) {
                    busyRetryCount++
                    if (spec.retryOnDeviceBusy) {
                        FileLogger.d(
                            "CommandChannel",
                            "DeviceBusy重试: opCode=0x" + String.format("%04X", spec.opCode) + ", attempt=$busyRetryCount/" + transport.maxPending.get() + ", params=" + spec.params.joinToString(),
                        )
                    }
                    delay(20L)
                    continue
                }
            }

            // This summary is logged only if at least one busy retry happened.
            if (busyRetryCount > 0 && spec.retryOnDeviceBusy) {
                FileLogger.i(
                    "CommandChannel",
                    "DeviceBusy重试结束: opCode=0x" + String.format("%04X", spec.opCode) + ", attempts=$busyRetryCount, response=0x" + String.format("%04X", response.responseCode),
                )
            }

            // Transport-level failures are reported through reserved response codes
            val transportError: UsbTransactionError? = when (response.responseCode) {
                0xFFF1 -> UsbTransactionError.COMMAND_SEND_FAILED
                0xFFF2 -> UsbTransactionError.DATA_SEND_FAILED
                0xFFF3 -> UsbTransactionError.RESPONSE_READ_FAILED
                0xFFF4 -> UsbTransactionError(Exception("Unknown"))
                0xFFF5 -> UsbTransactionError.DATA_READ_FAILED
                else -> null
            }
            // Reserved codes are checked before isOk, so a transport failure is never reported as
            // Success.
            if (transportError != null) {
                return TransportError(result, transportError)
            }
            if (response.isOk) {
                return Success(result)
            }
            return ProtocolError(result)
        }
    }

    /**
     * This sends only four transaction arguments: no outbound data, and data expected back.
     * Whatever the response code, including the reserved transport codes, it comes back as a plain
     * CommandResult.
     */
    suspend fun sendRaw(opCode: Int, params: IntArray): CommandResult {
        var busyRetryCount = 0

        while (true) {
            val response: UsbTransactionResult
            try {
                transport.pendingLimit = opCode
                response = transport.config.transaction(
                    opCode,
                    params,
                    null,
                    true,
                )
            } finally {
                transport.pendingLimit = null
            }

            val result = CommandResult(
                response.responseCode,
                response.data,
                response.params,
            )

            // Busy retries here depend on the constructor's retryEnabled flag and not on any
            // per-call policy. Once the cap is reached, a warning is logged and the last busy
            // result is returned.
            if (retryEnabled && response.responseCode == 0x2019) {
                if (busyRetryCount < transport.maxPending.get()) {
                    busyRetryCount++
                    FileLogger.v(
                        "CommandChannel",
                        "DeviceBusy快速重试: opCode=0x" + String.format("%04X", opCode) + ", attempt=$busyRetryCount/" + transport.maxPending.get(),
                    )
                    delay(20L)
                    continue
                }
                FileLogger.w(
                    "CommandChannel",
                    "DeviceBusy快速重试已达上限: opCode=0x" + String.format("%04X", opCode) + ", attempts=$busyRetryCount",
                )
            }

            return result
        }
    }
}
