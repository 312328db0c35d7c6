/*
 * Dispatches one of four suspend jobs by an integer kind, casting owner, input and extra to the
 * types that job needs. The jobs are a Sony object transfer, a Sony buffer fetch for a grid photo,
 * storage listing with card-support recording, and applying a template choice to an upload task. A
 * mismatched kind and argument set fails with a ClassCastException.
 */
package app.camera.session

import app.camera.CameraInfo
import app.camera.CameraReadSession
import app.camera.PhotoInfo
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera.sony.LibraryObject
import app.camera.sony.ReadMode
import app.camera3.CameraFeatureRecorder
import app.camera3.StorageLoadResult
import app.camera3.StorageLoadingUseCase
import app.camera3.UploadQueueManager
import app.camera3.UploadTask
import app.transfer2.TemplateChoice
import com.example.paimalink.models.SupportType
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.delay

// Runs one of several suspend tasks, selected by [kind].
internal class StorageDetectionTask(
    private val kind: Int,
    private val owner: Any,
    private val input: Any? = null,
    private val extra: Any? = null,
) {
    suspend fun execute(): Any? = when (kind) {
        0 -> (owner as SonyCameraManager).transferObjectData(input as LibraryObject, extra as ReadMode)
        1 -> {
            // The fetch uses the grid item's session id and source generation together with the
            // photo's size.
            val camera = owner as UsbCameraSession; val item = input as GridPhotoItem; val photo = extra as PhotoInfo; camera.fetchSonyBuffer(item.cameraSessionId, item.sourceGeneration, photo.size)
        }
        // Storage detection; also records whether the camera supports reading the card.
        2 -> {
            // After a 200 ms pause the storages are listed. If the session is no longer current,
            // an empty result is returned and nothing is recorded.
            val useCase = owner as StorageLoadingUseCase; delay(200); val storages = useCase.cameraService.listStorages(); val session = input as CameraReadSession; if (!session.isCurrent(useCase.cameraService.activeSession)) StorageLoadResult() else {
                FileLogger.i("StorageLoadingUseCase", "找到 ${storages.size} 个存储设备")
                // The serial number falls back to the model when absent. A failure while recording
                // is logged and does not stop the result from being returned.
                val cameraInfo = extra as CameraInfo?; if (cameraInfo != null) { try { val ctx = useCase.context; val featureRecorder = CameraFeatureRecorder.getInstance(ctx); val dt = cameraInfo.vendor.name; val m = cameraInfo.model; val sn = cameraInfo.serialNumber ?: m; val st = if (storages.isNotEmpty()) { FileLogger.i("CameraFeatureDetector", "✓ 检测到 ${storages.size} 个存储设备，支持读取TF卡"); SupportType.YES } else { FileLogger.i("CameraFeatureDetector", "✗ 未检测到存储设备"); SupportType.NO }; featureRecorder.recordCameraFeatures(sn, m, dt, supportReadTfCard = st); FileLogger.i("CameraFeatureDetector", "✓ TF卡支持状态已更新: $st") } catch (e: Exception) { FileLogger.e("CameraFeatureDetector", "检测TF卡支持失败: ${e.message}", e) } }
                if (storages.isNotEmpty()) {
                    FileLogger.i("StorageLoadingUseCase", "检测到 ${storages.size} 个存储设备，显示选择对话框")
                    StorageLoadResult(storageList = storages, shouldShowStorageDialog = true)
                } else {
                    FileLogger.w("StorageLoadingUseCase", "未检测到存储设备，相机可能没有插入SD卡")
                    StorageLoadResult()
                }
            }
        }
        else -> {
            val manager = owner as UploadQueueManager
            // Only a task with a matching id that reports an unusable template is handled;
            // otherwise handled is false.
            val task = manager.tasks.firstOrNull { it.id == input }?.takeIf(UploadTask::isTemplateUnusable)
            val handled = if (task == null) false else manager.processTemplateChoice(task, extra as TemplateChoice)
            // Tasks are published and persisted even when nothing was handled.
            manager.publishTasks()
            manager.persistQueue()
            handled
        }
    }
}
