package app.mtp.importer

import app.camera.PhotoInfo
import app.camera.cache.CacheFileNames
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import app.photo.util.PhotoUtils
import app.transfer3.PhotoCacheManager
import com.example.paimalink.util.FileLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Imports each photo the scan finds: reads the original from the device, skips it when the cache
 * already holds the same photo, else caches it and reports it for the grid. Counts go to the
 * caller's counters; a failed photo is counted and the import goes on.
 */
class ImportCollector(
    private val scanned: Ref.IntRef,
    private val importer: PhotoImporter,
    private val failed: Ref.IntRef,
    private val collector: FlowCollector<CacheResult>,
    private val skipped: Ref.IntRef,
    private val imported: Ref.IntRef,
) : FlowCollector<PhotoInfo> {

    override suspend fun emit(value: PhotoInfo) {
        scanned.element++
        try {
            val bytes = importer.deviceManager.readOriginal(value)
            if (bytes == null) {
                failed.element++
                FileLogger.w(TAG, "读取原图失败: ${value.filename}")
                return
            }
            val captureDate = PhotoUtils.readCaptureTime(bytes).takeIf { it > 0 } ?: value.captureDate
            if (importer.cacheWriter.isDuplicate(value, captureDate, bytes)) {
                skipped.element++
                collector.emit(PhotoSkipped(value.filename, "duplicate", scanned.element))
                return
            }
            val key = CacheFileNames.cacheFileName(value.filename, captureDate)
            val downloadTime = System.currentTimeMillis()
            val metadata = PhotoMetadata(
                filename = value.filename,
                captureDate = captureDate,
                downloadTime = downloadTime,
                objectHandle = value.objectHandle,
                size = bytes.size.toLong(),
                storageId = value.storageId,
                mtpSourceFilename = value.filename,
            )
            val cached = importer.photoCacheManager.writeOriginal(key, metadata, bytes)
            if (cached != PhotoCacheManager.ImportResult.Imported) {
                failed.element++
                FileLogger.w(TAG, "写入缓存失败: ${value.filename}")
                return
            }
            importer.cacheWriter.addToIndex(key, metadata)
            imported.element++
            collector.emit(
                PhotoAdded(
                    GridPhotoItem(
                        objectHandle = value.objectHandle,
                        filename = value.filename,
                        captureDate = captureDate,
                        downloadTime = downloadTime,
                        storageId = value.storageId,
                        sizeBytes = bytes.size.toLong(),
                        restoredCacheKey = key,
                    ),
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed.element++
            FileLogger.e(TAG, "导入失败: ${value.filename}", e)
        }
    }

    private companion object {
        const val TAG = "MTPStreamImportUseCase"
    }
}
