/*
 * Writes a full image into the photo cache for a USB camera session, logs the outcome and returns
 * whether the cache accepted it. The lambda given to writeFullImage returns the metadata with its
 * size replaced by the real byte count, so a declared size of 0 with 1024 bytes is stored as 1024.
 * A null return from writeFullImage counts as a rejection.
 */
package app.camera

import app.camera.cache.PhotoMetadata
import app.transfer3.PhotoCacheManager
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope

class CacheWriteSuspend(
    val session: UsbCameraSession,
    val metadata: PhotoMetadata,
    val cache: PhotoCacheManager,
    val bytes: ByteArray,
    val callback: () -> Unit
)

suspend operator fun CacheWriteSuspend.invoke(scope: CoroutineScope): Boolean {
        // 1. 生成文件描述
        val description = UsbCameraSession.describeFile(this.metadata)
        // 2. 统一入口写盘（带回调，metadata.size 以实际字节数为准）
        val success = this.cache.writeFullImage(description, this.bytes) {
            this.metadata.copy(size = this.bytes.size.toLong())
        } != null
        // The callback runs once the photo is stored.
        if (success) this.callback()
        // 3. 日志
        if (success) {
            FileLogger.i(this.session.logTag, "\uD83D\uDCBE [下沉写盘] 已落盘: ${this.metadata.filename}, ${this.bytes.size} bytes, handle=${this.metadata.objectHandle}")
        } else {
            FileLogger.e(this.session.logTag, "❌ [下沉写盘] 缓存拒绝数据: ${this.metadata.filename}")
        }
        return success
    }
