package app.camera.cache

/**
 * The cache key the item's photo is stored under: the restored cache key, else the "v4_" cache
 * name built from filename and capture time (as the FTP and import paths name their cache files).
 */
fun GridPhotoItem.cacheKey(): String =
    restoredCacheKey ?: CacheFileNames.cacheFileName(filename, captureDate)

/** The camera address of the item's photo. */
fun cameraKey(item: GridPhotoItem): CameraPhotoKey =
    CameraPhotoKey(item.cameraSessionId, item.storageId, item.objectHandle, item.sourceGeneration, item.identity)

/** The camera address, or null for an item read outside a camera session (session id 0). */
fun cameraKeyOrNull(item: GridPhotoItem): CameraPhotoKey? =
    if (item.cameraSessionId == 0L) null else cameraKey(item)
