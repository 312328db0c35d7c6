/*
 * Waits 200 ms, then asks the camera service on the storage-loading use case to pause its session
 * under the tag "load_photos_from_storage". It hands over a StorageLoadingContinuation that
 * carries every constructor value unchanged, plus a null slot, so the loading step receives the
 * same session, maps, lists and listener. The class holds no mutable state of its own, and run is
 * its only entry point.
 */
package app.camera3

import app.camera.CameraReadSession
import app.transfer3.CacheProgressListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

// 延时 200ms 后暂停相机会话并从存储加载照片（单协程）
internal class LoadPhotosCoroutine(
    private val requestId: Int,
    private val session: CameraReadSession,
    private val vm: CoroutineScope,
    private val contentResolver: String,
    private val cameraPhotos: LinkedHashMap<*, *>,
    private val imageAnalysis: LinkedHashMap<*, *>,
    private val imageCapture: LinkedHashMap<*, *>,
    private val thumbnailBytes: List<*>,
    private val accumulatedLuts: List<*>,
    private val retryViewModel: Map<*, *>,
    private val imageUri: Set<*>,
    private val tryUploadSingle: Ref.ObjectRef<*>,
    private val loadingUseCase: StorageLoadingUseCase,
    private val storageService: CacheProgressListener,
) {
    suspend fun run(): Any? {
        delay(200L)
        // The result of pauseSession is returned as-is, so callers get whatever the pause call
        // yields after the continuation has been supplied.
        return loadingUseCase.cameraService.pauseSession(
            "load_photos_from_storage",
            true,
            StorageLoadingContinuation(
                requestId,
                session,
                vm,
                contentResolver,
                cameraPhotos,
                imageAnalysis,
                imageCapture,
                thumbnailBytes,
                accumulatedLuts,
                retryViewModel,
                imageUri,
                tryUploadSingle,
                null,
                loadingUseCase,
                storageService,
            ),
        )
    }
}
