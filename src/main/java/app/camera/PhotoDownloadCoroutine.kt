/*
 * Downloads one photo's full image from the active camera, checking before and after the transfer
 * that the session is still current, so a switched or closed camera aborts with DownloadException.
 * Canon cameras are prepared first, Sony cameras with a key read object info under the session
 * lock, and every other case downloads by handle and size. Cancellation runs a USB buffer clear in
 * a non-cancellable context and is rethrown as PhotoLoadCancelledException.
 */
package app.camera

import app.camera.cache.CameraPhotoKey
import app.camera.session.CameraManager
import app.camera.session.GalleryItemBinder
import app.camera.session.SonyCameraManager
import app.camera.sony.ShotTimeout
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class PhotoDownloadCoroutine(
    val downloader: UsbCameraSession,
    val photoIdentifier: String,
    val handle: Long,
    val size: Long,
    val service: CameraReadSession,
    val candidate: ShotTimeout?,
    val camera: CameraManager,
    val currentCommand: CameraPhotoKey?,
) {
    
    suspend fun run(): ByteArray? {
        val cancelledMessage = ClearCacheWork
            downloader.bigImageLoading = true
            
            var result: ByteArray? = null
            // Integer division is used for the log only: 1536 bytes shows as 1KB.
            val sizeKB = size / 1024
            FileLogger.i(downloader.logTag, "🔒 [统一保护] 大图下载开始: photoIdentifier=$photoIdentifier, Handle=$handle, 预估大小=${sizeKB}KB")
            try {
                try {
                    if (!service.isCurrent(downloader.activeCamera)) {
                        throw DownloadException(cancelledMessage)
                    }
                    candidate?.remainingDelayMs()
                    
                    if (camera.brand == CameraBrand.CANON) {
                        val command = currentCommand
                        if (command != null) {
                            downloader.prepareCanonDownload(command)
                            // Checked again after preparation, so a camera swap, session close or
                            // disconnect seen by then aborts before any transfer starts.
                            if ((camera !== downloader.activeCamera || downloader.isClosing) || downloader.isDisconnected) {
                                throw DownloadException(cancelledMessage)
                            }
                        }
                    }
                    
                    result = when {
                        // The Sony path needs a key and any handle other than 0xFFFFC001L;
                        // otherwise the generic handle download below is used.
                        camera is SonyCameraManager && currentCommand != null && handle != 0xFFFFC001L -> {
                            val downloadInfo = camera.findObjectInfo(currentCommand)
                            if (downloadInfo != null) {
                                camera.withSessionLock(GalleryItemBinder(
                                    camera,
                                    downloadInfo,
                                    null,
                                    0
                                ))
                            } else {
                                // When there is no object info for the key, run returns null
                                // rather than throwing.
                                null
                            }
                        }
                        else -> {
                            camera.downloadObject(handle, size)
                        }
                    }

                    
                    // Checked again after the transfer, so bytes from a camera that is no longer
                    // current are discarded by throwing.
                    if (!service.isCurrent(downloader.activeCamera)) {
                        throw DownloadException(cancelledMessage)
                    }
                    candidate?.remainingDelayMs()
                } catch (e: CancellationException) {
                    FileLogger.d(downloader.logTag, "加载被取消: photoIdentifier=$photoIdentifier, Handle=$handle")
                    // NonCancellable lets the cleanup suspend even though the enclosing coroutine
                    // is cancelled; if the cleanup fails, the failure is only logged.
                    try {
                        // 在不可取消的上下文中清空 USB 缓冲区
                        withContext(NonCancellable) { TransferCoroutine(0, service, downloader, camera)(this) }
                    } catch (e: Exception) {
                        FileLogger.w(downloader.logTag, "清空 USB 缓冲区失败", e)
                    }
                    throw PhotoLoadCancelledException("照片加载被取消")
                }
                return result
            } finally {
                // Runs on every exit, including thrown exceptions, so each start log gets a
                // matching completion log.
                FileLogger.i(downloader.logTag, "🔓 [统一保护] 大图下载完成: photoIdentifier=$photoIdentifier, Handle=$handle")
            }
    }
}
