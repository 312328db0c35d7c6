package app.camera3

import app.camera.CameraReadSession
import app.camera.cache.FilenameIdentity
import app.camera.cache.GridPhotoItem
import app.transfer3.CacheProgressListener
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * The first page read of the camera's photos for the grid: the handles of the chosen storages (newest
 * first, the previewed photo and its neighbours ahead), of which the first [limit] are read; the
 * cached photos not on the page are counted for the merge that follows.
 */
class PhotoPageLoad(
    private val progress: CacheProgressListener,
    private val cachedPhotoMap: Map<FilenameIdentity, Long>,
    private val selectedIds: Set<String>,
    private val tag: String,
    private val useCase: StorageLoadingUseCase,
    private val currentPhotos: List<GridPhotoItem>,
    private val session: CameraReadSession,
    private val priorityPhotos: List<GridPhotoItem>,
    private val limit: Int,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke(): CacheInfo {
        progress.updateExpanded(true)
        progress.onProgress("正在加载...")
        return try {
            // Only the storages chosen in the storage dialog (their ids as text); newest first.
            val byStorage = useCase.readPhotoHandles(session, selectedIds.mapNotNullTo(HashSet()) { it.toIntOrNull() })
            val handles = byStorage.values.flatten().asReversed()
            val priority = priorityPhotos.map { it.objectHandle }.filter { it in handles }
            val ordered = (priority + handles).distinct()
            // [tag] is the load mode the dialog chose: a full load reads every handle, a quick one the newest [limit].
            val pageSize = if (limit > 0 && tag != "full") limit else ordered.size
            useCase.startPaging(ordered, pageSize)
            val photos = useCase.readGridItems(session, ordered.take(pageSize))
            val onPage = photos.mapTo(HashSet()) { FilenameIdentity(it) }
            val cachedCount = cachedPhotoMap.keys.count { it !in onPage }
            FileLogger.i(tag, "SD卡照片读取: ${photos.size}/${ordered.size} 张, 网格已有 ${currentPhotos.size} 张, 已选 ${selectedIds.size} 张, 待合并缓存 $cachedCount 张")
            CacheInfo(
                status = LoadErrorType.SUCCESS,
                photos = photos,
                items = photos,
                hasMorePhotos = ordered.size > pageSize,
                totalPhotoCount = ordered.size,
                photoHandles = ordered,
                // "load more" checks this map of the handles by storage (empty: nothing to go on from).
                pageCursor = byStorage,
                hasCachedPhotos = cachedCount > 0,
                cachedPhotoCount = cachedCount,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(tag, "加载照片列表失败", e)
            useCase.failureInfo(session)
        } finally {
            progress.updateExpanded(false)
            progress.onProgress("")
        }
    }
}
