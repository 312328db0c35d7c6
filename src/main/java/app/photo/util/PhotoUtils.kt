/*
 * Provides the photo helpers used across the app: thumbnail decoding, EXIF reading, copying and
 * display, sorting and hourly grouping of gallery items, unique cache file names,
 * signing-certificate checks, device and storage info, and camera feature recording. Thumbnail
 * decoding runs a bounds probe, then a sampled decode, then applyExifOrientation, which calls
 * rotateBitmap and/or flipBitmap, then a final scale to at most 200 px. Each of those steps
 * recycles the bitmap it replaced, so callers must use only the returned bitmap. The one piece of
 * state these methods maintain is deviceId, filled lazily by getDeviceId. getSignatureStatus
 * parses the expected hashes, hashes the installed certificates with sha256Hex and hands both to
 * matchSignatures.
 */
package app.photo.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.format.DateUtils
import androidx.exifinterface.media.ExifInterface
import app.camera.CameraInfo
import app.camera.cache.CacheFileNames
import app.camera.cache.GridPhotoItem
import app.camera.cache.identityOf
import app.camera3.CameraFeatureRecorder
import android.app.Activity
import com.example.paimalink.models.SupportType
import com.example.paimalink.util.FileLogger
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.concurrent.CancellationException

/**
 * Being a Kotlin object, this has exactly one instance per process, so every mutable field below
 * is shared by all callers on all threads.
 */
object PhotoUtils {

    @JvmField
    var deviceId: String? = null

    @JvmField
    var cacheTimeA = 0L

    @JvmField
    var cacheTimeB = 0L

    @JvmField
    var cacheTimeC = 0L

    @JvmField
    var cacheTimeD = 0L

    @JvmField
    var cacheTimeE = 0L

    @JvmField
    val lock = Any()

    @Volatile
    @JvmField
    var lastCheckTime: Long = 0L

    /**
     * Marks the camera as supporting upload-on-shot (SupportType.YES) through
     * CameraFeatureRecorder. A null CameraInfo only logs a warning and returns. Any exception from
     * the recorder is logged and swallowed, so the caller never sees a failure.
     */
    fun recordPhotoCaptureSupport(context: Context, cameraInfo: CameraInfo?) {
        // 如果相机信息为空，直接返回
        if (cameraInfo == null) {
            FileLogger.w(
                    "CameraFeatureDetector",
                    "相机信息为空，无法检测边拍边传支持"
            )
            return
        }

        try {
            val recorder = CameraFeatureRecorder.getInstance(context)
            val brand = cameraInfo.vendor.name
            val model = cameraInfo.model
            // Without a serial number the model becomes the cameraCode, so every unit of that
            // model is recorded under the same key; recordSonyCameraFeatures uses the same
            // fallback.
            val device = cameraInfo.serialNumber ?: model

            FileLogger.i(
                    "CameraFeatureDetector",
                    "✓ 成功处理照片拍摄事件，支持边拍边传"
            )

            // 成功处理拍摄事件，边拍边传支持状态为 YES
            recorder.recordCameraFeatures(
                cameraCode = device,
                modelName = model,
                modelBrand = brand,
                supportUploadOnShot = SupportType.YES
            )

            FileLogger.i(
                    "CameraFeatureDetector",
                    "✓ 边拍边传支持状态已更新: YES"
            )
        } catch (e: Exception) {
            // Covers failures in getInstance as well as recordCameraFeatures; nothing is rethrown.
            FileLogger.e(
                    "CameraFeatureDetector",
                    "检测边拍边传支持失败: ${e.message}",
                    e
            )
        }
    }

    fun isVersionAtLeast440(version: String): Boolean {
        val parts = version.split(".").map { it.toIntOrNull() ?: 0 }
        val minVersion = "4.4.0.0".split(".").map { it.toIntOrNull() ?: 0 }
        FileLogger.i("VersionUtil", "比较版本: $version vs 4.4.0.0")
        FileLogger.i("VersionUtil", "版本1部分: $parts")
        FileLogger.i("VersionUtil", "版本2部分: $minVersion")
        // Starts as true so a version with no differing part counts as at least the minimum; it
        // changes only at the first difference.
        var result = true
        var isEqual = true
        // Runs to the longer of the two lists so that, with getOrElse padding, "4.4.0.0.1" is
        // compared on all five parts and returns true.
        for (i in 0 until maxOf(parts.size, minVersion.size)) {
            val v1 = parts.getOrElse(i) { 0 }
            val v2 = minVersion.getOrElse(i) { 0 }
            if (v1 != v2) {
                val diff = v1 - v2
                FileLogger.i("VersionUtil", "版本比较结果: $diff")
                result = diff >= 0
                isEqual = false
                break
            }
        }
        if (isEqual) {
            FileLogger.i("VersionUtil", "版本相等")
        }
        FileLogger.i("VersionUtil", "版本 $version >= 4.4.0.0 ? $result")
        return result
    }

    /**
     * Returns DEBUG, UNAVAILABLE, or the MATCH/MISMATCH verdict from matchSignatures. It parses
     * and validates the expected hashes first, then hashes the current signers and the certificate
     * history. Any exception while reading package info maps to UNAVAILABLE, never to MISMATCH.
     */
    fun getSignatureStatus(
            context: Context,
            expectedHashes: String,
            isDebugBuild: Boolean,
        ): SignatureStatus {
        // Debug 构建直接返回 DEBUG，跳过签名校验
        if (isDebugBuild) {
            // Returns before expectedHashes is parsed, so a malformed hash string goes unnoticed
            // in debug builds.
            return SignatureStatus.DEBUG
        }

        // 预解析期望签名，格式示例：
        // "hash1,hash2;hash3"
        // 用 ";" 分隔不同密钥组，用 "," 分隔同一组内的签名。
        val expected: Set<Set<String>>? =
                if (expectedHashes.isBlank()) {
                    // A blank string leads straight to UNAVAILABLE below.
                    null
                } else {
                    // Each hash is trimmed, stripped of colons and uppercased, so it matches
                    // sha256Hex's uppercase output. For example "ab:cd…, EF…;12…" becomes [[ABCD…,
                    // EF…], [12…]]. A trailing ";" yields an empty group [""] that fails the
                    // 64-hex regex, and one bad or duplicated hash in any group rejects the whole
                    // configuration. Identical groups collapse into one when the outer toSet is
                    // applied.
                    expectedHashes
                            .split(";")
                            .map { group ->
                                group
                                        .split(",")
                                        .map { h ->
                                            h.trim().replace(":", "").uppercase(Locale.ROOT)
                                        }
                            }
                            .let { groups ->
                                // 校验：每组中每个都是 64 位十六进制且无重复，否则视为无效
                                groups.takeIf { groups.all { group ->
                                    group.all { h ->
                                        h.matches(Regex("[0-9A-F]{64}"))
                                    } && group.size == group.toSet().size
                                } } // 仅当全部合法时才转换
                                        ?.map { it.toSet() } // 每组转为set
                                        ?.toSet()
                            }
                }
        // 期望签名为空或格式错误，返回 UNAVAILABLE
        if (expected == null) return SignatureStatus.UNAVAILABLE
        return try {
            // GET_SIGNING_CERTIFICATES fills signingInfo; if it is still null, the result is
            // UNAVAILABLE.
            val packageInfo =
                    context.packageManager.getPackageInfo(
                            context.packageName,
                            PackageManager.GET_SIGNING_CERTIFICATES,
                    )
            val signingInfo = packageInfo.signingInfo ?: return SignatureStatus.UNAVAILABLE
            // A null signer array becomes an empty set, which matchSignatures turns into
            // UNAVAILABLE.
            val contents =
                    signingInfo.apkContentsSigners
                            ?.map { cert -> sha256Hex(cert.toByteArray()) }
                            ?.toSet()
                            ?: emptySet()

            // 签名证书历史中的所有签名
            val history =
                    signingInfo.signingCertificateHistory
                            ?.map { cert -> sha256Hex(cert.toByteArray()) }
                            ?.toSet()
                            ?: emptySet()
            // The history hashes only matter in the single-signer branch of matchSignatures, where
            // a certificate from the history may satisfy an expected one-hash group.
            matchSignatures(contents, history, signingInfo.hasMultipleSigners(), expected)
        } catch (e: Exception) {
            // Treating read failures as UNAVAILABLE keeps them separate from a real MISMATCH for
            // callers.
            SignatureStatus.UNAVAILABLE
        }
    }

    /**
     * 判断图片文件是否为可解码图片
     * 使用 inJustDecodeBounds 轻量探测，只读取元信息不解码像素
     */
    fun isDecodableImage(file: File): Boolean {
        // Missing or zero-length files are rejected before BitmapFactory is called.
        if (!file.exists() || file.length() <= 0L) {
            return false
        }
        return try {
            // In bounds-only mode decodeFile allocates no pixels and returns null even on success.
            // Only outWidth/outHeight are read, and they remain at -1 when the header cannot be
            // parsed.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)
            options.outWidth > 0 && options.outHeight > 0
        } catch (e: CancellationException) {
            throw e // 保持取消语义：不能吞掉取消信号
        } catch (e: Throwable) {
            // 探测过程中的任何异常或错误都按不可解码处理
            FileLogger.w("BitmapUtils", "校验文件可解码性异常，按不可解码处理: ${file.name}, ${e.message}")
            false
        }
    }

    /**
     * 判断指定堆栈是否表示主线程处于空闲等待状态（Looper空闲）
     * 典型特征: 栈顶为 android.os.MessageQueue.nativePollOnce 且堆栈中无本应用帧
     *
     * @param stackTrace 线程堆栈元素数组
     * @return true=主线程空闲等待，false=其他状态
     */
    fun isIdleLooper(stackTrace: Array<StackTraceElement>): Boolean =
            stackTrace.firstOrNull()?.let { topFrame ->
                topFrame.className == "android.os.MessageQueue" &&
                        topFrame.methodName == "nativePollOnce" &&
                        !stackTrace.any { it.className.startsWith("com.example.paimalink") }
            }
                    ?: false // 无顶层帧，判定为非空闲

    /**
     * totalMem is the RAM visible to the kernel; formatSize turns, for example, 8,000,000,000
     * bytes into about "7.5GB".
     */
    fun formatTotalMemory(context: Context): String {
        val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)
        return formatSize(memInfo.totalMem)
    }

    fun formatTotalStorage(context: Context): String {
        // Measures the partition that holds the data directory, not all storage on the device.
        val statFs = StatFs(Environment.getDataDirectory().path)
        val totalBytes = statFs.totalBytes
        return formatSize(totalBytes)
    }


    /**
     * Divides by 1024 until the value is below 1024 or the unit reaches TB. Examples: 1536 gives
     * "1.5KB", 1023 gives "1023.0B", and 2^51 stays in TB as "2048.0TB". Zero or negative input is
     * never divided and is shown in B.
     */
    fun formatSize(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var unitIndex = 0
        while (size >= 1024 && unitIndex < units.size - 1) {
            size /= 1024
            unitIndex++
        }
        // There is no space between number and unit, unlike formatFileSize. String.format uses the
        // default locale, so the decimal separator may be a comma.
        return String.format("%.1f%s", size, units[unitIndex])
    }

    /**
     * 将照片按小时分组
     * @param photos 已排序的照片列表
     * @return TreeMap<小时时间戳, 该小时内的照片列表>，按时间降序排列
     *
     * 小时时间戳计算：Math.floorDiv(时间 + 时区偏移, 3600000) × 3600000 - 时区偏移
     * - floorDiv 确保负数时间也正确向下取整
     * - 减去时区偏移使结果对齐到本地时间整点
     */
    fun groupPhotosByTime(
        photos: List<GridPhotoItem>,
        isSortByCaptureTime: Boolean
    ): TreeMap<Long, MutableList<GridPhotoItem>> {
        val grouped = mutableMapOf<Long, MutableList<GridPhotoItem>>()

        for (photo in photos) {
            // Uses the same key rule as the comparator in sortAndGroupPhotos, with capture time
            // used only when it is positive, so a group's key always matches where its photos sit
            // in the sorted list.
            val displayTime =
                    if (isSortByCaptureTime) {
                        if (photo.captureDate <= 0) {
                            photo.downloadTime
                        } else {
                            photo.captureDate
                        }
                    } else {
                        photo.downloadTime
                    }
            // The offset is taken at that instant, so each photo gets daylight-saving handling for
            // its own date. Example at UTC+8: 1,700,000,000,000 plus 28,800,000 is floored to
            // 1,700,028,000,000; subtracting the offset gives 1,699,999,200,000, the local hour
            // start 13m20s earlier.
            val tzOffset = TimeZone.getDefault().getOffset(displayTime).toLong()
            val hourTime =
                    Math.floorDiv(displayTime + tzOffset, DateUtils.HOUR_IN_MILLIS) *
                            DateUtils.HOUR_IN_MILLIS -
                            tzOffset
            // Photos are appended in input order, so lists stay sorted when the input is sorted;
            // photos in the same local hour share one key.
            val list = grouped.getOrPut(hourTime) { mutableListOf() }
            list.add(photo)
        }
        // 降序比较器
        val comparator = Comparator<Long> { t1, t2 -> t2.compareTo(t1) }
        // The reversed comparator makes firstKey the newest hour, so iterating the map yields
        // newest-first groups.
        val timeGroupedPhotos = TreeMap<Long, MutableList<GridPhotoItem>>(comparator)
        timeGroupedPhotos.putAll(grouped)
        // Logs the newest hour in the default time zone, which is the zone the keys were aligned
        // to.
        FileLogger.i(
                "PhotoSortingUtil",
                "分组完成: 共${timeGroupedPhotos.size}个时间段, 总${photos.size}张, " +
                        "最新: ${
                    timeGroupedPhotos.keys.firstOrNull()?.let {
                        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(java.util.Date(it))
                    } ?: "无"
                }"
        )
        return timeGroupedPhotos
    }

    /**
     * 排序照片、按标识去重并按小时分组
     * @param photos 照片列表
     * @param isSortByCaptureTime true=按拍摄时间，false=按下载时间
     * @return 去重后的排序列表及其分组结果
     */
    fun sortAndGroupPhotos(
        photos: List<GridPhotoItem>,
        isSortByCaptureTime: Boolean
    ): SortedPhotoResult {
        // sortedWith is stable, so photos with equal keys keep their input order; the dedup below
        // depends on that order.
        val sorted =
                photos.sortedWith(
                        compareByDescending { photo: GridPhotoItem ->
                            if (isSortByCaptureTime && photo.captureDate > 0) {
                                photo.captureDate
                            } else {
                                photo.downloadTime
                            }
                        }
                )
        val mode = if (isSortByCaptureTime) "按拍摄时间" else "按下载时间"
        FileLogger.i(
                "PhotoSortingUtil",
                "排序完成: ${sorted.size} 张, 模式: $mode, 最新: ${sorted.firstOrNull()?.filename ?: "无"}"
        )
        // distinctBy keeps the first item for each identity, so after the descending sort it keeps
        // the copy with the newest key; deduplicating before sorting could keep an older copy.
        val deduplicated = sorted.distinctBy { identityOf(it) }
        // Groups the deduplicated list, so the flat list and the groups contain the same items.
        return SortedPhotoResult(deduplicated, groupPhotosByTime(deduplicated, isSortByCaptureTime))
    }

    /**
     * 从 ByteArray 解码缩略图
     *
     * @param photoData JPEG 图片字节数组
     * @param orientation EXIF 方向标签
     * @return 缩略图 Bitmap（≤200px），解码失败返回 null
     */
    fun decodeThumbnail(photoData: ByteArray, orientation: Int): Bitmap? {
        // Decodes a JPEG byte array in two passes: bounds first, then pixels at a power-of-two
        // sample size. It then applies the orientation and scales so the longer side is at most
        // 200 px. Decode failure or OutOfMemoryError gives null; any other Error propagates.
        try {
            val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // If the header cannot be read, the sizes stay -1, the loop keeps sampleSize at 1, the
            // real decode returns null, and the method returns null.
            BitmapFactory.decodeByteArray(photoData, 0, photoData.size, boundsOptions)
            val maxDimension = maxOf(boundsOptions.outWidth, boundsOptions.outHeight)
            // 采样率取 2 的幂，直到再翻倍后不超过 200px
            var sampleSize = 1
            // Example for 4000×3000: 4000/2, 4000/4, 4000/8 and 4000/16 = 250 are all above 200,
            // so sampleSize reaches 16; 4000/32 = 125 stops the loop. The decoded image is about
            // 250 px wide, and the final scale brings it down to 200×150.
            while (maxDimension / (sampleSize * 2) > 200) {
                sampleSize *= 2
            }
            FileLogger.i(
                    "BitmapUtils",
                    "解码缩略图: ${boundsOptions.outWidth}x${boundsOptions.outHeight}, 采样率=$sampleSize"
            )
            val decodeOptions = BitmapFactory.Options().apply {
                inJustDecodeBounds = false
                inSampleSize = sampleSize
                // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which halves
                // thumbnail memory.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            val decoded = BitmapFactory.decodeByteArray(photoData, 0, photoData.size, decodeOptions)
            // Orientation is applied before the target size is computed, so width and height below
            // are the size after rotation; a null decode ends here with null.
            val oriented = decoded?.let { applyExifOrientation(it, orientation) } ?: return null
            val targetWidth: Int
            val targetHeight: Int
            // The longer side is clamped to 200 and the other side is scaled in proportion and
            // truncated: 250×188 gives 200×150. Square images take the else branch.
            if (oriented.width > oriented.height) {
                targetWidth = minOf(oriented.width, 200)
                targetHeight = (targetWidth.toFloat() / oriented.width * oriented.height).toInt()
            } else {
                targetHeight = minOf(oriented.height, 200)
                targetWidth = (targetHeight.toFloat() / oriented.height * oriented.width).toInt()
            }
            // Images that already fit are returned as they are, without a scaling copy.
            if (oriented.width <= 200 && oriented.height <= 200) {
                return oriented
            }
            val scaled = Bitmap.createScaledBitmap(oriented, targetWidth, targetHeight, true)
            // createScaledBitmap can return the same instance, so the input is recycled only when
            // a new bitmap was made and the returned one is never recycled.
            if (scaled !== oriented) oriented.recycle()
            return scaled
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, so it needs its own catch to reach the shared null
            // return.
            FileLogger.e("BitmapUtils", "内存不足，无法解码缩略图 (${photoData.size} bytes)", e)
        } catch (e: Exception) {
            FileLogger.e("BitmapUtils", "缩略图解码失败", e)
        }
        return null
    }

    /**
     * 从文件解码缩略图
     *
     * @param file 图片文件
     * @param orientation EXIF 方向标签，为 null 时从文件读取
     * @return 缩略图 Bitmap（≤200px），解码失败返回 null
     */
    fun decodeThumbnailFromFile(file: File, orientation: Int?): Bitmap? {
        // Same pipeline as decodeThumbnail but reads from a path, and a null orientation is read
        // from the file's own EXIF data.
        try {
            val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, boundsOptions)
            val maxDimension = maxOf(boundsOptions.outWidth, boundsOptions.outHeight)
            // 采样率取 2 的幂，直到再翻倍后不超过 200px
            var sampleSize = 1
            while (maxDimension / (sampleSize * 2) > 200) {
                sampleSize *= 2
            }
            FileLogger.d(
                    "BitmapUtils",
                    "从文件解码缩略图: ${file.name}, ${boundsOptions.outWidth}x${boundsOptions.outHeight}, 采样率=$sampleSize"
            )
            val decodeOptions = BitmapFactory.Options().apply {
                inJustDecodeBounds = false
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            // The pixels are decoded before EXIF is read, so a failed decode still opens the file
            // a second time for EXIF before returning null.
            val decoded = BitmapFactory.decodeFile(file.absolutePath, decodeOptions)
            // 未指定方向时从文件 EXIF 读取，读取失败按正常方向处理
            val exifOrientation =
                    orientation
                            ?: runCatching {
                                // runCatching catches any Throwable, for example an IOException or
                                // an unsupported format, and falls back to NORMAL; a missing tag
                                // also gives NORMAL.
                                ExifInterface(file.absolutePath)
                                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val oriented = decoded?.let { applyExifOrientation(it, exifOrientation) } ?: return null
            val targetWidth: Int
            val targetHeight: Int
            if (oriented.width > oriented.height) {
                targetWidth = minOf(oriented.width, 200)
                targetHeight = (targetWidth.toFloat() / oriented.width * oriented.height).toInt()
            } else {
                targetHeight = minOf(oriented.height, 200)
                targetWidth = (targetHeight.toFloat() / oriented.height * oriented.width).toInt()
            }
            if (oriented.width <= 200 && oriented.height <= 200) {
                return oriented
            }
            val scaled = Bitmap.createScaledBitmap(oriented, targetWidth, targetHeight, true)
            if (scaled !== oriented) oriented.recycle()
            return scaled
        } catch (e: OutOfMemoryError) {
            FileLogger.e("BitmapUtils", "内存不足，无法从文件解码缩略图: ${file.name}", e)
        } catch (e: Exception) {
            FileLogger.e("BitmapUtils", "从文件解码缩略图失败: ${file.name}", e)
        }
        return null
    }

    /**
     * 从 JPEG 字节数组解析 EXIF 元数据
     *
     * @param bytes JPEG 字节数组
     * @return ExifInterface 实例，解析失败返回 null
     */
    fun parseExif(bytes: ByteArray): ExifInterface? =
            try {
                // Reads from a stream, so the returned instance cannot call saveAttributes;
                // restoreExif only reads from it.
                ExifInterface(ByteArrayInputStream(bytes))
            } catch (e: Exception) {
                FileLogger.w("ImageCompressionUtils", "无法提取EXIF信息: ${e.message}")
                null
            }

    // ==================== 方向修正 ====================

    /**
     * 从 JPEG 字节数组读取 EXIF Orientation 标签值
     *
     * @param photoData JPEG 图片字节数组
     * @return EXIF 方向值（1-8），默认 ExifInterface.ORIENTATION_NORMAL（1）
     */
    fun readExifOrientation(photoData: ByteArray): Int =
            try {
                // The stream constructor parses the data eagerly, so corrupt data throws here and
                // yields NORMAL instead of an error.
                ExifInterface(ByteArrayInputStream(photoData))
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } catch (e: Exception) {
                FileLogger.e("BitmapUtils", "读取EXIF Orientation失败，使用原始方向", e)
                ExifInterface.ORIENTATION_NORMAL
            }

    /**
     * 应用 EXIF Orientation 方向修正（同步版本）
     *
     * 根据 EXIF Orientation 标签自动旋转和/或翻转 Bitmap，
     * 确保图片在正确的方向显示。
     *
     * EXIF Orientation 值说明：
     * - 1: ORIENTATION_NORMAL              - 原始方向，无需处理
     * - 2: ORIENTATION_FLIP_HORIZONTAL     - 水平翻转
     * - 3: ORIENTATION_ROTATE_180          - 旋转 180 度
     * - 4: ORIENTATION_FLIP_VERTICAL       - 垂直翻转
     * - 5: ORIENTATION_TRANSPOSE           - 顺时针旋转 90 度 + 水平翻转
     * - 6: ORIENTATION_ROTATE_90           - 顺时针旋转 90 度
     * - 7: ORIENTATION_TRANSVERSE          - 逆时针旋转 90 度 + 水平翻转
     * - 8: ORIENTATION_ROTATE_270          - 顺时针旋转 270 度
     *
     * @param bitmap 需要处理的 Bitmap 对象
     * @param orientation EXIF Orientation 值（从 ExifInterface.TAG_ORIENTATION 获取）
     * @return 处理后的 Bitmap，如果无需处理则返回原 Bitmap
     */
    fun applyExifOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
        // Pure rotations set an angle and go through rotateBitmap at the end. Orientations that
        // include a flip return early from inside the when. NORMAL and any unknown value give 0
        // and return the input unchanged.
        return try {
            // 根据 orientation 计算旋转角度，翻转类方向直接返回处理结果
            val rotationAngle: Float = when (orientation) {
                // Flip-only cases skip rotation entirely; flipBitmap recycles the input when it
                // creates a new bitmap.
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> return flipBitmap(bitmap, true, false)
                ExifInterface.ORIENTATION_ROTATE_180     -> 180f
                ExifInterface.ORIENTATION_FLIP_VERTICAL  -> return flipBitmap(bitmap, false, true)
                // The 90° rotation runs first, then the flip, and each step recycles the bitmap it
                // replaced. Reversing the order would give a different mirror axis. If the rotation
                // fails it returns the input unrotated, and the flip is still applied.
                ExifInterface.ORIENTATION_TRANSPOSE      -> return flipBitmap(rotateBitmap(bitmap, 90f), true, false)
                ExifInterface.ORIENTATION_ROTATE_90      -> 90f
                // 270° followed by a horizontal flip. The same recycling chain applies as for
                // TRANSPOSE.
                ExifInterface.ORIENTATION_TRANSVERSE     -> return flipBitmap(rotateBitmap(bitmap, 270f), true, false)
                ExifInterface.ORIENTATION_ROTATE_270     -> 270f
                else                                     -> 0f
            }
            // An angle of 0 means the same bitmap object is returned, so nothing is recycled.
            if (rotationAngle == 0f) {
                FileLogger.v("BitmapUtils", "EXIF Orientation=$orientation, 无需旋转")
                bitmap
            } else {
                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                    FileLogger.i("BitmapUtils", "应用EXIF Orientation=$orientation, 旋转${rotationAngle}度")
                }
                // rotateBitmap recycles the input when it creates a new bitmap, so the caller must
                // not use the bitmap passed in afterwards.
                rotateBitmap(bitmap, rotationAngle)
            }
        } catch (e: Exception) {
            FileLogger.e("BitmapUtils", "旋转Bitmap失败", e)
            bitmap // 旋转失败时返回原始 Bitmap
        }
    }

    /**
     * 旋转 Bitmap
     *
     * @param bitmap 原始 Bitmap
     * @param degrees 旋转角度
     * @return 旋转后的 Bitmap
     */
    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap =
            try {
                // postRotate turns about the origin, and createBitmap moves the transformed bounds
                // back into view. A 90° turn of 4000×3000 gives 3000×4000; filter=true smooths the
                // result with bilinear sampling.
                val matrix = Matrix()
                matrix.postRotate(degrees)
                val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // The identity check avoids recycling the result when createBitmap hands back its
                // source.
                if (rotatedBitmap !== bitmap) bitmap.recycle()
                rotatedBitmap
            } catch (e: Exception) {
                FileLogger.e("BitmapUtils", "旋转Bitmap失败", e)
                // On failure the input is returned unrotated and not recycled.
                bitmap
            }

    /**
     * 翻转 Bitmap
     *
     * @param bitmap 原始 Bitmap
     * @param horizontal 是否水平翻转
     * @param vertical 是否垂直翻转
     * @return 翻转后的 Bitmap
     */
    fun flipBitmap(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap =
            try {
                // A scale of -1 mirrors along that axis, and createBitmap moves the result back
                // into view, so the size is unchanged; with both flags set the result is the same
                // as a 180° rotation.
                val matrix = Matrix()
                matrix.preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)
                val flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                if (flippedBitmap !== bitmap) bitmap.recycle()
                flippedBitmap
            } catch (e: Exception) {
                FileLogger.e("BitmapUtils", "翻转Bitmap失败", e)
                bitmap
            }

    // ========== EXIF信息处理 ==========

    /**
     * 需要复制的 EXIF 标签列表
     * 这些标签包含重要的元数据信息，压缩后需要保留
     */
    private val EXIF_TAGS_TO_COPY
        get() =
            listOf(
                    // 时间相关
                    ExifInterface.TAG_DATETIME,
                    ExifInterface.TAG_DATETIME_ORIGINAL,
                    ExifInterface.TAG_DATETIME_DIGITIZED,
                    "SubSecTime",
                    "SubSecTimeOriginal",
                    "SubSecTimeDigitized",
                    // 设备信息
                    ExifInterface.TAG_MAKE,
                    ExifInterface.TAG_MODEL,
                    ExifInterface.TAG_LENS_MAKE,
                    ExifInterface.TAG_LENS_MODEL,
                    // 相机参数
                    ExifInterface.TAG_APERTURE_VALUE,
                    ExifInterface.TAG_SHUTTER_SPEED_VALUE,
                    "ISOSpeedRatings",
                    ExifInterface.TAG_EXPOSURE_TIME,
                    ExifInterface.TAG_F_NUMBER,
                    ExifInterface.TAG_FOCAL_LENGTH,
                    ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
                    ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
                    ExifInterface.TAG_METERING_MODE,
                    ExifInterface.TAG_FLASH,
                    ExifInterface.TAG_WHITE_BALANCE,
                    // GPS信息
                    ExifInterface.TAG_GPS_LATITUDE,
                    ExifInterface.TAG_GPS_LONGITUDE,
                    ExifInterface.TAG_GPS_ALTITUDE,
                    ExifInterface.TAG_GPS_TIMESTAMP,
                    ExifInterface.TAG_GPS_DATESTAMP,
                    // 方向信息
                    ExifInterface.TAG_ORIENTATION,
                    // 其他
                    ExifInterface.TAG_COPYRIGHT,
                    ExifInterface.TAG_ARTIST,
                    ExifInterface.TAG_USER_COMMENT,
                    ExifInterface.TAG_IMAGE_DESCRIPTION
            )

    /**
     * 将需要保留的 EXIF 标签从源复制到目标
     * 单个标签复制失败时跳过，不影响其他标签
     */
    fun copyExifTags(source: ExifInterface, target: ExifInterface) {
        // EXIF_TAGS_TO_COPY has a custom getter, so this builds a new list on each call. Only tags
        // that exist in the source are written; tags missing there keep whatever value the target
        // already has. Orientation is included, so the target keeps the source's orientation tag.
        for (tag in EXIF_TAGS_TO_COPY) {
            try {
                // Each tag has its own try, so one value the target rejects does not stop the
                // remaining tags.
                source.getAttribute(tag)?.let { value ->
                    target.setAttribute(tag, value)
                    FileLogger.d("ImageCompressionUtils", "保留EXIF标签: $tag = $value")
                }
            } catch (e: Exception) {
                FileLogger.d("ImageCompressionUtils", "跳过EXIF标签: $tag - ${e.message}")
            }
        }
    }

    /**
     * 将原图的 EXIF 信息写回压缩后的 JPEG 数据
     * 通过缓存目录中的临时文件完成写入，结束后删除临时文件
     *
     * @param compressedData 压缩后的 JPEG 字节数组
     * @param originalExif 原图的 EXIF 信息
     * @return 带 EXIF 的字节数组，失败时返回原压缩数据
     */
    fun restoreExif(compressedData: ByteArray, originalExif: ExifInterface, context: Context): ByteArray {
        // Declared outside the try so finally can delete the file even when a later step throws.
        var tempFile: File? = null
        return try {
            // saveAttributes only works on an ExifInterface opened from a file, so the bytes are
            // written to a temporary file in the cache directory.
            val file = File.createTempFile("compress_exif_", ".jpg", context.cacheDir)
            tempFile = file
            FileOutputStream(file).use { it.write(compressedData) }
            FileLogger.d("ImageCompressionUtils", "临时文件已创建: ${file.absolutePath}")
            val targetExif = ExifInterface(file.absolutePath)
            copyExifTags(originalExif, targetExif)
            // Rewrites the temporary file in place with the copied tags; readBytes below returns
            // the new JPEG, which includes them.
            targetExif.saveAttributes()
            FileLogger.i("ImageCompressionUtils", "✓ EXIF 信息已保存到临时文件（包括方向信息）")
            val result = file.readBytes()
            FileLogger.i("ImageCompressionUtils", "✓ EXIF 恢复成功，最终大小: ${result.size} bytes")
            result
        } catch (e: Exception) {
            FileLogger.w("ImageCompressionUtils", "保留EXIF失败: ${e.message}", e)
            // On any failure the caller gets back the same compressedData array, without EXIF.
            compressedData
        } finally {
            // Errors while deleting are logged only, so they never replace the value the try or
            // catch returned.
            try {
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete()
                    FileLogger.d("ImageCompressionUtils", "临时文件已删除")
                }
            } catch (e: Exception) {
                FileLogger.w("ImageCompressionUtils", "删除临时文件失败: ${e.message}")
            }
        }
    }

    // ========== 辅助函数 ==========

    /**
     * 格式化拍摄时间（用于显示）
     */
    fun formatCaptureTime(timestamp: Long): String {
        // Zero and negative timestamps return fixed "unknown" text instead of a 1970 or earlier
        // date.
        if (timestamp <= 0) {
            return "拍摄时间未知"
        }
        return try {
            // A new SimpleDateFormat is created on every call because SimpleDateFormat is not
            // thread-safe; the output has millisecond precision in the default time zone.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                    .apply { timeZone = TimeZone.getDefault() }
                    .format(Date(timestamp))
        } catch (e: Exception) {
            FileLogger.e("ExifInfoExtractor", "格式化时间失败: $timestamp", e)
            "拍摄时间无效"
        }
    }

    fun logModel() {
        FileLogger.i("DeviceInfoUtil", "手机型号: ${Build.MODEL}")
    }

    fun logBrand() {
        FileLogger.i("DeviceInfoUtil", "手机品牌: ${Build.BRAND}")
    }

    /**
     * availableBytes counts only space usable by apps, so it can be less than the free space on
     * the partition.
     */
    fun formatAvailableStorage(context: Context): String {
        val statFs = StatFs(Environment.getDataDirectory().path)
        return formatSize(statFs.availableBytes)
    }

    fun logAndroidVersion() {
        FileLogger.i("DeviceInfoUtil", "Android版本号: ${Build.VERSION.RELEASE}")
    }

    fun logManufacturer() {
        FileLogger.i("DeviceInfoUtil", "设备制造商: ${Build.MANUFACTURER}")
    }

    /**
     * 收集设备基本信息（ID、型号、品牌、版本）
     */
    fun collectDeviceInfo(context: Context): DeviceBindingInfo {
        // getDeviceId runs first and fills the deviceId cache; the returned DeviceBindingInfo is
        // built from that id alone.
        val id = getDeviceId(context)
        logModel()
        val model = Build.MODEL
        logBrand()
        val brand = Build.BRAND
        logAndroidVersion()
        val version = Build.VERSION.RELEASE

        // 返回的对象只携带设备ID
        return DeviceBindingInfo(deviceId = id)
    }

    // ========== 公共工具函数 ==========

    fun getDeviceId(context: Context): String {
        // A non-null cached value, including a cached "unknown", returns at once.
        deviceId?.let { return it }

        val id =
                try {
                    // ANDROID_ID can come back null; it is replaced by "unknown", the same value
                    // used when the query throws.
                    Settings.Secure.getString(
                            context.contentResolver,
                            Settings.Secure.ANDROID_ID
                    )
                            ?: "unknown"
                } catch (e: Exception) {
                    FileLogger.e(
                            "DeviceInfoUtil",
                            "Failed to get device ID: ${e.message}",
                            e
                    )
                    "unknown"
                }
        // The fallback "unknown" is cached as well, so a failed lookup is not retried for the rest
        // of the process.
        deviceId = id
        // Masks the id in the log: an empty id prints "N/A", up to 8 characters are fully hidden,
        // and longer ids show only the first and last 4, so a 16-character id exposes 8 of them.
        FileLogger.i(
                "DeviceInfoUtil",
                "Device ID: ${when {
                    id.isEmpty() -> "N/A"
                    id.length <= 8 -> "********"
                    else -> "${id.take(4)}********${id.takeLast(4)}"
                }}"
        )
        return id
    }

    /**
     * 从EXIF文件读取拍摄时间
     * @param imageFilePath 图片文件路径
     * @return 拍摄时间（毫秒时间戳），失败返回0
     */
    fun readCaptureTimeFromFile(imageFilePath: String): Long =
            try {
                // Takes the first tag present in this order: DATETIME_ORIGINAL, DATETIME,
                // DATETIME_DIGITIZED. An empty string stops the search and gives 0 instead of
                // trying the next tag.
                val exifInterface = ExifInterface(imageFilePath)

                // 尝试读取时间属性
                var dateTimeStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                if (dateTimeStr == null) {
                    dateTimeStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME)
                    if (dateTimeStr == null) {
                        dateTimeStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
                    }
                }

                if (dateTimeStr != null && dateTimeStr.isNotEmpty()) {
                    parseExifDateTime(dateTimeStr)
                } else {
                    0L
                }
            } catch (e: Exception) {
                FileLogger.e(
                        "ExifInfoExtractor",
                        "从EXIF文件读取拍摄时间失败: $imageFilePath",
                        e
                )
                // Returns 0 on failure; as a captureDate, 0 falls into the <= 0 case that sorting
                // and grouping treat as missing.
                0L
            }

    /**
     * 从EXIF读取拍摄时间
     * @param photoData 照片数据
     * @return 拍摄时间（毫秒时间戳），失败返回0
     */
    fun readCaptureTime(photoData: ByteArray): Long =
            try {
                // Same tag order and 0 result as readCaptureTimeFromFile, but reads from an
                // in-memory JPEG.
                val exifInterface = ExifInterface(ByteArrayInputStream(photoData))

                // 尝试读取时间属性
                var dateTimeStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                if (dateTimeStr == null) {
                    dateTimeStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME)
                    if (dateTimeStr == null) {
                        dateTimeStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
                    }
                }

                if (dateTimeStr != null && dateTimeStr.isNotEmpty()) {
                    parseExifDateTime(dateTimeStr)
                } else {
                    0L
                }
            } catch (e: Exception) {
                FileLogger.e("ExifInfoExtractor", "从EXIF读取拍摄时间失败", e)
                0L
            }

    /**
     * 解析EXIF时间字符串为毫秒时间戳
     *
     * 注意：EXIF 标准中的时间格式为 "yyyy:MM:dd HH:mm:ss"（冒号作为日期分隔符）
     *
     * @param dateTimeStr 时间字符串，如 "2023:11:20 14:30:25"
     * @return 毫秒时间戳，失败返回0
     */
    fun parseExifDateTime(dateTimeStr: String?): Long {
        // Null or empty input returns 0 without building a formatter.
        if (dateTimeStr.isNullOrEmpty()) return 0L
        return try {
            // EXIF 标准格式：yyyy:MM:dd HH:mm:ss（注意日期部分使用冒号分隔）
            val exifDateFormat =
                    SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).apply {
                        timeZone = TimeZone.getDefault()
                    }
            exifDateFormat.parse(dateTimeStr)?.time ?: 0L
        } catch (e: Exception) {
            FileLogger.e("ExifInfoExtractor", "解析EXIF时间失败: $dateTimeStr", e)
            0L
        }
    }

    /**
     * 构建EXIF信息Map
     * @param exif ExifInterface 实例
     * @param fileSize 文件大小（字节）
     * @return 格式化的EXIF信息Map
     */
    fun buildExifInfo(exif: ExifInterface, fileSize: Long): LinkedHashMap<String, String> {
        // LinkedHashMap keeps insertion order, which is the display order. File size is always the
        // first entry, and every other key appears only when its tag exists.
        val exifInfo = LinkedHashMap<String, String>()

        // 0. 文件大小
        exifInfo["文件大小"] = formatFileSize(fileSize)

        // 1. 相机信息
        exif.getAttribute(ExifInterface.TAG_MAKE)?.let { exifInfo["相机制造商"] = it }
        exif.getAttribute(ExifInterface.TAG_MODEL)?.let { exifInfo["相机型号"] = it }

        // 2. 拍摄参数
        exif.getAttribute(ExifInterface.TAG_F_NUMBER)?.let { exifInfo["光圈"] = "f/$it" }

        // Numeric exposure times of 1 s or more show whole seconds; shorter ones show as a
        // reciprocal, so 0.5 gives "1/2" and 0.25 gives "1/4". The let block returns Unit even
        // when parsing fails, so the SHUTTER_SPEED_VALUE fallback runs only when EXPOSURE_TIME is
        // absent.
        exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)?.let { exifTime ->
            val shutter = exifTime.toDoubleOrNull()
            if (shutter != null) {
                exifInfo["快门速度"] =
                        if (shutter >= 1) {
                            "${shutter.toInt()}秒"
                        } else {
                            "1/${(1 / shutter).toInt()}秒"
                        }
            }
        }
                ?: exif.getAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE)?.let {
            // The fallback value is shown as stored, without conversion.
            exifInfo["快门速度"] = it
        }

        exif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)?.let { exifInfo["ISO"] = it }

        // A "num/den" value is divided and truncated, so "4500/1000" gives 4.5 and is shown as
        // "4mm". Values without a slash, or that cannot be parsed, are shown as stored, with no
        // unit.
        exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)?.let { focal ->
            if (focal.contains("/")) {
                val parts = focal.split("/")
                if (parts.size == 2) {
                    val num = parts[0].toDoubleOrNull()
                    val den = parts[1].toDoubleOrNull()
                    if (num != null && den != null && den != 0.0) {
                        exifInfo["焦距"] = "${(num / den).toInt()}mm"
                    } else {
                        exifInfo["焦距"] = focal
                    }
                } else {
                    exifInfo["焦距"] = focal
                }
            } else {
                exifInfo["焦距"] = focal
            }
        }

        exif.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE)?.let { exifInfo["曝光补偿"] = "${it}EV" }

        // Codes 1 to 4 get a name; any other code, such as 5, or a non-numeric string is shown as
        // stored.
        exif.getAttribute(ExifInterface.TAG_METERING_MODE)?.let { mode ->
            exifInfo["测光模式"] =
                    when (mode.toIntOrNull()) {
                        1 -> "平均测光"
                        2 -> "中央重点测光"
                        3 -> "点测光"
                        4 -> "多分区测光"
                        else -> mode
                    }
        }

        // Unlisted numeric codes are printed in decimal, so 0x11 shows as "闪光灯模式: 17".
        exif.getAttribute(ExifInterface.TAG_FLASH)?.let { flash ->
            exifInfo["闪光灯"] =
                    when (val flashCode = flash.toIntOrNull()) {
                        null -> flash
                        0x0 -> "未使用闪光灯"
                        0x1, 0x5, 0x7 -> "使用闪光灯"
                        0x8 -> "未使用闪光灯，强制模式"
                        0x9, 0xd, 0xf -> "使用闪光灯，强制模式"
                        0x41, 0x45, 0x47 -> "使用闪光灯，红眼消除"
                        0x49, 0x4d, 0x4f -> "使用闪光灯，强制模式，红眼消除"
                        0x10, 0x14 -> "未使用闪光灯，抑制模式"
                        0x18 -> "未使用闪光灯，自动模式"
                        0x19, 0x1d, 0x1f -> "使用闪光灯，自动模式"
                        0x59, 0x5d, 0x5f -> "使用闪光灯，自动模式，红眼消除"
                        0x20 -> "无闪光灯功能"
                        0x30 -> "无闪光灯功能，抑制模式"
                        0x50 -> "未使用闪光灯，抑制模式，红眼消除"
                        0x58 -> "未使用闪光灯，自动模式，红眼消除"
                        else -> "闪光灯模式: $flashCode"
                    }
        }

        // 3. 图像尺寸
        val width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)
        // The size entry is added only when both dimensions exist.
        val height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)
        if (width != null && height != null) {
            exifInfo["图像尺寸"] = "$width × $height"
        }

        // 4. 白平衡
        exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE)?.let { wb ->
            exifInfo["白平衡"] =
                    when (wb.toIntOrNull()) {
                        0 -> "自动白平衡"
                        1 -> "手动白平衡"
                        else -> wb
                    }
        }

        // 5. 其他可选信息
        exif.getAttribute(ExifInterface.TAG_ARTIST)?.let { exifInfo["作者"] = it }
        exif.getAttribute(ExifInterface.TAG_COPYRIGHT)?.let { exifInfo["版权"] = it }
        exif.getAttribute(ExifInterface.TAG_SOFTWARE)?.let { exifInfo["软件"] = it }

        // 6. 拍摄时间（提取三种标签）
        exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)?.let { origDate ->
            FileLogger.i("ExifInfoExtractor", "EXIF TAG_DATETIME_ORIGINAL: $origDate")
            exifInfo["拍摄时间(原版)"] = origDate
            // The parsed timestamp is only logged; the map stores the original EXIF string.
            val parsed = parseExifDateTime(origDate)
            FileLogger.i("ExifInfoExtractor", "解析时间戳: $parsed")
        }
        // "DateTime" and "DateTimeDigitized" are the same names as the TAG_DATETIME and
        // TAG_DATETIME_DIGITIZED constants.
        exif.getAttribute("DateTime")?.let { date ->
            FileLogger.i("ExifInfoExtractor", "EXIF TAG_DATETIME: $date")
            exifInfo["拍摄时间"] = date
        }
        exif.getAttribute("DateTimeDigitized")?.let { digitDate ->
            FileLogger.i("ExifInfoExtractor", "EXIF TAG_DATETIME_DIGITIZED: $digitDate")
            exifInfo["拍摄时间(数字化)"] = digitDate
        }

        return exifInfo
    }

    /**
     * 从Uri提取文件名信息
     */
    fun extractFileName(activity: Activity, uri: Uri): FilenameInfo? {
        // Splits at the last dot: "IMG.1.jpg" gives ("IMG.1","jpg"), "photo." keeps the trailing
        // dot in the name with extension "", ".hidden" gives ("","hidden"), and a name with no dot
        // gets extension "".
        return try {
            val fullName = getDisplayName(activity, uri)
            if (fullName == null) {
                // No display name gives null, the same result as a failed lookup.
                return null
            }
            val filenameParts =
                    fullName
                            .lastIndexOf('.')
                            .takeUnless { it == -1 || it == fullName.lastIndex }
                            ?.let { lastDot ->
                                fullName.substring(0, lastDot) to fullName.substring(lastDot + 1)
                            }
                            ?: (fullName to "")
            FilenameInfo(fullName, filenameParts.first, filenameParts.second)
        } catch (e: Exception) {
            FileLogger.e("PhotoFilenameHelper", "提取文件名失败: uri=$uri", e)
            null
        }
    }

    fun getDisplayName(activity: Activity, uri: Uri): String? {
        // content URIs read DISPLAY_NAME from the resolver, returning null for a null or empty
        // cursor. file URIs use the last path segment, and any other URI uses the text after the
        // last '/' of its path. getColumnIndexOrThrow throws when the column is missing, and
        // extractFileName catches that.
        return when {
            uri.scheme?.let { it == "content" } == true -> {
                activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                        cursor.getString(nameIndex)
                    } else null
                }
            }
            uri.scheme?.let { it == "file" } == true -> uri.lastPathSegment
            else -> uri.path?.substringAfterLast('/')
        }
    }

    /**
     * 生成唯一文件名（处理文件名冲突）
     *
     * 文件名冲突检测：
     * 1. photo_cache 中的同名文件
     * 2. photo_cache 中同名的 meta.json 伴随文件
     * 3. 按照片时间戳生成的缓存文件名（见 isFileNameTaken）
     *
     * 冲突时依次追加 _1 … _1000 序号，仍冲突则以当前时间戳作为后缀。
     *
     * @param nameWithoutExtension 原始文件名（不含扩展名）
     * @param extension 文件扩展名（如 jpg 或 .jpg）
     * @param photoTimestamp 照片时间戳（毫秒），用于检测按时间戳生成的缓存文件名
     */
    fun generateUniqueFileName(
            context: Context,
            nameWithoutExtension: String,
            extension: String,
            photoTimestamp: Long
    ): String {
        // Only files under filesDir/photo_cache are checked for conflicts.
        val photoCacheDir = File(context.filesDir, "photo_cache")
        val normalizedExtension =
                when {
                    // "jpg" becomes ".jpg", ".jpg" stays as it is, and an empty extension adds no
                    // dot.
                    extension.isNotEmpty() && !extension.startsWith('.') -> ".$extension"
                    else -> extension
                }
        val originalFileName = "$nameWithoutExtension$normalizedExtension"
        val originalFile = File(photoCacheDir, originalFileName)
        // The metadata file is named without the photo extension, so "a.jpg" and "a.png" both
        // check "a.meta.json" and conflict with each other.
        val originalMetaFile = File(photoCacheDir, "$nameWithoutExtension.meta.json")
        if (!originalFile.exists() &&
                !originalMetaFile.exists() &&
                !isFileNameTaken(photoTimestamp, photoCacheDir, originalFileName)
        ) {
            return originalFileName
        }

        // Each version costs two to four exists() calls; with "IMG.jpg" taken, "IMG_1.jpg" is
        // tried first, and the loop ends at "IMG_1000.jpg".
        for (version in 1..1000) {
            val candidate = "${nameWithoutExtension}_$version$normalizedExtension"
            val photoFile = File(photoCacheDir, candidate)
            val metaFile = File(photoCacheDir, "${nameWithoutExtension}_$version.meta.json")

            if (!photoFile.exists() &&
                    !metaFile.exists() &&
                    !isFileNameTaken(photoTimestamp, photoCacheDir, candidate)
            ) {
                FileLogger.i(
                        "PhotoFilenameHelper",
                        "文件名冲突，已重命名: $originalFileName -> $candidate"
                )
                return candidate
            }
        }

        FileLogger.w(
                "PhotoFilenameHelper",
                "无法找到可用文件名，使用随机后缀: $originalFileName"
        )
        // This time-suffixed name is returned without checking whether it exists.
        return "${nameWithoutExtension}_${System.currentTimeMillis()}$normalizedExtension"
    }

    /**
     * 格式化文件大小
     * @param bytes 字节数
     */
    fun formatFileSize(bytes: Long): String {
        // Zero and negative sizes return "unknown" text.
        if (bytes <= 0L) {
            return "未知"
        }
        // Thresholds use powers of 1024: 1023 gives "1023 B" and 1024 gives "1.0 KB". 1,048,575
        // gives "1024.0 KB" because %.1f rounds 1023.999 up, and there is no GB step, so 5 GiB
        // shows as "5120.0 MB".
        if (bytes < 1024L) {
            return "$bytes B"
        }
        if (bytes < 1048576L) {
            return String.format("%.1f", bytes / 1024.0) + " KB"
        }
        return String.format("%.1f", bytes / 1048576.0) + " MB"
    }

    fun isFileNameTaken(timestamp: Long, cacheDir: File, baseName: String): Boolean {
        // A timestamp of zero or below cannot produce a cache name, so the result is false without
        // checking the disk.
        if (timestamp <= 0L) return false
        // Only the .meta.json and .jpg forms of the derived name are checked, whatever extension
        // the candidate has.
        val cacheName = CacheFileNames.cacheFileName(baseName, timestamp)
        // 检测 cache 目录中按该时间戳生成的缓存名是否已有 meta.json 或 jpg 文件
        return File(cacheDir, "$cacheName.meta.json").exists() ||
                File(cacheDir, "$cacheName.jpg").exists()
    }

    // ================================================================================================
    // 签名校验辅助函数
    // ================================================================================================

    /** 计算字节数组的 SHA-256 十六进制表示（大写，无分隔符） */
    fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256")
                    .digest(bytes)
                    .joinToString("") { "%02X".format(it) }

    /**
     * 核心签名匹配逻辑：将设备上读取到的签名集合与期望签名组进行比较。
     *
     * 匹配规则：
     * 1. 多签名者：当前签名集合必须与某一期望组完全相同
     * 2. 单签名者：当前仅 1 个签名，且存在只含 1 个签名的期望组，
     *    该组等于当前签名集合或包含于历史签名中
     *
     * @param localSigners  设备上读取到的签名（来自 apkContentsSigners）
     * @param historySigners 设备上读取到的历史签名（来自 signingCertificateHistory，可能为空）
     * @param hasMultipleSigners 是否为多签名者签名
     * @param expected 期望签名组
     * @return MATCH 表示匹配，MISMATCH 表示不匹配，UNAVAILABLE 表示无法判断
     */
    fun matchSignatures(
            localSigners: Set<String>,      // 当前 apkContentsSigners
            historySigners: Set<String>,    // 历史签名(可空集)
            hasMultipleSigners: Boolean,
            expected: Set<Set<String>>,     // 已校验格式：每组 64 位十六进制去重
    ): SignatureStatus {
        // 1. 空集合返回 UNAVAILABLE
        if (localSigners.isEmpty() || expected.isEmpty()) {
            // An empty signer set, for example when apkContentsSigners was null, or no expected
            // groups gives UNAVAILABLE rather than MISMATCH. After that, multiple signers must
            // equal one expected group exactly. A single signer matches a one-hash group equal to
            // it or found in the certificate history.
            return SignatureStatus.UNAVAILABLE
        }

        // 2. 签名者数量判定
        val isMatch = if (hasMultipleSigners) {
            // 多签名者：当前签名集合必须精确等于某一期望组
            expected.contains(localSigners)
        } else {
            // 单签名者：当前仅 1 个签名，且有 1 组单签名期望与当前签名相同或在历史签名中
            localSigners.size == 1 && expected.any { keyGroup ->
                keyGroup.size == 1 && (
                    keyGroup == localSigners ||
                    historySigners.containsAll(keyGroup)
                )
            }
        }

        // 3. 返回匹配结果
        return if (isMatch) SignatureStatus.MATCH else SignatureStatus.MISMATCH
    }

    /**
     * 记录Sony相机特性信息
     * Sony相机的特殊处理：标记不支持读取TF卡，但支持边拍边传
     * @param context 应用上下文
     */
    fun recordSonyCameraFeatures(context: Context, cameraInfo: CameraInfo) {
        // Records this camera with supportReadTfCard NO and supportUploadOnShot YES. Unlike
        // recordPhotoCaptureSupport it takes a non-null CameraInfo, so there is no null check.
        try {
            val recorder = CameraFeatureRecorder.getInstance(context)
            val brand = cameraInfo.vendor.name
            val model = cameraInfo.model
            // Same serial-or-model key as recordPhotoCaptureSupport, so both methods write under
            // the same cameraCode for a given camera.
            val device = cameraInfo.serialNumber ?: model

            FileLogger.i(
                    "CameraFeatureDetector",
                    "Sony相机特殊处理: 标记不支持读取TF卡，但支持边拍边传"
            )

            // 更新设备特性：Sony相机标记为不支持读取TF卡，但支持边拍边传
            recorder.recordCameraFeatures(
                cameraCode = device,
                modelName = model,
                modelBrand = brand,
                supportReadTfCard = SupportType.NO, // 不支持读取TF卡
                supportUploadOnShot = SupportType.YES // 支持边拍边传
            )

            FileLogger.i(
                    "CameraFeatureDetector",
                    "✓ Sony相机功能特性已记录"
            )
        } catch (e: Exception) {
            // Failures are logged and swallowed, so the caller cannot tell whether the features
            // were recorded.
            FileLogger.e(
                    "CameraFeatureDetector",
                    "标记Sony相机特性失败: ${e.message}",
                    e
            )
        }
    }
}
