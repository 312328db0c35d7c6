/*
 * Runs one photo-list load against the camera and always returns a StorageLoadResult rather than
 * throwing. It opens the progress panel, then hands the shared loading routine of
 * StorageLoadingUseCase a set of fresh working maps inside a paused camera session. Cancellation
 * and failures become results that keep the current items. The photo data map is created before
 * the load starts, so any entries filled before an error come back with the error result.
 */
package app.camera3

import app.camera.CameraReadSession
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class StorageLoadingUseCase2(
    private val progressListener: StorageLoadingProgressListener,
    private val cache: Map<String, ByteArray>,
    private val cachedIds: Set<Int>,
    private val mode: String,
    private val session: StorageLoadingUseCase,
    private val items: List<CameraPhotoItem>,
    private val client: CameraReadSession,
    private val photoSummaries: MutableList<PtpPhotoSummary>,
    private val pageSize: Int,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke(): StorageLoadResult {
        val photoDataMap = mutableMapOf<Int, PtpData>()

        progressListener.updateExpanded(true)
        progressListener.onProgress("正在加载...")

        return try {
            // CancellationException is a subclass of Exception, so its catch has to come first or
            // cancellation would be reported as a failure.
            loadPhotos(photoDataMap)
        } catch (e: CancellationException) {
            // A cancelled load keeps the current grid instead of reporting an error
            FileLogger.i("StorageLoadingUseCase", "照片列表加载已取消，保留现有九宫格")
            return StorageLoadResult(
                items = items,
                loadErrorType = LoadErrorType.CANCELLED,
                statusMessage = "照片读取已取消",
                photoDataMap = photoDataMap,
                totalCount = items.size
            )
        } catch (e: Exception) {
            FileLogger.e("StorageLoadingUseCase", "加载照片列表失败", e)
            // The cause is taken from the service state, not from the exception: a failure while
            // isFinishing is true gives TRANSPORT_LOST and the recovery message, and otherwise it
            // gives PROTOCOL_FAILURE and the retry message.
            val errorType = if (session.cameraService.isFinishing) {
                LoadErrorType.TRANSPORT_LOST
            } else {
                LoadErrorType.PROTOCOL_FAILURE
            }
            val message = if (errorType == LoadErrorType.TRANSPORT_LOST) {
                "相机连接中断，正在尝试恢复"
            } else {
                "读取相机照片失败，请重试"
            }
            progressListener.onProgress(message)

            return StorageLoadResult(
                items = items,
                loadError = message,
                loadErrorType = errorType,
                statusMessage = message,
                photoDataMap = photoDataMap,
                totalCount = items.size
            )
        } finally {
            // This runs after success, cancellation and failure alike, so the panel is always
            // collapsed and the progress text cleared.
            progressListener.updateExpanded(false)
            progressListener.onProgress("")
        }
    }

    private suspend fun loadPhotos(photoDataMap: MutableMap<Int, PtpData>): StorageLoadResult {
        // These per-call structures are filled by loadPhotosInternal, so each load starts from
        // empty state.
        val selectedStorageId = mutableMapOf<Int, Int?>()
        val dataHandlesCache = mutableMapOf<Int, IntArray>()
        // The counter is a mutable box so that loadPhotosInternal can update the same count it was
        // given.
        val processedCount = Ref.IntRef()

        FileLogger.i("StorageLoadingUseCase", "开始加载 ${cachedIds.size} 个存储设备的照片列表... 模式: $mode, 缓存照片数量: ${cache.size}")

        // The result of the block becomes the load result, and anything it throws reaches the
        // catches in invoke.
        return session.cameraService.pauseSession("load_photos_from_storage", false) {
            session.loadPhotosInternal(
                pageSize,
                client,
                scope,
                mode,
                photoDataMap,
                dataHandlesCache,
                selectedStorageId,
                items,
                photoSummaries,
                cache,
                cachedIds,
                processedCount,
                progressListener
            )
        }
    }
}
