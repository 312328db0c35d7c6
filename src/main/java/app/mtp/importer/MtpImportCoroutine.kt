/*
 * Imports the selected MTP photos into the local original-photo cache one at a time, reporting
 * progress and collecting both successes and failures. It first rebuilds the duplicate index on
 * the IO dispatcher. For each photo it then reads the original bytes, splits the filename, reads
 * the EXIF capture time, and either reuses the cached entry the duplicate checker returns or
 * writes a new entry under a unique filename. A per-photo error is recorded and the loop moves on,
 * while cancellation is rethrown.
 */
package app.mtp.importer

import app.transfer3.PhotoCacheManager
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import com.example.paimalink.util.FileLogger
import app.camera.cache.CacheFileNames
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import app.camera.PhotoInfo
import app.photo.util.PhotoUtils
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MTP 导入协程。
 */
internal class MtpImportCoroutine(
    private val photos: List<PhotoGridItemWithBitmap>,
    private val controller: PhotoImportController,
    private val progress: ((Int, Int, String) -> Unit)?,
) {
    suspend fun run(): Result<SelectedImportResult> {
        val imported = mutableListOf<GridPhotoItem>()
        val failed = mutableSetOf<PhotoInfo>()
        var firstError: Exception? = null
        var currentIndex = 0

        return try {
            FileLogger.i("MTPImportUseCase", "开始导入 ${photos.size} 张照片")

            val duplicateChecker = PhotoDuplicateChecker(controller.photoCacheManager)
            // 在 IO 线程预加载已有照片，供后续查重使用
            withContext(Dispatchers.IO) {
                duplicateChecker.rebuildIndex()
            }

            for (item in photos) {
                currentIndex++
                try {
                    // Progress is 1-based, so the first photo reports (1, n) before any work on it
                    // starts.
                    progress?.invoke(
                        currentIndex,
                        photos.size,
                        "正在导入 $currentIndex/${photos.size}",
                    )

                    val photoInfo = item.photoInfo
                    // A null read becomes an IOException, which the per-photo catch records as a
                    // failure for this item only.
                    val originalData = withContext(Dispatchers.IO) {
                        controller.deviceManager.readOriginal(photoInfo)
                    }
                        ?: throw IOException("无法读取原图: ${photoInfo.filename}")

                    val originalFilename = photoInfo.filename
                    // The dot must exist and must not be the last character. "IMG_001.JPG" gives
                    // "IMG_001", "README" stays whole, and "photo." also stays whole.
                    val fileNameWithoutExt = if (originalFilename.lastIndexOf('.') != -1 &&
                        originalFilename.lastIndexOf('.') < originalFilename.length - 1
                    ) {
                        originalFilename.substring(0, originalFilename.lastIndexOf('.'))
                    } else {
                        originalFilename
                    }
                    // The extension comes from the length difference. "a.tar.gz" gives the base
                    // "a.tar" and "gz"; when the name was not shortened, the extension is empty.
                    val originalExtension = if (fileNameWithoutExt.length != originalFilename.length) {
                        originalFilename.substring(fileNameWithoutExt.length + 1)
                    } else {
                        ""
                    }

                    // A value of zero or below is treated as having no EXIF time; see the log
                    // branch below.
                    val exifCaptureDate = PhotoUtils.readCaptureTime(originalData)

                    // 已存在的重复照片直接返回缓存条目；否则返回 null，走新建分支
                    val duplicate = duplicateChecker.backfillOriginal(
                        photoInfo = photoInfo,
                        photoDateMs = exifCaptureDate,
                        mainBytes = originalData,
                    )

                    // A duplicate counts as imported without writing anything new to the cache.
                    if (duplicate != null) {
                        imported.add(duplicate)
                    } else {
                        val uniqueFilename = PhotoUtils.generateUniqueFileName(
                            controller.context,
                            fileNameWithoutExt,
                            originalExtension,
                            exifCaptureDate,
                        )

                        val currentTime = System.currentTimeMillis()

                        if (exifCaptureDate <= 0L) {
                            FileLogger.w("MTPImportUseCase", "未找到EXIF拍摄时间，将使用导入时间")
                        } else {
                            FileLogger.i(
                                "MTPImportUseCase",
                                "EXIF拍摄时间: ${PhotoUtils.formatCaptureTime(exifCaptureDate)}",
                            )
                        }

                        // objectHandle is -1 for these entries. mtpSourceFilename is set only when
                        // the unique name differs from the device name, so the rename can be
                        // traced.
                        val originalMetadata = PhotoMetadata(
                            filename = uniqueFilename,
                            captureDate = exifCaptureDate,
                            downloadTime = currentTime,
                            rating = 0,
                            objectHandle = -1L,
                            size = originalData.size.toLong(),
                            storageId = photoInfo.storageId,
                            mtpSourceFilename = if (originalFilename != uniqueFilename) originalFilename else null,
                        )

                        val cacheKey = CacheFileNames.cacheFileName(uniqueFilename, exifCaptureDate)
                        // Only ImportResult.Imported counts as success; any other result is turned
                        // into an IOException below.
                        val originalSuccess = controller.photoCacheManager.writeOriginal(
                            cacheKey,
                            originalMetadata,
                            originalData,
                        ) == PhotoCacheManager.ImportResult.Imported

                        if (originalSuccess) {
                            imported.add(
                                GridPhotoItem(
                                    objectHandle = -1L,
                                    filename = uniqueFilename,
                                    rating = 0,
                                    captureDate = exifCaptureDate,
                                    downloadTime = currentTime,
                                    storageId = originalMetadata.storageId,
                                ),
                            )
                            FileLogger.i("MTPImportUseCase", "✓ 照片 $currentIndex/${photos.size} 导入成功")
                        } else {
                            throw IOException("原图缓存写入失败: $uniqueFilename")
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops, rather than the photo being
                    // recorded as a failure and the loop continuing.
                    throw e
                } catch (e: Exception) {
                    // Because failures go into a set, PhotoInfo values that compare equal are
                    // stored only once.
                    failed.add(item.photoInfo)
                    // Only the first error is kept; it is the one returned when nothing was
                    // imported.
                    if (firstError == null) {
                        firstError = e
                    }
                    FileLogger.e("MTPImportUseCase", "导入照片失败: ${item.photoInfo.filename}", e)
                }
            }

            FileLogger.i(
                "MTPImportUseCase",
                "MTP 导入完成，成功 ${imported.size} 张，失败 ${failed.size} 张",
            )
            // Partial success is still reported as success. For example, three photos with one
            // imported and two failed give success with one imported item and two failed items. An
            // empty input list gives success with empty results.
            if (imported.isEmpty() && firstError != null) {
                Result.failure(firstError)
            } else {
                Result.success(SelectedImportResult(imported = imported, failed = failed))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // This branch is reached only for errors outside the per-photo handler, such as a
            // failure in rebuildIndex.
            FileLogger.e("MTPImportUseCase", "MTP 导入失败", e)
            Result.failure(e)
        }
    }
}
