/*
 * Helpers for a media screen that turn camera gallery state and cached download metadata into grid
 * items, settle the startup-cleanup prompt, resume a suspended call at most once, check whether
 * two cached camera photos hold identical bytes, and group log files by date. The functions keep
 * no state of their own. Each works through the Compose states, cache managers or application
 * singleton it is given or reaches. finishStartupCleanup acts only once the cleanup state holds a
 * finished result.
 */
package com.example.paimalink.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.paimalink.MyApplication
import com.example.paimalink.util.FileLogger
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import app.camera2.CameraSession
import app.camera.cache.CacheFileNames
import app.transfer3.PhotoCacheManager
import java.io.FileInputStream
import app.camera3.MediaUploadHelper
import camera.PresetPromptHost
import app.camera2.CacheSyncer
import app.camera2.CameraGalleryState
import app.camera2.CameraPhotoDescriptor
import app.camera.cache.GridPhotoItem
import app.photo.util.LogDateInfo
import core.LoadBlock
import app.transfer3.PtpUtils
import core.StartupCleanupFinished
import app.transfer3.TransferCompletedState
import kotlinx.coroutines.CancellableContinuation

// Video entries and keys without a gallery item are skipped.
internal fun buildGridItems(
    state: CameraGalleryState,
    session: CameraSession,
    promptHost: PresetPromptHost,
): List<GridPhotoItem> {
    val keys = state.lastPageKeys
    // If two items share a key, the later one wins, and the output order follows lastPageKeys, not
    // items.
    val galleryItemsByKey = state.items.associateBy { it.descriptor.key }
    return keys.mapIndexed { index, key ->
        val galleryItem = galleryItemsByKey[key]
        val descriptor = galleryItem?.descriptor
        if (descriptor == null || descriptor.mimeType?.startsWith("video/") == true) {
            return@mapIndexed null
        }
        // A download time that is missing or not positive falls back to this per-item clock
        // reading.
        val now = System.currentTimeMillis()
        // The lookup uses the cache file name built from filename and capture timestamp. Without a
        // registry or entry, rating becomes 0 and doNotPrint false.
        val cachedMetadata = session.cameraService.getDownloadRegistry()?.getMetadata(
            CacheFileNames.cacheFileName(descriptor.filename, descriptor.captureTimestamp),
        )
        // Position is 1-based over all keys, so skipped entries still count toward the total. For
        // example, the third of ten keys reports 3/10.
        promptHost.report("正在读取相机照片 ${index + 1}/${keys.size}")
        GridPhotoItem(
            identity = descriptor.key.identity,
            filename = descriptor.filename,
            rating = cachedMetadata?.rating ?: 0,
            doNotPrint = cachedMetadata?.doNotPrint ?: false,
            captureDate = descriptor.captureTimestamp,
            downloadTime = cachedMetadata?.downloadTime
                ?.takeIf { it > 0 }
                ?: now,
            objectHandle = descriptor.key.objectHandle,
            cameraSessionId = descriptor.key.cameraSessionId,
            sourceGeneration = descriptor.key.sourceGeneration,
            sizeBytes = descriptor.sizeBytes,
        )
    }.filterNotNull()
}

internal fun finishStartupCleanup(
    context: Context,
    stateFlow: State<LoadBlock?>,
    startupCleanupInFlight: MutableState<Boolean>,
) {
    // Any other state returns at once with no side effects, so a call while cleanup is still
    // running changes nothing.
    val finalState = stateFlow.value as? StartupCleanupFinished ?: return
    startupCleanupInFlight.value = false
    // Each failed part adds one label, and with both errors the toast joins the two labels.
    val failedTargets = buildList {
        if (finalState.photoCleanupError != null) add("照片缓存")
        if (finalState.queueCleanupError != null) add("上传队列")
    }
    if (failedTargets.isEmpty()) {
        FileLogger.i(
            "StartupCleanupPrompt",
            "启动清理完成: 缓存文件=${finalState.deletedCacheFileCount}, 上传任务=${finalState.clearedQueueTaskCount}",
        )
        Toast.makeText(context, "已清理下载照片和上传队列", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "${failedTargets.joinToString("、")} 清理未完成，请稍后重试", Toast.LENGTH_LONG).show()
    }
    // This is reached after the toast has already been shown.
    val app = MyApplication.instance ?: throw IllegalStateException("MyApplication 尚未初始化")
    // Mark the finished cleanup as acknowledged so the prompt is not shown again.
    synchronized(app.startupCleanupLock) {
        // Only a state that is still finished is replaced under the lock, so a state another
        // thread changed meanwhile is left alone.
        if (app.startupCleanupState.value is StartupCleanupFinished) {
            app.startupCleanupState.value = LoadBlock.Acknowledged
        }
    }
}

internal fun completeContinuation(
    completed: AtomicBoolean,
    continuation: CancellableContinuation<Unit>,
    result: Result<Unit>,
) {
    // Only the first caller wins the flag. Later results, such as a failure after a success, are
    // dropped, because resuming the same continuation twice throws.
    if (completed.compareAndSet(false, true)) {
        continuation.resumeWith(result)
    }
}

// The cached original of a camera photo, opened for reading; null when it is not cached.
private fun PhotoCacheManager.openCachedFile(photo: CameraPhotoDescriptor): FileInputStream? =
    getCachedFile(CacheFileNames.cacheFileName(photo.filename, photo.captureTimestamp), photo.sizeBytes)?.inputStream()

// Matching digests are trusted when both photos carry a capture timestamp; otherwise the anchor image is validated.
internal fun compareCachedPhotos(
    cacheSyncer: CacheSyncer,
    anchor: CameraPhotoDescriptor,
    candidate: CameraPhotoDescriptor,
): Boolean {
    // Identical keys are the same photo, so the photo is not reported as matching itself.
    if (anchor.key == candidate.key) {
        return false
    }
    return try {
        // If either photo is not cached, the chain yields null and the result is false.
        cacheSyncer.photoCacheManager.openCachedFile(anchor)?.use { anchorInput ->
            cacheSyncer.photoCacheManager.openCachedFile(candidate)?.use { candidateInput ->
                val anchorDigest = PtpUtils.sha256(anchorInput)
                val candidateDigest = PtpUtils.sha256(candidateInput)
                if (!anchorDigest.contentEquals(candidateDigest)) return@use false

                val anchorHasMetadata = anchor.captureTimestamp > 0L
                val candidateHasMetadata = candidate.captureTimestamp > 0L
                if (anchorHasMetadata && candidateHasMetadata) {
                    true
                } else {
                    // Hashing consumed the stream, so it is rewound to the start before the image
                    // check reads it.
                    anchorInput.channel.position(0)
                    MediaUploadHelper.isValidImageStream(anchorInput)
                }
            }
        } ?: false
    } catch (e: IOException) {
        // A read failure is logged and treated as no match.
        FileLogger.w("SonyGalleryCache", "无法核对原图: ${e.message}")
        false
    }
}

// Groups log files by the date in their name, falling back to the file's last-modified date.
internal fun loadLogDates(
    logDialogVisible: MutableState<Boolean>,
    logDates: MutableState<List<LogDateInfo>>,
    selectedDate: MutableState<String?>,
) {
    if (!logDialogVisible.value) {
        return
    }
    val logFiles = FileLogger.getLogFiles()
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val filesByDate = logFiles.groupBy { file ->
        val date = file.name.removePrefix("paimalink_").removeSuffix(".log")
        if (Regex("\\d{4}-\\d{2}-\\d{2}").matches(date)) {
            date
        } else {
            format.format(Date(file.lastModified()))
        }
    }
    // Each date records its file count and total bytes. Sorting the yyyy-MM-dd strings in
    // descending order puts the newest date first.
    logDates.value = filesByDate.map { (date, files) ->
        LogDateInfo(date, files.size, files.sumOf { it.length() })
    }.sortedByDescending { it.date }
    // The newest date is chosen only when nothing is selected yet, so an existing selection
    // survives a reload.
    if (logDates.value.isNotEmpty() && selectedDate.value == null) {
        selectedDate.value = logDates.value[0].date
    }
}
