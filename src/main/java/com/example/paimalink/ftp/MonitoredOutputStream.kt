/*
 * Wraps a file output stream so that closing it turns a freshly written image upload into a photo
 * cache entry. Writes and flushes pass straight through to the wrapped stream, and all the work
 * happens in close. Close shuts the file first, then filters by extension and derives a cache name
 * from the best available timestamp. It then skips or replaces an existing entry and adds the file
 * to the cache with a metadata supplier. The upload callback fires only once the cache has
 * accepted the file.
 */
package com.example.paimalink.ftp

import app.camera.cache.CacheFileNames
import app.camera.cache.PhotoMetadata
import app.photo.util.PhotoUtils
import app.transfer3.PhotoCacheManager
import com.example.paimalink.util.FileLogger
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * 监控文件写入完成的输出流包装器
 */
internal class MonitoredOutputStream(
    private val outputStream: FileOutputStream,
    private val file: File,
    private val photoCacheManager: PhotoCacheManager,
    private val onFileUploaded: (String) -> Unit
) : OutputStream() {
    override fun write(b: Int) {
        outputStream.write(b)
    }

    override fun write(b: ByteArray) {
        outputStream.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        outputStream.write(b, off, len)
    }

    override fun flush() {
        outputStream.flush()
    }

    override fun close() {
        // The wrapped stream is closed first so the file's existence and length reflect everything
        // written; an exception from this close reaches the caller, unlike the processing below.
        outputStream.close()
        try {
            // 文件关闭后，检查文件是否存在且不为空
            if (file.exists() && file.length() > 0) {
                val fileName = file.name
                
                // 排除非图片文件，只处理图片
                val imageExtensions = listOf("jpg", "jpeg", "png", "bmp", "gif")
                // The empty default means a name without a dot gets an empty extension and is
                // skipped; for example, "IMG_01.JPG" yields "jpg".
                val extension = fileName.substringAfterLast('.', "").lowercase()
                if (extension !in imageExtensions) {
                    FileLogger.i(TAG, "跳过缓存非位图文件（不支持预览）: $fileName")
                    return
                }
                
                // Only the last extension is stripped: "a.b.jpg" becomes "a.b".
                val fileNameWithoutExt = fileName.substringBeforeLast('.', fileName)
                
                // 当前时间：作为上传时间，并在取不到拍摄/修改时间时作为文件时间
                val fileTime = System.currentTimeMillis()
                val uploadTime = fileTime
                
                // 读取拍摄时间（用于缓存文件名），失败时依次回退到修改时间与当前时间
                val cacheTimestamp: Long = run {
                    val fp = file.absolutePath
                    val ex = PhotoUtils.readCaptureTimeFromFile(fp)
                    // The order is: a positive capture time read from the file, then a positive
                    // last-modified time, then the current time.
                    when {
                        ex > 0L -> ex
                        else -> file.lastModified().takeIf { it > 0L } ?: fileTime
                    }
                }
                val cacheFileName = CacheFileNames.cacheFileName(fileName, cacheTimestamp)

                // 同名同尺寸的缓存已存在时跳过
                val existingCache = photoCacheManager.getCachedFile(cacheFileName)
                // An entry of equal length is taken as this same upload already cached, so a
                // repeated close neither re-adds it nor fires the callback again.
                if (existingCache != null && existingCache.length() == file.length()) {
                    FileLogger.i("MonitoredOutputStream", "跳过重复上传完成事件（缓存已由首次 close 落盘）: $fileName")
                    return
                }

                FileLogger.i(TAG, "处理上传的图片: $fileName, 大小: ${file.length()} 字节")
                // A same-named entry with a different length is treated as stale and removed
                // before the new file is added.
                if (existingCache != null) {
                    FileLogger.w(TAG, "检测到同名重传且尺寸不同，替换陈旧缓存: $fileName, 旧=${existingCache.length()}字节, 新=${file.length()}字节")
                    photoCacheManager.removeCachedFile(cacheFileName)
                }
                @Suppress("UNCHECKED_CAST")
                val ok = photoCacheManager.addToCache(
                    file,
                    cacheFileName,
                    UploadAction(fileNameWithoutExt, cacheTimestamp, uploadTime, this) as () -> PhotoMetadata
                )
                // A null result ends processing here, so onFileUploaded runs only for files that
                // made it into the cache.
                if (ok == null) {
                    FileLogger.w(TAG, "上传文件未纳入缓存，不触发新照片回调: $fileName")
                    return
                }
                FileLogger.i(TAG, "图片已缓存: $cacheFileName")
                
                // 缓存建立后才触发新上传回调
                onFileUploaded(cacheFileName)
            }
        } catch (e: Exception) {
            // Failures from reading times, the cache or the callback are logged and swallowed, so
            // close does not throw after the file itself has closed.
            FileLogger.e(TAG, "处理上传文件失败: ${file.name}", e)
        }
    }

    companion object {
        private const val TAG = "MonitoredOutputStream"

        /**
         * Uses the stream's current file length, and the stored filename gets a .jpg suffix
         * whatever the uploaded extension was.
         */
        @JvmStatic
        fun buildCacheEntry(nameWithoutExt: String, captureDate: Long, uploadTime: Long, stream: MonitoredOutputStream) =
            PhotoMetadata(
                filename = nameWithoutExt + ".jpg",
                captureDate = captureDate,
                downloadTime = uploadTime,
                size = stream.file.length()
            )
    }
}
