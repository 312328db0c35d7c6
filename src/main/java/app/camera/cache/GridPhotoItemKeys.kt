package app.camera.cache

/**
 * The cache key the item's photo is stored under: the restored cache key, else the "v4_" cache
 * name built from filename and capture time (as the FTP and import paths name their cache files).
 */
fun GridPhotoItem.cacheKey(): String =
    restoredCacheKey ?: CacheFileNames.cacheFileName(filename, captureDate)
