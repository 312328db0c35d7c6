package app.camera.cache

/**
 * 同一张照片的标识：有缓存身份时取 photoId，否则取恢复的缓存键；没有相机句柄（FTP、手机导入）时取其缓存键，
 * 再否则取相机会话、存储、句柄与来源代次。
 */
fun identityOf(photo: GridPhotoItem): String =
    photo.identity?.photoId
        ?: photo.restoredCacheKey
        ?: photo.cacheKey().takeIf { photo.objectHandle <= 0L }
        ?: "${photo.cameraSessionId}_${photo.storageId}_${photo.objectHandle}_${photo.sourceGeneration}"

/** The camera original a phone-held photo was read from (its Canon source record); null when it has none. */
fun originalSourceOf(photo: GridPhotoItem): CanonOriginalSource? = photo.canonOriginalSource
