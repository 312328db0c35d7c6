/*
 * Uploads photos to a paired receiver and keeps a per-photo upload history in SharedPreferences.
 * compressAndUpload is the main path: it picks the payload, stores an UPLOADING record, and runs
 * uploadPhoto within a 90 s budget that shrinks by time already spent waiting. It then overwrites
 * that record with the final status and, unless still waiting, refreshes the stats. uploadPhoto
 * takes one of three routes: a supplied UploadTransport, a v2 session through TransferFiles, or a
 * multipart HTTP POST. loadRecords, saveRecord and countUploadedPerPhoto all share the JSON map
 * stored under "upload_records".
 */
package app.camera3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.edit
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoKeyUtils
import app.camera.cache.PhotoUploadRecord
import app.camera.cache.RetryCounter
import app.camera.cache.UploadStats
import app.photo.util.PhotoUtils
import app.transfer2.TemplateChoice
import app.transfer2.TransferFiles
import app.transfer2.TransferV2Client
import app.ui.identityKey
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A non-null contentProvider switches the manager to the transport route. qualityProvider, when
 * given, overrides fallbackLevel on every compressAndUpload call, and onUploadFinished runs after
 * each outcome that is not a wait for connection.
 */
class PhotoUploadManager @JvmOverloads constructor(
    internal val context: Context,
    sourceName: String,
    contentProvider: UploadTransport? = null,
    queuePrefsKey: String = "photo_upload_prefs",
    private val qualityProvider: (() -> Int)? = null,
    private val onUploadFinished: (() -> Unit)? = null,
) {
    /**
     * host is the session lookup key, the HTTP host of the multipart route, and the prefix of
     * destinationKey.
     */
    internal val host = sourceName
    /**
     * When this is non-null, isTaskPresent returns false, verifyPairing returns at once, and
     * uploadPhoto hands the bytes to the transport.
     */
    internal val transport = contentProvider

    internal val logTag = "PhotoUploadManager"
    /**
     * queuePrefsKey names the preferences file, so managers with different keys keep separate
     * records and stats.
     */
    internal val prefs = context.getSharedPreferences(queuePrefsKey, Context.MODE_PRIVATE)
    private val retryCounter = RetryCounter()

    // Receiver directory of the session this manager was opened for
    // The paired receiver's id: two managers with the same token send to the same pairing
    val pairingToken: Lazy<String?> = lazy { TransferV2Client.getSession(context, host)?.receiverId }
    /**
     * Reads pairingToken's lazy value, so the receiver id is captured on first access and stays
     * fixed for this manager; uploadPhoto compares the live session against it.
     */
    internal val taskDirectoryName by pairingToken

    // Destination key expected for v2 pairings
    val destinationKey by lazy { "$host|v2:$queuePrefsKey" }

    /**
     * Volatile makes a job assigned on one thread visible to readers on other threads; JvmField
     * exposes it to Java as a plain field.
     */
    @Volatile
    @JvmField
    var currentJob: kotlinx.coroutines.Job? = null

    /**
     * Returns true only when task.json exists under
     * noBackupFilesDir/transfer_v2/tasks/<receiverId>/<taskId>; with a transport or no session it
     * returns false.
     */
    fun isTaskPresent(taskId: String): Boolean {
        if (transport != null) return false
        val session = TransferV2Client.getSession(context, host) ?: return false
        // The UUID round trip accepts only the canonical lowercase form, so the id cannot add path
        // segments; an uppercase UUID fails the comparison and throws IllegalArgumentException.
        require(UUID.fromString(taskId).toString() == taskId)
        return File(context.noBackupFilesDir, "transfer_v2/tasks/${session.receiverId}/$taskId/task.json").exists()
    }

    /**
     * Throws IllegalArgumentException when the task belongs to another pairing. A null
     * destinationKey counts as "" and so takes the directory-scan branch.
     */
    fun verifyPairing(task: UploadTask) {
        if (transport != null) return
        val destination = task.destinationKey ?: ""
        if ("|v2:" in destination) {
            require(destination == destinationKey) { "请连接原来配对的电脑后重试" }
        } else {
            val store = File(context.noBackupFilesDir, "transfer_v2/tasks")
            // listFiles returns null when the directory is absent, and orEmpty treats that as no
            // foreign copy; a task.json under any receiver directory other than taskDirectoryName
            // makes the task foreign.
            val foreign = store.listFiles().orEmpty().any { root -> root.name != taskDirectoryName && File(root, "${task.id}/task.json").isFile }
            require(!foreign) { "请连接原来配对的电脑后重试" }
        }
    }

    private val gson = Gson()
    /**
     * Used only by the multipart route. Redirects and automatic retries are off, so each failure
     * reaches onFailure once; the connect timeout works out to 10,000 ms and the whole call is
     * capped at 90 s.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(minOf(30_000L, 10_000L).coerceAtLeast(1L), TimeUnit.MILLISECONDS)
        .readTimeout(30_000L, TimeUnit.MILLISECONDS)
        .writeTimeout(30_000L, TimeUnit.MILLISECONDS)
        .callTimeout(90_000L, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * A missing key reads as "{}". Malformed JSON or a null parse yields an empty map, so a
     * corrupt store looks empty and the next saveRecord replaces it.
     */
    fun loadRecords(): Map<String, PhotoUploadRecord> {
        val json = prefs.getString("upload_records", "{}")
        val type = object : TypeToken<Map<String, PhotoUploadRecord>>() {}.type
        return try {
            gson.fromJson<Map<String, PhotoUploadRecord>>(json, type) ?: emptyMap()
        } catch (e: Exception) {
            FileLogger.e(logTag, "解析上传记录失败: ${e.message}")
            emptyMap()
        }
    }

    /**
     * Sums markNumber per identity key over UPLOADED records only; a non-numeric markNumber adds
     * 0.
     */
    fun countUploadedPerPhoto(photos: List<GridPhotoItem>): LinkedHashMap<String, Int> {
        val uploadedRecords = loadRecords().values.filter { it.status == UploadStatus.UPLOADED }
        val byIdentity = uploadedRecords.flatMap { record ->
            val id = record.photoId
            // recordKey wins; otherwise a key is built from photoId with captureDate 0 and
            // originalName. When both are null the record is left to the filename fallback below.
            val rawIdentityKey = record.recordKey ?: id?.let { PhotoKeyUtils.buildPhotoKey(it, captureDate = 0L, filename = record.originalName) }
            rawIdentityKey?.let { key ->
                val pid = id?.takeIf { key.startsWith("photo:") }
                val grid = pid?.let { "photo:$it" }
                // If the key is "photo:abc|v1" and photoId is "abc", the record counts under both
                // that key and "photo:abc"; when the key already equals "photo:abc" it counts
                // once.
                if (grid != null && grid != key) listOf(key to record, grid to record) else listOf(key to record)
            }.orEmpty()
        }.groupBy({ it.first }, { it.second })
            .mapValuesTo(LinkedHashMap()) { (_, records) -> records.sumOf { it.markNumber.toIntOrNull() ?: 0 } }

        // 旧记录兼容：仅补充历史记录无稳定身份时的同名映射，不能覆盖已能识别的历史副本。
        val uncoveredRecords = uploadedRecords
            .filter { record ->
                val id = record.photoId
                (record.recordKey ?: id?.let { PhotoKeyUtils.buildPhotoKey(it, captureDate = 0L, filename = record.originalName) }) == null
            }
            .groupBy { it.originalName.lowercase() }
        // With no unkeyed records or no photos, the identity map is returned unchanged.
        if (uncoveredRecords.isEmpty() || photos.isEmpty()) return byIdentity

        // Candidates are photos without identity and with a positive captureDate, deduplicated by
        // identityKey and grouped by lowercase filename, so "IMG_1.JPG" matches a record named
        // "img_1.jpg".
        val uncoveredPhotos = photos.filter { it.identity == null && it.captureDate > 0 }.distinctBy(GridPhotoItem::identityKey)
            .groupBy { it.filename.lowercase() }
        val result = LinkedHashMap(byIdentity)
        uncoveredRecords.forEach { (filename, records) ->
            val candidates = uncoveredPhotos[filename].orEmpty()
            records.forEach { record ->
                val target = candidates.filter { it.captureDate <= record.uploadTime }.firstOrNull()?.identityKey ?: return@forEach
                // Adds to any count the identity pass already gave that key.
                result[target] = (result[target] ?: 0) + (record.markNumber.toIntOrNull() ?: 0)
            }
        }
        return result
    }

    fun saveRecord(record: PhotoUploadRecord) {
        val records = loadRecords().toMutableMap()
        // Key is filename_uploadTime plus _recordId when present, for example "a_100_r1".
        // compressAndUpload reuses uploadTime and recordId, so its final record replaces the
        // UPLOADING one. Each call rewrites the whole map.
        val key = "${record.filename}_${record.uploadTime}${record.recordId?.let { "_$it" }.orEmpty()}"
        records[key] = record
        prefs.edit { putString("upload_records", gson.toJson(records)) }
    }

    /**
     * The message depends on the route; waitingForConnection=true makes compressAndUpload store
     * NOT_UPLOADED and skip the stats update.
     */
    fun buildWaitingResult(attempts: Int): PhotoUploadResult = PhotoUploadResult(
        success = false,
        attempts = attempts,
        errorMessage = if (transport == null) "等待接收电脑连接（$host），请检查网络或重新扫码" else "等待网络连接，请检查网络设置后重试",
        waitingForConnection = true,
    )

    /**
     * Returns true on success and false on a network failure or a non-2xx HTTP status; a changed
     * pairing or a template without a session throws instead.
     */
    suspend fun uploadPhoto(photoData: ByteArray, filename: String, onProgress: ((Float) -> Unit)? = null, transferId: String, copies: Int, template: TemplateChoice? = null): Boolean {
        if (transport == null) {
            val session = TransferV2Client.getSession(context, host)
            // Throws IllegalStateException when the live session's receiverId differs from the one
            // captured earlier, including a session that has disappeared after a receiver was
            // captured.
            check(session?.receiverId == taskDirectoryName) { "电脑连接方式已更改，请重新进入传输页" }
            if (session != null) {
                return TransferFiles.submitTransfer(context, session, transferId, photoData, filename, copies, onProgress, template)
            }
            // Reached only without a session; a template needs the v2 route, so the plain HTTP
            // path rejects it.
            require(template == null) { "所选模板需要安全传输，请重新扫码配对电脑" }
        } else {
            transport.uploadPhoto(photoData, filename)
            // Success is reported once the transport call returns; an IOException it throws
            // becomes a waiting result in compressAndUpload.
            return true
        }
        FileLogger.i(logTag, "开始上传: 目标=$host, 文件名=$filename, 数据大小=${photoData.size} 字节")
        val boundary = "----PaimaLink${System.nanoTime()}"
        // Quotes, CR and LF become underscores so the name cannot break the header; ".jpg" is
        // always appended, so a"b becomes a_b.jpg.
        val safeFileName = filename.replace("[\"\\r\\n]".toRegex(), "_")
        val header = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$safeFileName.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray()
        val footer = "\r\n--$boundary--\r\n".toByteArray()
        // The length is precomputed as header + photo + footer so the body can declare it before
        // streaming.
        val body = MultipartFormBody(boundary, header.size.toLong() + photoData.size + footer.size, header, photoData, footer, onProgress)
        val request = Request.Builder().url("http://$host:18888/upload_photo").post(body).build()
        
        // Bridges OkHttp's callback to the coroutine. Cancelling the coroutine cancels the call,
        // and the isActive checks keep a late callback from resuming a finished continuation.
        return suspendCancellableCoroutine { continuation ->
            val call = httpClient.newCall(request)
            continuation.invokeOnCancellation {
                call.cancel()
            }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    val errorMsg = e.message?.lowercase() ?: ""
                    // The category only feeds the log line; every failure resumes with false.
                    val errorType = when {
                        "timeout" in errorMsg || "timed out" in errorMsg -> "连接超时"
                        "refused" in errorMsg -> "连接被拒绝（请检查IP-端口）"
                        "unreachable" in errorMsg -> "网络不可达"
                        "no route" in errorMsg -> "无法到达主机（请检查同局域网）"
                        else -> e.message ?: "未知网络错误"
                    }
                    FileLogger.e(logTag, "[上传失败] 目标=$host, 错误类型=$errorType, 详情=${e.message}")
                    if (continuation.isActive) {
                        continuation.resume(false)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val success = response.isSuccessful
                    if (success) {
                        FileLogger.i(logTag, "[上传成功] 目标=$host, 文件名=$filename, HTTP状态=${response.code}, 大小=${photoData.size} 字节")
                    } else {
                        FileLogger.e(logTag, "[上传失败] 目标=$host, HTTP错误=${response.code}, 文件名=$filename, 大小=${photoData.size} 字节")
                    }
                    // The response is closed without reading its body, releasing the connection
                    // before the coroutine resumes.
                    response.close()
                    if (continuation.isActive) {
                        continuation.resume(success)
                    }
                }
            })
        }
    }

    suspend fun compressAndUpload(photoData: ByteArray, filename: String, markNumber: String, originalName: String, fallbackLevel: Int, photoId: String?, contentVersion: Long, recordKey: String?, progressCallback: ((Float) -> Unit)?, queueAction: () -> Unit, taskId: String, template: TemplateChoice?, previous: PhotoUploadResult? = null): PhotoUploadResult {
        coroutineContext.ensureActive()

        // Attempts carry over from the previous round, so the count grows across retries.
        var attempts = previous?.attempts ?: 0
        val level = qualityProvider?.invoke() ?: fallbackLevel
        val processedData = run {
            if (isTaskPresent(taskId)) {
                // The receiver already holds this task, no payload is needed
                ByteArray(0)
            } else if (level >= 10) {
                FileLogger.i("ImageCompressionUtils", "压缩档位=10（原图），跳过压缩")
                photoData
            } else {
                // Level 7 gives quality 70; level 0 or below is clamped to 10.
                val quality = (level * 10).coerceIn(10, 100)
                try {
                    FileLogger.i("ImageCompressionUtils", "开始压缩: 档位=$level, 质量=$quality, 原始大小=${photoData.size} bytes")
                    val startTime = System.currentTimeMillis()
                    val exifInfo = PhotoUtils.parseExif(photoData)
                    val bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.size)
                    if (bitmap != null) {
                        val outputStream = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                        val compressedBytes = outputStream.toByteArray()
                        // Recycling right after compress releases the pixel memory before EXIF
                        // handling.
                        bitmap.recycle()
                        
                        val finalData = if (exifInfo != null) {
                            // Re-encoding a decoded bitmap drops EXIF, so the metadata parsed from
                            // the original bytes is written back.
                            val dataWithExif = PhotoUtils.restoreExif(compressedBytes, exifInfo, context)
                            FileLogger.i("ImageCompressionUtils", "✓ EXIF信息已保留")
                            dataWithExif
                        } else {
                            compressedBytes
                        }
                        
                        // For 4,000,000 bytes compressed to 1,000,000 this logs 75%.
                        val compressionRatio = (1 - finalData.size / photoData.size.toFloat()) * 100
                        val endTime = System.currentTimeMillis()
                        FileLogger.i("ImageCompressionUtils", "压缩完成: 压缩后大小=${finalData.size} bytes, 压缩率=${compressionRatio.toInt()}%, 耗时=${endTime - startTime}ms")
                        finalData
                    } else {
                        FileLogger.e("ImageCompressionUtils", "解码失败，返回原始数据")
                        photoData
                    }
                } catch (e: OutOfMemoryError) {
                    FileLogger.e("ImageCompressionUtils", "内存不足，无法压缩，返回原始数据", e)
                    photoData
                } catch (e: Exception) {
                    FileLogger.e("ImageCompressionUtils", "压缩失败，返回原始数据", e)
                    photoData
                }
            }
        }

        // Checking before saving means a cancelled job writes no UPLOADING record.
        coroutineContext.ensureActive()
        val initialRecord = PhotoUploadRecord(filename = filename, originalName = originalName, markNumber = markNumber, status = UploadStatus.UPLOADING, uploadTime = System.currentTimeMillis(), retryCount = 0, photoId = photoId, contentVersion = contentVersion, recordId = UUID.randomUUID().toString(), recordKey = recordKey)
        saveRecord(initialRecord)

        // activeMillis is present only on a previous waiting result, so fresh uploads start at 0.
        val connectingWaitDeadlineMs = previous?.activeMillis ?: 0L
        val connectingWaitStartNanos = System.nanoTime()
        // Time already spent waiting in earlier rounds counts against the 90 s window
        val uploadResult = withTimeoutOrNull(90_000L - connectingWaitDeadlineMs) {
            attempts++
            try {
                // taskId doubles as the transfer id, and markNumber is the copy count, with
                // non-numeric values giving 0.
                val success = uploadPhoto(processedData, filename, progressCallback, taskId, markNumber.toIntOrNull() ?: 0, template)
                // queueAction runs only on success and inside the time limit.
                if (success) queueAction()
                PhotoUploadResult(success = success, attempts = attempts, errorMessage = null, waitingForConnection = false)
            } catch (e: IOException) {
                buildWaitingResult(attempts)
            }
        } ?: PhotoUploadResult(success = false, attempts = attempts, errorMessage = "传输超过${90_000L / 1000}秒，请检查网络后重试（已尝试${attempts}次）")

        val uploadSuccess = uploadResult.success
        val waitingForConnection = uploadResult.waitingForConnection

        coroutineContext.ensureActive()
        val finalStatus = if (uploadSuccess) UploadStatus.UPLOADED else if (waitingForConnection) UploadStatus.NOT_UPLOADED else UploadStatus.FAILED
        val finalUploadTime = initialRecord.uploadTime
        // One attempt means 0 retries; three attempts mean 2.
        val finalRetryCount = (attempts - 1).coerceAtLeast(0)
        
        val finalRecord = PhotoUploadRecord(
            filename = initialRecord.filename,
            originalName = initialRecord.originalName,
            markNumber = initialRecord.markNumber,
            status = finalStatus,
            uploadTime = finalUploadTime,
            retryCount = finalRetryCount,
            photoId = initialRecord.photoId,
            contentVersion = initialRecord.contentVersion,
            recordId = initialRecord.recordId,
            recordKey = initialRecord.recordKey
        )
        saveRecord(finalRecord)

        // Stats are recounted from every stored record, so totalPhotos also includes UPLOADING and
        // NOT_UPLOADED entries.
        if (!waitingForConnection) {
            val records = loadRecords()
            val totalPhotos = records.size
            val uploadedCount = records.values.count { it.status == UploadStatus.UPLOADED }
            val failedCount = records.values.count { it.status == UploadStatus.FAILED }
            val json = gson.toJson(UploadStats(totalPhotos, uploadedCount, failedCount))
            prefs.edit { putString("upload_stats", json) }
            onUploadFinished?.invoke()
        }

        FileLogger.i(logTag, "上传结束: $filename, success=$uploadSuccess, attempts=$attempts, reason=${uploadResult.errorMessage}")
        
        if (waitingForConnection) {
            // Waiting time accumulates across rounds: 30,000 earlier plus 20,000 now gives 50,000,
            // leaving the next round a 40,000 ms limit.
            val totalWaitingTimeMs = connectingWaitDeadlineMs + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - connectingWaitStartNanos)
            return PhotoUploadResult(success = uploadResult.success, attempts = uploadResult.attempts, errorMessage = uploadResult.errorMessage, waitingForConnection = uploadResult.waitingForConnection, errorCode = uploadResult.errorCode, activeMillis = totalWaitingTimeMs)
        }
        
        return uploadResult
    }

    companion object {

        // Receiver or local errors that mean the target storage is full
        @JvmStatic
        fun isStorageFull(e: Exception): Boolean {
            // Matches by message text only, and only the first phrase is compared
            // case-insensitively; a null message never matches.
            val message = e.message ?: ""
            return message.contains("No space left on device", ignoreCase = true) ||
                message.contains("RECEIVER_STORAGE_FULL") ||
                message.contains("空间不足")
        }
    }
}
