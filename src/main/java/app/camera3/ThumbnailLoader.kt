package app.camera3

import app.camera.PhotoInfo
import app.camera.cache.GridPhotoItem
import kotlinx.coroutines.CoroutineScope

/**
 * A Panasonic photo the phone cache doesn't hold yet (photoSyncCoroutine): its grid item with a
 * thumbnail, the one its object info brought unless [refetch], else the camera's (GetThumb),
 * stamped [loadedAt].
 */
class ThumbnailLoader(
    private val useCase: StorageLoadingUseCase,
    private val photo: PhotoInfo,
    private val loadedAt: Long,
    private val refetch: Boolean,
    private val index: Int,
) : suspend (CoroutineScope) -> GridPhotoItem? {
    override suspend fun invoke(scope: CoroutineScope): GridPhotoItem? {
        val item = useCase.resolveObjectInfo(photo) ?: return null
        val thumbnail = if (refetch) null else photo.thumbnailData
        return useCase.generateThumbnail(item.copy(photoData = thumbnail, downloadTime = loadedAt))
    }
}
