/*
 * Runs one streaming import from an MTP device and reports every step through the supplied
 * collector. It rebuilds the deduplication index, picks and checks the USB device, then opens the
 * device or scans its storages. Objects from the first storage stream into an ImportCollector,
 * which fills the shared counters that feed the final summary. The importer's running flag is true
 * for the whole run, and the device is disconnected afterwards only when no request was given.
 */
package app.mtp.importer

import android.content.Context
import android.hardware.usb.UsbManager
import app.model.gallery.DevicePredicate
import app.format.findUsbDevice
import com.example.paimalink.util.FileLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.withContext

/**
 * 边扫边导流式导入：连接 MTP 设备、扫描存储并逐个导入照片，通过 collector 上报进度与结果。
 */
class MtpStreamImportJob(
    private val importer: PhotoImporter,
    private val request: DevicePredicate?,
) {

    suspend fun runImport(collector: FlowCollector<CacheResult>) {
        // Set before any work, and reset in finally, so observers see the flag drop on every exit
        // path, including early returns.
        importer.runningFlow.value = true
        try {
            FileLogger.i(
                "MTPStreamImportUseCase",
                "========== 开始边扫边导流式导入 ==========",
            )
            collector.emit(
                ImportProgress(
                    imported = 0,
                    skipped = 0,
                    failed = 0,
                    total = 0,
                    currentFilename = "正在准备...",
                ),
            )

            // 第一步：重建索引（每次导入重新建立）
            importer.cacheWriter.clearIndex()
            // The index is cleared and rebuilt on IO before any object is read, so each duplicate
            // check in this run sees the current cache.
            withContext(Dispatchers.IO) {
                importer.cacheWriter.rebuildIndex()
            }
            val existingCount = importer.cacheWriter.count()
            FileLogger.i(
                "MTPStreamImportUseCase",
                "去重索引已构建，包含 $existingCount 张照片",
            )

            // 第二步：优先使用请求绑定的 USB 设备，否则从已连接的 MTP 设备中查找。
            var targetDevice = request?.device
            if (targetDevice == null) {
                val devices = importer.deviceManager.findMtpDevices()
                // Falls back to searching the connected MTP devices. The request may still be null
                // here, in which case the choice is left to findUsbDevice.
                targetDevice = findUsbDevice(devices, request)
            }
            if (targetDevice == null) {
                collector.emit(ErrorResult("未检测到目标 MTP 设备"))
                // Returning from inside try still runs finally, so the flag is reset and a device
                // without a request is disconnected.
                return
            }
            FileLogger.i("MTPStreamImportUseCase", "找到 MTP 设备: ${targetDevice.deviceName}")

            // 第三步：检查 USB 权限
            val usbManager = importer.context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (!usbManager.hasPermission(targetDevice)) {
                collector.emit(ErrorResult("需要 USB 权限才能访问设备"))
                return
            }

            // 等待 800 毫秒，让 USB 通道稳定
            FileLogger.i("MTPStreamImportUseCase", "等待 USB 通道稳定...")
            kotlinx.coroutines.delay(800)

            // 第四步：有请求时使用 scanStorages 扫描存储，否则直接打开设备
            val openReady =
                if (request != null) {
                    importer.deviceManager.scanStorages(targetDevice, request)
                } else {
                    // With a request, scanStorages prepares the device. Without one, openDevice
                    // opens it directly, and this job owns the connection.
                    importer.deviceManager.openDevice(targetDevice)
                }
            if (!openReady) {
                collector.emit(ErrorResult("无法连接到 MTP 设备"))
                return
            }

            val deviceModel =
                importer.deviceManager.getDeviceInfo()?.let { "${it.manufacturer} ${it.model}" } ?: "MTP 设备"
            val storages = importer.deviceManager.getStorages()
            if (storages.isEmpty()) {
                if (request == null) importer.deviceManager.disconnect()
                collector.emit(ErrorResult("未找到存储设备"))
                return
            }

            // Only the first storage is imported. Any other storages are ignored.
            val storageId = storages.first().id
            collector.emit(PhotoFound(deviceModel))

            FileLogger.i("MTPStreamImportUseCase", "开始边扫边导，设备: $deviceModel")

            // These mutable holders are handed to ImportCollector, which updates them. They are
            // read after collect returns.
            val scannedCount = Ref.IntRef()
            val importedCount = Ref.IntRef()
            val skippedCount = Ref.IntRef()
            val failedCount = Ref.IntRef()
            // Int.MAX_VALUE asks for an unlimited buffer, so the scan can keep producing objects
            // while slower imports are still running.
            val objectFlow = importer.deviceManager.observeObjects(storageId).buffer(Int.MAX_VALUE)
            objectFlow.collect(
                collector =
                    ImportCollector(
                        scanned = scannedCount,
                        importer = importer,
                        failed = failedCount,
                        collector = collector,
                        skipped = skippedCount,
                        imported = importedCount,
                    ),
            )

            FileLogger.i("MTPStreamImportUseCase", "========== 边扫边导完成 ==========")
            FileLogger.i(
                "MTPStreamImportUseCase",
                "扫描: ${scannedCount.element}, 导入: ${importedCount.element}, " +
                    "跳过: ${skippedCount.element}, 失败: ${failedCount.element}",
            )
            collector.emit(
                ImportCompleted(
                    imported = importedCount.element,
                    skipped = skippedCount.element,
                    failed = failedCount.element,
                ),
            )
        } catch (e: CancellationException) {
            FileLogger.i("MTPStreamImportUseCase", "导入被取消")
            // Must be rethrown before the general Exception branch. Otherwise cancellation would
            // be swallowed and reported as an ErrorResult.
            throw e
        } catch (e: Exception) {
            FileLogger.e("MTPStreamImportUseCase", "流式导入失败", e)
            // Other failures end the run with an ErrorResult instead of propagating to the caller.
            collector.emit(ErrorResult(e.message ?: "导入失败", e))
        } finally {
            importer.runningFlow.value = false
            // 无请求时由本任务自行断开设备。
            if (request == null) {
                // NonCancellable lets this cleanup still run after the coroutine has been
                // cancelled.
                withContext(NonCancellable) {
                    importer.deviceManager.disconnect()
                }
            }
            FileLogger.i("MTPStreamImportUseCase", "MTP 连接已断开")
        }
    }

}
