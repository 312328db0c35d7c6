/*
 * Reads an image object's bytes for a Lumix session, turning ordinary read failures into a logged
 * null.
 */
package app.camera.session

import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException

private suspend fun LumixCameraSession.readOriginalImage(
    handle: Long,
    length: Long
): ByteArray? {
    // A closed session skips the partial read and downloads the object instead.
    if (!isOpen) return downloadObject(handle, length)
    return try {
        readPartialObject(handle, 0L, length.toInt())
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of becoming null.
        throw e
    } catch (e: Exception) {
        FileLogger.w("Lumix", "Lumix 卡内原图读取失败: handle=" + handle, e)
        null
    }
}

private suspend fun CameraManager.readOriginalFallback(
    handle: Long,
    length: Long
): ByteArray? = downloadObject(handle, length)
