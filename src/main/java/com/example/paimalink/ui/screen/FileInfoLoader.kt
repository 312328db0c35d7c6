/*
 * Runs one of three file reads as a suspending function, chosen by mode. Mode 0 returns
 * PhotoUtils' capture time, mode 1 returns an EXIF map, and any other value decodes the file into
 * a Bitmap. The CoroutineScope argument is unused, so the caller's context decides the thread.
 * Callers must cast the Any? result to match the mode they passed.
 */
package com.example.paimalink.ui.screen

import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import app.photo.util.PhotoUtils
import java.io.File
import kotlin.math.max

class FileInfoLoader(
    val file: File,
    /** 0=获取拍摄时间, 1=获取EXIF信息, 2=加载图片 */
    val mode: Int
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(p1: CoroutineScope): Any? {
        when (mode) {
            0 -> return PhotoUtils.readCaptureTimeFromFile(file.getAbsolutePath())
            1 -> {
                val filePath = file.getAbsolutePath()
                return try {
                    val f = File(filePath)
                    // A missing file returns the empty-map fallback instead of throwing. Any
                    // exception is logged and returns the same fallback.
                    if (f.exists()) PhotoUtils.buildExifInfo(
                        ExifInterface(filePath),
                        f.length()
                    ) else emptyMap<String, String>()
                } catch (e: Exception) {
                    FileLogger.e(
                        "ExifInfoExtractor",
                        "提取EXIF信息失败: $filePath",
                        e
                    )
                    emptyMap<String, String>()
                }
            }

            else -> {
                // Missing paths and directories return null before any decode.
                if (!file.isFile()) return null
                val opts = BitmapFactory.Options()
                // This first pass only fills outWidth and outHeight; no pixels are allocated.
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(file.getPath(), opts)
                val decodeOpts = BitmapFactory.Options()
                var sampleSize = 1
                val maxDim = max(opts.outWidth, opts.outHeight)
                // The sample size doubles while the halved longer side stays at 4000 or more. For
                // example, 12000 gives sampleSize 2 (6000) and stops at 4 (3000). A value of 7999
                // keeps 1. Unreadable bounds leave -1, so the loop never runs.
                while (maxDim / (sampleSize * 2) >= 4000) {
                    sampleSize *= 2
                }
                decodeOpts.inSampleSize = sampleSize
                return BitmapFactory.decodeFile(file.getPath(), decodeOpts)
            }
        }
    }
}
