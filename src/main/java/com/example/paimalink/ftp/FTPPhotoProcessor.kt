/*
 * Turns files received over FTP into cached photos and grid list items. The one suspend method
 * runs on the IO dispatcher and reads each named file from the storage directory. It tries to
 * decode each file as a bitmap, writes the bytes to the photo cache with new metadata, and
 * collects one item per photo. Item handles come from a synchronized counter kept across calls.
 * Depending on skipCorrupted, a bad file is either skipped or ends the whole run as a failed
 * Result.
 */
package com.example.paimalink.ftp

import app.transfer3.PhotoCacheManager
import com.example.paimalink.util.FileLogger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata

/**
 * FTP 接收照片处理器
 *
 * 读取 FTP 上传的照片文件，校验其完整性，
 * 写入照片缓存并生成照片列表项。
 */
class FTPPhotoProcessor(
    private val photoCacheManager: PhotoCacheManager,
    private val ftpStorageDir: File
) {

    /**
     * Last handle given out. It is read and written only under the lock in nextObjectHandle.
     */
    private var lastObjectHandle = 0L

    private fun nextObjectHandle(): Long = synchronized(this) {
        // Takes the later of the clock and the last handle plus one, so two calls in the same
        // millisecond at 1000 give 1000 and then 1001.
        maxOf(System.currentTimeMillis(), lastObjectHandle + 1).also { lastObjectHandle = it }
    }


    /**
     * 处理 FTP 接收的照片列表
     *
     * @param filenames 照片文件名列表
     * @param skipCorrupted 是否跳过损坏的照片
     * @return 处理结果
     */
    suspend fun processFTPReceivedPhotos(
        filenames: List<String>,
        skipCorrupted: Boolean
    ): Result<List<GridPhotoItem>> = withContext(Dispatchers.IO) {
        try {
            val processedPhotos = mutableListOf<GridPhotoItem>()
            var corruptedCount = 0

            for (filename in filenames) {
                try {
                    val photoFile = File(ftpStorageDir, filename)
                    if (!photoFile.exists()) {
                        FileLogger.w("FTPPhotoProcessor", "FTP 文件不存在: $filename")
                        continue
                    }

                    // 读取照片数据
                    val photoData = photoFile.readBytes()

                    // 验证图片完整性
                    val bitmap = android.graphics.BitmapFactory.decodeByteArray(photoData, 0, photoData.size)
                    // When decoding fails and skipCorrupted is false, the file is still cached and
                    // listed. Only the skip path counts it as corrupted.
                    if (bitmap == null) {
                        FileLogger.w("FTPPhotoProcessor", "FTP 照片解码失败（可能损坏）: $filename")
                        if (skipCorrupted) {
                            corruptedCount++
                            continue
                        }
                    }

                    // 生成照片序号（取文件名的基础部分）
                    val photoSeq = filename.substringBeforeLast('.')

                    // 构建照片元数据
                    val metadata = PhotoMetadata(
                        filename,
                        0L,
                        System.currentTimeMillis(),
                        0,
                        size = photoData.size.toLong()
                    )

                    // 缓存照片
                    photoCacheManager.writeFullImage(photoSeq, photoData) { metadata }

                    // 构建 GridPhotoItem
                    val gridPhotoItem = GridPhotoItem(
                        objectHandle = nextObjectHandle(), // 使用时间戳作为临时ID
                        filename = filename,
                        downloadTime = System.currentTimeMillis()
                    )

                    processedPhotos.add(gridPhotoItem)

                    FileLogger.i("FTPPhotoProcessor", "成功处理 FTP 照片: $filename")

                } catch (e: Exception) {
                    FileLogger.e("FTPPhotoProcessor", "处理 FTP 照片失败: $filename", e)
                    // Rethrowing ends the loop, and the outer catch turns the exception into
                    // Result.failure. Photos written before this point are not removed here.
                    if (!skipCorrupted) {
                        throw e
                    }
                }
            }

            if (corruptedCount > 0) {
                FileLogger.i("FTPPhotoProcessor", "跳过 $corruptedCount 张损坏的照片")
            }

            // The first count can be lower than the second because of missing, skipped or failed
            // files.
            FileLogger.i("FTPPhotoProcessor", "FTP 照片处理完成，共处理 ${processedPhotos.size}/${filenames.size} 张")
            Result.success(processedPhotos)
        } catch (e: Exception) {
            FileLogger.e("FTPPhotoProcessor", "FTP 照片处理失败", e)
            Result.failure(e)
        }
    }

}
