/*
 * Retries adding a Lumix photo to a queue up to three times. It stops early when the camera
 * session is no longer current or when retryCheck returns true.
 */
package app.camera3

import app.camera.cache.PhotoIdentity
import app.camera.session.LumixCameraSession
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun runCameraEventRetryCoroutine(
    queueManager: LumixCameraSession,
    photoItem: PhotoIdentity,
    queue: CameraEventUseCase,
    retryCheck: suspend () -> Boolean
) {
    val maxRetries = 3
    var attempt = 0
    
    while (attempt < maxRetries) {
        if (attempt > 0) {
            // Attempt 1 waits 200 ms and attempt 2 waits 400 ms; the first attempt runs at once.
            delay(200L * attempt) // 递增等待: 200ms, 400ms
        }
        
        try {
            if (!queue.camera.isCurrent(
                    queueManager,
                    photoItem.cameraSessionId
                )
            ) {
                // A stale session ends the loop without removing the handle from activeHandles.
                return
            }
            
            if (retryCheck()) {
                return // 成功添加到队列
            }
        } catch (e: CancellationException) {
            // 取消需继续向上抛出
            throw e
        } catch (e: Exception) {
            FileLogger.w(
                "CameraEventUseCase",
                "Lumix 原图入队失败: photo=${photoItem.photoId}, attempt=${attempt + 1}",
                e
            )
        }
        // An exception uses up an attempt, just as a false result does.
        attempt++
    }
    
    // 达到最大重试次数
    queueManager.activeHandles.remove(photoItem.objectHandle)
    FileLogger.w(
        "CameraEventUseCase",
        "Lumix 原图入队达到重试上限: photo=${photoItem.photoId}"
    )
}
