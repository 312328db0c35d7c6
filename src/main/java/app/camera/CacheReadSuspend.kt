/*
 * Runs one photo read from the camera as a suspendable task and hands the bytes to the session's
 * cache write. The task is stale if the owning session is paused, or if the session has moved on
 * to another camera manager or generation. Otherwise it downloads metadata.size bytes from the
 * offset. It returns Completed, or a FailedResult carrying StaleTask, ReadFailure or the caught
 * exception.
 */
package app.camera

import app.camera.cache.PhotoMetadata
import app.camera.session.CameraManager
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

class CacheReadSuspend(
    val owner: UsbCameraSession,
    val request: CameraManager,
    val generation: Long,
    val offset: Long,
    val metadata: PhotoMetadata,
    val cacheKey: CacheKey
)

// 读取照片字节并交给会话写入缓存
suspend operator fun CacheReadSuspend.invoke(scope: CoroutineScope): ButtonLabels {
        // 1. paused 检查
        if (this.owner.paused) return FailedResult(error = StaleTask)
        // 2. owner/generation 检查
        if (this.owner.session !== this.request || this.request.generation != this.generation) {
            return FailedResult(error = StaleTask)
        }
        // 3. 读取字节（长度取自 metadata.size）
        return try {
            val bytes = this.request.downloadPhotoWithRetry(this.offset, this.metadata.size.toLong())
            if (bytes != null) {
                // 4. 写入缓存
                if (this.owner.writeToCache(this.metadata, bytes) {}) Completed
                else FailedResult(error = ReadFailure)
            }
            else FailedResult(error = ReadFailure)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being turned into an
            // ExceptionFailure by the generic catch below.
            throw ce
        } catch (e: Exception) {
            FileLogger.e(this.owner.logTag, "Nikon C101 service-owned读取失败: key=" + this.cacheKey, e)
            FailedResult(error = ExceptionFailure(e))
        }
    }
