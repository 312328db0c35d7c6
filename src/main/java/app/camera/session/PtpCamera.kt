/*
 * Implements a standard-PTP camera manager for the brand given by CameraBrandConfig, mapping the
 * base class's session hooks onto plain PTP operations. openPtpSessionAsync runs initialization
 * through fetchDeviceInfoWithRetry. closeSessionAsync issues GetStorageIDs, and sendOpenCommand
 * issues GetObjectHandles for one storage. Both queries log under a brand-prefixed tag and return
 * an empty list on a non-OK response, missing data or a non-cancellation exception. The transfer
 * timeout and the event-checking command sender both come from the config.
 */
package app.camera.session

import android.hardware.usb.UsbDevice
import app.camera.CameraBrand
import app.dispatch.SwitchLambda
import camera.ptp.EventCheckCommand
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger
import kotlin.coroutines.cancellation.CancellationException

open class PtpCamera(
    device: UsbDevice,
    brand: CameraBrand,
    val config: CameraBrandConfig
) : BaseCameraManager(brand, device) {

    private val logTag: String = "${config.brandName}CameraManager"

    /**
     * GetObjectHandles（0x1007）：列举该存储内的全部对象。
     */
    suspend fun queryObjectHandles(storageId: Int): Any {
        return try {
            FileLogger.i(logTag, "获取存储ID=0x${String.format("%08X", storageId)}的对象句柄...")
            // In PTP, the two zero parameters leave object format and parent association
            // unfiltered, so every object on the storage is listed.
            val params = intArrayOf(storageId, 0, 0)
            // This request sets a 5000 ms timeout, while queryStorageIds leaves the transport's
            // own default in place.
            val result = transport.transaction(
                opcode = 0x1007,
                params = params,
                data = null,
                expectData = true,
                timeoutMs = 5000
            )

            if (result.isOk && result.data != null) {
                val handles = parseUint32ArrayAsLong(result.data)
                FileLogger.i(logTag, "✓ 存储ID=0x${String.format("%08X", storageId)}中有${handles.size}个对象")
                handles
            } else {
                FileLogger.w(logTag, "GetObjectHandles失败: 响应码=0x${String.format("%04X", result.responseCode)}")
                emptyList<Long>()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(logTag, "获取对象句柄失败", e)
            emptyList<Long>()
        }
    }

    /**
     * GetStorageIDs（0x1004）。
     */
    suspend fun queryStorageIds(): Any {
        return try {
            FileLogger.i(logTag, "获取存储ID列表...")
            val result = transport.transaction(
                opcode = 0x1004,
                params = intArrayOf(),
                expectData = true
            )
            if (result.isOk && result.data != null) {
                val storageIds = parseUint32Array(result.data)
                FileLogger.i(logTag, "✓ 存储ID: $storageIds")
                storageIds
            } else {
                FileLogger.e(logTag, "获取存储ID失败，响应码=0x${String.format("%04X", result.responseCode)}")
                emptyList<Int>()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(logTag, "获取存储ID异常", e)
            emptyList<Int>()
        }
    }

    /**
     * Returns true whenever fetchDeviceInfoWithRetry returns normally. Its result is not
     * inspected, and its exceptions propagate to the caller.
     */
    suspend fun runCameraInit(): Boolean {
        FileLogger.i(logTag, "${config.brandName}相机初始化（标准PTP）")
        fetchDeviceInfoWithRetry()
        FileLogger.i(logTag, "✅ ${config.brandName}相机初始化完成")
        return true
    }

    final override fun getTransferTimeout(): Long = config.eventCheckIntervalMs

    override suspend fun sendOpenCommand(storageId: Int): Any {
        return queryObjectHandles(storageId)
    }

    override suspend fun closeSessionAsync(): Any {
        return queryStorageIds()
    }

    override suspend fun openPtpSessionAsync(): Boolean {
        return runCameraInit()
    }

    final override fun createCommandSender(): PtpCommand {
        return EventCheckCommand(config.brandName, config.objectAddedEventCodes, SwitchLambda(this, 3))
    }
}
