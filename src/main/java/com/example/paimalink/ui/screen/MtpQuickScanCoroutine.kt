/*
 * Loads camera photos over MTP for display, along with image prefetching near the current
 * position. quickScan finds or reuses a USB device and checks its permission before connecting. It
 * then scans the first storage and sorts the photos newest first. It writes the sorted list and
 * reset paging counters into the importer it is given, and reports expected failures as
 * Result.failure. prefetchNeighbours only enqueues Coil requests for cached files, so it returns
 * without waiting for any image to load.
 */
package com.example.paimalink.ui.screen

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.compose.runtime.State
import app.transfer3.PhotoCacheManager
import coil.ImageLoader
import coil.request.ImageRequest
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import mtp.MtpDevice
import mtpimport.MtpImportCoroutine
import mtpimport.MtpScanInfo
import photo.PhotoData
import usb.findMtpDevice

class MtpQuickScanCoroutine {

    /**
     * 预取当前位置前后第二张（±2）图片，已有 dngUri 的照片跳过
     */
    suspend fun prefetchNeighbours(
        centerIndex: Int,
        stateSource: State<List<PhotoData>>,
        photoCacheManager: PhotoCacheManager,
        source: ImageLoader,
        label: Int,
        context: Context
    ) {
        // Only the photos exactly two positions away are requested, not the adjacent ones; with
        // centerIndex 0, index -2 gives null from getOrNull and is skipped, so only index 2 is
        // queued.
        val offsets = listOf(centerIndex - 2, centerIndex + 2)
        offsets.forEach { idx ->
            val target = stateSource.value.getOrNull(idx) ?: return@forEach
            if (target.dngUri != null) return@forEach
            val file = photoCacheManager.getPhotoFile(target) ?: return@forEach
            // size(label) asks Coil to decode to label pixels in both width and height.
            val request = ImageRequest.Builder(context)
                .data(file)
                .size(label)
                .allowHardware(true)
                .build()
            source.enqueue(request)
        }
    }

    /**
     * 快速连接 MTP 设备并扫描照片元数据，排序后的照片保存到 importer
     */
    suspend fun quickScan(
        importer: MtpImportCoroutine,
        device: MtpDevice?
    ): Result<Pair<MtpScanInfo, List<PhotoData>>> {
        try {
            importer.log()
            FileLogger.i("MTPImportUseCase", "[快速连接] 开始快速连接 MTP 设备并扫描元数据")

            // Find USB device if not provided
            val connection = device?.connection
            // A device that already has a connection reuses its USB device; otherwise the attached
            // devices are searched.
            val usbDevice = if (connection != null) {
                connection.usbDevice
            } else {
                val foundDevice = findMtpDevice(importer.mtpManager.getUsbDevices(), device)
                if (foundDevice == null) {
                    return Result.failure(Exception("未检测到目标 MTP 设备"))
                }
                foundDevice
            }

            FileLogger.i("MTPImportUseCase", "[快速连接] 找到 MTP 设备: ${usbDevice.deviceName}")

            // Check permission
            val usbManager = importer.context.getSystemService(Context.USB_SERVICE) as UsbManager
            // Permission is checked before any connect call, so this failure leaves nothing to
            // disconnect.
            if (!usbManager.hasPermission(usbDevice)) {
                return Result.failure(Exception("需要 USB 权限才能访问相机"))
            }

            val connected = if (device == null) importer.mtpManager.connect(usbDevice) else importer.mtpManager.connectDirect(usbDevice, device)
            if (!connected) return Result.failure(Exception("无法连接到 MTP 设备"))

            val deviceInfo = importer.mtpManager.getDeviceInfo()
            val deviceName = deviceInfo?.let {
                "${it.manufacturer} ${it.model}"
            } ?: "Unknown Device"

            val storageIds = importer.mtpManager.getStorageIds()
            // Disconnects only when device was null; a caller-supplied device is left connected.
            if (storageIds.isEmpty()) {
                if (device == null) {
                    importer.mtpManager.disconnect()
                }
                return Result.failure(Exception("未找到存储设备"))
            }

            // Only the first storage is scanned, but all storage IDs are still returned in
            // MtpScanInfo.
            val storageId = storageIds.first().id
            importer.isScanning.value = true
            val photos = importer.mtpManager.scanPhotos(storageId, importer::onScanProgress)
            importer.isScanning.value = false

            // An empty scan counts as success, and importer.photos and the paging counters keep
            // their previous values.
            if (photos.isEmpty()) {
                FileLogger.w("MTPImportUseCase", "[快速扫描] 未找到照片")
                return Result.success(Pair(MtpScanInfo(deviceName, storageIds, storageId), emptyList()))
            }

            FileLogger.i("MTPImportUseCase", "[快速扫描] 扫描完成，共 ${photos.size} 张照片元数据，开始排序...")
            // Newest first; sortedWith is stable, so photos with equal dateTaken keep their scan
            // order.
            val sorted = photos.sortedWith(compareByDescending { it.dateTaken })
            FileLogger.i("MTPImportUseCase", "[快速扫描] 排序完成")

            importer.photos = sorted
            importer.loadedCount = 0
            importer.loadProgress.value = Pair(0, sorted.size)
            importer.currentPage = 0

            // 每页 30 张
            val pageCount = ceil(importer.photos.size.toDouble() / 30).toInt()
            FileLogger.i("MTPImportUseCase", "[快速扫描] ✓ 扫描成功，共 ${importer.photos.size} 张照片，$pageCount 页")
            return Result.success(Pair(MtpScanInfo(deviceName, storageIds, storageId), sorted))
        } catch (e: CancellationException) {
            importer.isScanning.value = false
            throw e
        } catch (e: Exception) {
            importer.isScanning.value = false
            FileLogger.e("MTPImportUseCase", "[快速扫描] 失败", e)
            // As in the empty-storage branch, only a connection made by connect() is closed.
            if (device == null) {
                importer.mtpManager.disconnect()
            }
            return Result.failure(e)
        }
    }
}
