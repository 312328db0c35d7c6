package app.mtp.importer

import android.content.Context
import app.model.gallery.DevicePredicate
import app.model.gallery.MtpDeviceManager
import app.transfer3.PhotoCacheManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

/**
 * "从存储卡直接导入": streams the camera card's photos into the phone cache (MtpStreamImportJob),
 * skipping photos the cache already holds.
 */
class PhotoImporter(
    val context: Context,
    val deviceManager: MtpDeviceManager,
    val photoCacheManager: PhotoCacheManager,
) {
    /** True while an import runs. */
    val runningFlow = MutableStateFlow(false)

    /** Duplicate index over the cache, rebuilt at the start of each import. */
    internal val cacheWriter = PhotoDuplicateChecker(photoCacheManager)

    /** One import run for the device [predicate] binds (any MTP device when null), as its events. */
    fun transferEvents(predicate: DevicePredicate?): Flow<CacheResult> = flow {
        MtpStreamImportJob(this@PhotoImporter, predicate).runImport(this)
    }
}
