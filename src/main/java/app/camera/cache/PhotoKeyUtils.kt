package app.camera.cache

import java.util.Locale
import kotlin.math.abs

object PhotoKeyUtils {

    /** 本地支持的文件类型表（供剥离扩展名判断用） */
    private val SUPPORTED_EXTENSIONS = setOf(
        "jpg", "jpeg", "png", "heic", "heif", "webp",
        "tif", "tiff", "bmp", "gif",
        // Nikon RAW 格式
        "nef", "nrw",
        // Canon RAW 格式
        "cr2", "cr3", "crw",
        // Sony RAW 格式
        "arw", "sr2", "srf",
        // Fujifilm RAW 格式
        "raf",
        // Olympus/Panasonic RAW 格式
        "orf", "rw2",
        // Adobe DNG 和其他 RAW
        "dng", "raw", "pef",
        // 视频格式
        "mp4", "mov", "mts", "m4v", "avi"
    )

    /**
     * 判断两个 captureDate 是否足够接近（容差 ±2 秒）
     * 任一时间缺失（<= 0）时视为接近
     */
    fun isCloseInTime(timeA: Long, timeB: Long): Boolean {
        // A missing time on either side never rules out a match.
        if (timeA <= 0L || timeB <= 0L) return true
        // The bound is inclusive: 1000 and 3000 are close, 1000 and 3001 are not.
        return abs(timeA - timeB) <= 2000L
    }

    /**
     * 构建照片键：sourceFileName 非空时直接使用；
     * 否则剥离扩展名取文件名干，有 captureDate 时再加上其秒数。
     */
    fun buildPhotoKey(
        sourceFileName: String?,
        captureDate: Long,
        filename: String,
    ): String {
        if (sourceFileName != null) return "photo:$sourceFileName"
        val stripped = stripKnownExtension(filename)
        if (captureDate <= 0L) return stripped
        // IMG_1.JPG at 5123 ms gives shot:img_1@5. Undated keys keep their case and get no prefix.
        return "shot:${stripped.lowercase(Locale.ROOT)}@${captureDate / 1000L}"
    }

    /** The name's stem: no extension and, for a cache file name, no "v4_" prefix or "_<time>" suffix. */
    fun baseNameStem(name: String): String {
        val stem = stripKnownExtension(name)
        return Regex("v4_(.+?)(?:_[0-9a-f]{12})?_\\d+").matchEntire(stem)?.groupValues?.get(1) ?: stem
    }

    /** 剥离已知扩展名：识别到已知后缀则去掉，否则保留原文件名。 */
    fun stripKnownExtension(filename: String): String {
        val dotIndex = filename.lastIndexOf('.')
        // -1 means there is no dot; 0 means a leading-dot name such as .jpg, which is kept whole.
        if (dotIndex <= 0) return filename
        val ext = filename.substring(dotIndex + 1).lowercase(Locale.ROOT)
        // Only the last suffix is checked, so a.tar.jpg gives a.tar and a.v2 stays unchanged.
        return if (ext in SUPPORTED_EXTENSIONS) filename.substring(0, dotIndex) else filename
    }

}
