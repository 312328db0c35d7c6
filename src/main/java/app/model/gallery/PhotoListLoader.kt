/*
 * Lists the photos in one storage. With cached root info, manager.emitRootMetadata emits items
 * into a flow that is collected into a list. Otherwise scanFolder walks the device under
 * openMutex, appending photos to a shared list and passing callback along.
 */
package app.model.gallery

import app.camera.PhotoInfo

import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toCollection
import kotlinx.coroutines.sync.withLock

/**
 * 有缓存根信息时通过流收集照片列表；
 * 否则在 openMutex 保护下扫描指定存储中的照片。
 */
class PhotoListLoader(
    private val manager: MtpDeviceManager,
    private val storageId: Int,
    private val callback: suspend CoroutineScope.() -> Unit
) {
    suspend fun load(): List<PhotoInfo>? {
        val cached = manager.cachedRootInfo
        if (cached != null) {
            // This path never returns null, and exceptions thrown here are not caught by this
            // method.
            return flow { manager.emitRootMetadata(this, cached, storageId, callback) }.toCollection(mutableListOf<PhotoInfo>())
        }

        // A missing device and a failed scan both return an empty list, so callers cannot tell
        // either case apart from an empty storage.
        val deviceObj = manager.device ?: return emptyList()
        val list = mutableListOf<PhotoInfo>()
        return try {
            // %08X pads to eight hex digits; for example, storage 65537 is logged as 0x00010001.
            FileLogger.i("MTPDeviceManager", "开始扫描存储 0x${String.format("%08X", storageId)} 中的照片...")
            FileLogger.i("MTPDeviceManager", "已启用智能文件夹扫描，将跳过系统文件夹以提升性能")
            manager.openMutex.withLock {
                manager.scanFolder(
                    deviceObj,
                    storageId,
                    -1,
                    list,
                    callback = callback,
                    skipSystemFolders = true
                )
            }
            FileLogger.i("MTPDeviceManager", "找到 ${list.size} 张照片")
            list
        } catch (cve: CancellationException) {
            throw cve
        } catch (e: Exception) {
            FileLogger.e("MTPDeviceManager", "获取照片列表失败", e)
            // Any photos appended to list before the failure are discarded.
            emptyList()
        }
    }
}
