package camera

import app.camera.cache.GridPhotoItem
import app.camera.cache.identityOf
import app.camera3.StorageLoadingUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The keypad's lookup of a grid photo's original on the phone: the path of the file the photo
 * loader's cache holds for it (by identity, else by its cache key), or null when it isn't cached.
 */
class NumberSearchReference(private val photoLoader: StorageLoadingUseCase) : suspend (GridPhotoItem) -> String? {
    override suspend fun invoke(item: GridPhotoItem): String? = withContext(Dispatchers.IO) {
        val cache = photoLoader.photoCache
        val file = item.identity?.let { cache.findCachedFile(it) }
            ?: cache.getCachedFile(identityOf(item), item.sizeBytes.takeIf { it > 0L })
        file?.path
    }
}
