/*
 * Turns cache filenames received over FTP into grid photo items on the IO dispatcher. Each file
 * must exist in the photo cache and is decoded as a thumbnail to check for damage, and its stored
 * metadata fills the item. skipDamagedPhotos decides whether a failing file is skipped and
 * counted, or whether the whole batch is aborted. The result is a RefreshAction with the photos,
 * the skipped count and the input size. A separate method logs the app's signing status and
 * swallows every failure.
 */
package app.nortedor

import app.photo.util.PhotoUtils
import app.camera.cache.GridPhotoItem
import app.camera.cache.cacheKey
import com.example.paimalink.MyApplication
import com.example.paimalink.R
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * - 从缓存读取照片数据
 * - 解码照片元数据
 * - 过滤损坏的照片（如果启用）
 * - 返回处理后的照片列表
 */
class FtpPhotoReceiveCoroutine {

    /**
     * 异步接收并处理 FTP 接收到的照片
     *
     * @param filenamesFromFTP 从 FTP 接收到的文件名列表
     * @param handlerContext 处理上下文（包含缓存管理器和服务器管理器）
     * @param skipDamagedPhotos 是否跳过损坏的照片
     * @return 刷新操作结果（处理后的照片列表、跳过数量、总数量）
     */
    suspend fun receive(
        filenamesFromFTP: List<String>,
        handlerContext: FtpPhotoHandlerContext,
        skipDamagedPhotos: Boolean
    ): RefreshAction = withContext(Dispatchers.IO) {
        // Any exception that escapes the loop lands in the outer catch, which returns an empty
        // list with 0 skipped but the full input size as the total.
        try {
            FileLogger.i(
                "FTPPhotoReceptionHandler",
                "开始处理 ${filenamesFromFTP.size} 张 FTP 照片"
            )

            val photos = ArrayList<GridPhotoItem>()
            var skippedCount = 0

            for (filename in filenamesFromFTP) {
                try {
                    val file = handlerContext.photoCacheManager.getCachedFile(filename)
                    // Metadata is requested with create = true before the file check, so it is
                    // fetched even for a filename that is then skipped.
                    val metadata = handlerContext.photoCacheManager.getMetadata(filename, create = true)

                    if (file == null) {
                        FileLogger.w(
                            "FTPPhotoReceptionHandler",
                            "照片数据为空: $filename"
                        )
                        skippedCount++
                        continue
                    }

                    // Decoding serves only as a damage check: the bitmap is recycled right after
                    // and never stored.
                    val previewBitmap = PhotoUtils.decodeThumbnailFromFile(file, null)
                    if (previewBitmap == null) {
                        if (skipDamagedPhotos) {
                            FileLogger.w(
                                "FTPPhotoReceptionHandler",
                                "FTP 照片损坏，已跳过: $filename"
                            )
                        } else {
                            FileLogger.e(
                                "FTPPhotoReceptionHandler",
                                "FTP 照片损坏: $filename"
                            )
                        }
                    }

                    // With skipping off, a photo that fails to decode is logged as an error but
                    // still added to the list.
                    if (previewBitmap == null && skipDamagedPhotos) {
                        FileLogger.i(
                            "FTPPhotoReceptionHandler",
                            "跳过损坏的 FTP 照片: $filename"
                        )
                        skippedCount++
                        continue
                    }

                    previewBitmap?.recycle()

                    // When metadata is missing, the item falls back to handle -1, the filename
                    // plus ".jpg", rating 0, print allowed, capture date 0 and the current time as
                    // download time.
                    var photo = GridPhotoItem(
                        objectHandle = metadata?.objectHandle ?: -1L,
                        filename = metadata?.filename ?: "$filename.jpg",
                        rating = metadata?.rating ?: 0,
                        doNotPrint = metadata?.doNotPrint ?: false,
                        captureDate = metadata?.captureDate ?: 0L,
                        downloadTime = metadata?.downloadTime ?: System.currentTimeMillis()
                    )
                    // The item keeps the cache filename it was read under whenever the key
                    // computed from its fields would not reproduce that filename.
                    if (photo.cacheKey() != filename) {
                        photo = photo.copy(restoredCacheKey = filename)
                    }

                    photos.add(photo)
                    FileLogger.i(
                        "FTPPhotoReceptionHandler",
                        "✓ FTP 照片处理成功: $filename"
                    )

                } catch (e: Exception) {
                    // With skipping off, rethrowing aborts the whole batch, and the outer catch
                    // turns that into an empty result.
                    if (!skipDamagedPhotos) {
                        FileLogger.e(
                            "FTPPhotoReceptionHandler",
                            "❌ 处理 FTP 照片失败: $filename",
                            e
                        )
                        throw e
                    } else {
                        FileLogger.w(
                            "FTPPhotoReceptionHandler",
                            "⚠️ 处理 FTP 照片失败，已跳过: $filename - ${e.message}"
                        )
                        skippedCount++
                    }
                }
            }

            FileLogger.i(
                "FTPPhotoReceptionHandler",
                "FTP 照片处理完成: 成功 ${photos.size}, 跳过 $skippedCount, 总计 ${filenamesFromFTP.size}"
            )

            // For example, 5 filenames with 1 missing and 1 damaged, and skipping on, give 3
            // photos, 2 skipped and a total of 5.
            RefreshAction(photos, skippedCount, filenamesFromFTP.size)
        } catch (e: Exception) {
            FileLogger.e(
                "FTPPhotoReceptionHandler",
                "处理 FTP 接收照片失败",
                e
            )
            RefreshAction(emptyList(), 0, filenamesFromFTP.size)
        }
    }

    /**
     * 记录应用签名诊断状态，失败时忽略。
     */
    suspend fun logSigningStatus(context: MyApplication, skipDamagedPhotos: Boolean) {
        // The expected signer value comes from a string resource, and skipDamagedPhotos is passed
        // to getSignatureStatus unchanged.
        try {
            val expectedSignerSha256 = context.getString(
                R.string.trusted_release_signers_sha256
            )
            val status = PhotoUtils.getSignatureStatus(
                context,
                expectedSignerSha256,
                skipDamagedPhotos
            )
            FileLogger.i("AppSigningIdentity", "应用签名诊断: $status")
        } catch (throwable: Throwable) {
            // 诊断失败不影响后续流程
        }
    }

}
