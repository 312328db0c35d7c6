package photo

import app.camera.cache.CacheFileNames
import app.camera.cache.CurrentPhoto
import app.camera.cache.GridPhotoItem

/**
 * The cache keys under which the shown photo may be stored, best first: its identity's storage
 * key ("v3_..."), then the restored or source cache key, then the "v4_" cache name built from
 * filename and capture time, for the photo and for the grid items of the same file.
 */
fun getPhotoNames(
    photo: CurrentPhoto,
    clickedItem: GridPhotoItem?,
    gridItems: List<GridPhotoItem>
): List<String> {
    val items = listOfNotNull(clickedItem) + gridItems.filter { it.filename == photo.filename }
    val names = LinkedHashSet<String>()
    (photo.identity ?: items.firstNotNullOfOrNull { it.identity })
        ?.let { runCatching { it.toStorageKey() }.getOrNull() }
        ?.let { names += it }
    items.mapNotNullTo(names) { it.restoredCacheKey }
    photo.sourcePhotoKey?.let { names += it }
    if (photo.captureDate > 0L) names += CacheFileNames.cacheFileName(photo.filename, photo.captureDate)
    for (item in items) {
        if (item.captureDate > 0L) names += CacheFileNames.cacheFileName(item.filename, item.captureDate)
    }
    return names.toList()
}

/** Splits a queue file name such as "IMG_1.jpg_____02" into the photo name and its copy count. */
fun parsePhoneUploadName(queueFilename: String): app.photo.util.PhoneUploadName =
    app.photo.util.GalleryPaths.parse(queueFilename)
