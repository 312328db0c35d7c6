/*
 * Collects photo metadata for one storage, either from a flow fed by manager.emitRootMetadata when
 * root info is cached, or by scanning the device under openMutex. Scan errors are logged and give
 * an empty list, while cancellation propagates.
 */
package app.model.gallery

import app.camera.PhotoInfo

import kotlinx.coroutines.CoroutineScope
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.sync.withLock

internal class QuickScanMetadata(
        private val manager: MtpDeviceManager,
        private val storageId: Int,
        private val switch: (suspend CoroutineScope.() -> Unit)?,
) {
    suspend fun load(): List<PhotoInfo> {
        val rootInfo = manager.cachedRootInfo
        // With cached root info the metadata comes from a flow instead of a device scan
        if (rootInfo != null) {
            // This path has no try/catch, so exceptions from the flow reach the caller, unlike the
            // scan path below.
            return flow<PhotoInfo> { manager.emitRootMetadata(this, rootInfo, storageId, switch) }.toList(ArrayList())
        }
        val device = manager.device ?: return emptyList()
        val photos = mutableListOf<PhotoInfo>()
        return try {
            FileLogger.i("MTPDeviceManager", "[快速扫描] 开始快速扫描存储 0x${String.format("%08X", storageId)} 中的照片元数据...")
            // Holding openMutex serialises the scan with any other code that takes the same lock.
            // The photos list is handed to scanFolder and returned as is afterwards.
            manager.openMutex.withLock { manager.scanFolder(device, storageId, -1, photos, switch, true) }
            FileLogger.i("MTPDeviceManager", "[快速扫描] 找到 ${photos.size} 张照片元数据")
            photos
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e("MTPDeviceManager", "[快速扫描] 获取照片元数据失败", e)
            emptyList()
        }
    }
}
