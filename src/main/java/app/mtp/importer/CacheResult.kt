package app.mtp.importer

import app.camera.cache.GridPhotoItem

/** An event of the streaming import from the camera's card, as the transfer screen collects it. */
sealed class CacheResult

/** The import started on the device named [sourceName]. */
data class PhotoFound(val sourceName: String) : CacheResult()

/** A photo was imported into the cache and goes into the grid. */
data class PhotoAdded(val item: GridPhotoItem) : CacheResult()

/** The import finished with these counts. */
data class ImportCompleted(val imported: Int, val skipped: Int, val failed: Int) : CacheResult()
