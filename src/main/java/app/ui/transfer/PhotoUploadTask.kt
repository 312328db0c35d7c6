/*
 * Queues the photo shown in the pager for upload when a number key is pressed, then moves the
 * pager or returns to the grid. transferByNumberKey builds a PhotoUploadTask from its arguments
 * and runs it once. run totals the marks already queued for this photo, confirms the photo is
 * still selected, stops on a persisted skip mark, picks the photo bytes and hands them to
 * enqueueUpload. cacheKey is released in the finally block unless enqueueUpload has returned a
 * task id.
 */
package app.ui.transfer

import android.content.Context
import android.os.Vibrator
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import com.example.paimalink.util.FileLogger
import app.camera.cache.CurrentPhoto
import app.camera.cache.GridPhotoItem
import app.transfer3.PhotoCacheManager
import app.camera.cache.identityOf
import photo.getPhotoNames
import app.camera.UsbCameraSession
import app.transfer3.UploadQueueException
import app.camera3.UploadQueueManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 按数字键盘输入的数量，将当前照片加入上传队列
 */
private class PhotoUploadTask(
    private val photo: GridPhotoItem?,
    private val repository: UploadQueueManager,
    private val vibrator: Vibrator,
    private val pageNumber: Int,
    private val currentPhotoState: CurrentPhoto,
    private val pendingKeys: State<*>,
    private val isDelayed: Boolean,
    private val connectivity: LongValueHolder,
    private val timeoutMillis: Long,
    private val retryEnabled: Boolean,
    private val pagerState: PagerState,
    private val onComplete: () -> Unit,
    private val cacheKey: String,
    private val visibleState: State<*>,
    private val pagerIdleState: State<Boolean>,
    private val activeState: State<List<GridPhotoItem>>,
    private val scope: PhotoCacheManager,
    private val context: Context,
    private val uploader: suspend (GridPhotoItem) -> String?,
    private val uploadConfig: UsbCameraSession?,
    private val maxRetries: Int,
    private val delayMillis: Long
) {
    /**
     * Runs one key press from start to end; every early return leaves handedOff false, so the
     * finally block releases cacheKey.
     */
    suspend fun run() {
        // 任务交给队列后为 true；否则结束时释放 cacheKey
        var handedOff = false
        try {
            // A queued item counts for this press if it shares cacheKey as recordKey, or if its
            // photoId equals this photo's identity; with a null photo only the recordKey test
            // applies.
            var currentSessionKey = photo?.let { identityOf(it) }
            val storedPhotoIds = repository.snapshot()
                .filter { item ->
                    item.recordKey == cacheKey ||
                        (currentSessionKey != null && item.photoId == currentSessionKey)
                }
                .sumOf { item -> item.markNumber.toIntOrNull() ?: 0 }
            // Non-numeric markNumber values count as 0. For example, queued marks "02" and "1"
            // plus key 3 give 6, and 6 is passed to vibrateTimes.
            val accumulatedDelta = storedPhotoIds + pageNumber
            vibrateTimes(vibrator, accumulatedDelta)
            // padStart pads one-digit counts only: 3 gives "03", 12 stays "12". The task name is
            // then the filename plus "_____03".
            val numberSuffix = pageNumber.toString().padStart(2, '0')
            val taskName = currentPhotoState.filename + "_____" + numberSuffix
            // The selection is checked after the vibration but before any disk read or enqueue, so
            // a press made just before a page change does not queue the wrong photo.
            if (!isCurrentPhotoSelected(visibleState, pendingKeys, pagerState, pagerIdleState, activeState, currentPhotoState)) {
                FileLogger.w(
                    "NumberKeyboardPanel",
                    "\u26a0\ufe0f \u9875\u9762\u5df2\u5207\u6362\uff0c\u53d6\u6d88\u64cd\u4f5c: currentPhoto=" + currentPhotoState.filename
                )
                return
            }
            val keys = getPhotoNames(currentPhotoState, photo, activeState.value)
            // The skip check reads storage, so it runs on Dispatchers.IO; the toast is then shown
            // on Main.
            val markedSkip = withContext(Dispatchers.IO) { isMarkedSkipped(photo, scope, keys) }
            if (markedSkip) {
                FileLogger.w(
                    "NumberKeyboardPanel",
                    "\u7167\u7247\u5df2\u6301\u4e45\u5316\u6807\u8bb0\u4e3a\u4e0d\u6253\uff0c\u53d6\u6d88\u5165\u961f: " + currentPhotoState.filename
                )
                withContext(Dispatchers.Main) { showSkippedToast(context) }
                return
            }
            FileLogger.i("NumberKeyboardPanel", "\u6dfb\u52a0\u5230\u4e0a\u4f20\u961f\u5217: " + taskName)
            // Grid bytes are used only when the grid item matches the current photo, so a stale
            // grid entry never supplies another photo's data.
            val cachedData = photo?.takeIf { matchesCurrentPhoto(it, currentPhotoState) }?.photoData
            // 优先使用当前照片的数据，其次是网格缓存，最后从缓存管理器读取
            val data = currentPhotoState.photoData
                ?: cachedData
                ?: withContext(Dispatchers.IO) { loadCachedBytes(scope, keys, photo) }
            // The photo has no bytes in any of the three sources, so nothing is queued and the key
            // is released.
            if (data == null) {
                FileLogger.w(
                    "NumberKeyboardPanel",
                    "\u7167\u7247\u6570\u636e\u7f13\u5b58\u672a\u547d\u4e2d: " + currentPhotoState.filename + ", keys=" + keys
                )
                withContext(Dispatchers.Main) { showCacheMissToast(context) }
                return
            }
            // uploader returns a path that enqueueUpload reads in place of data when it names an
            // existing file; with a null photo no path is looked up.
            val photoPath = if (photo != null) uploader(photo) else null
            // handedOff turns true only after enqueueUpload returns. A throw inside enqueueUpload
            // leaves it false, so the key is still released.
            val taskId = withContext(Dispatchers.IO) {
                enqueueUpload(
                    currentPhotoState,
                    uploadConfig,
                    data,
                    photoPath,
                    repository,
                    taskName,
                    numberSuffix,
                    maxRetries,
                    cacheKey,
                    delayMillis
                ).also { handedOff = true }
            }
            FileLogger.i("NumberKeyboardPanel", "\u5df2\u6dfb\u52a0\u5230\u961f\u5217: \u4efb\u52a1ID=" + taskId)
            // Both branches act only while connectivity still matches the value in timeoutMillis;
            // otherwise the task ends quietly after queueing.
            if (isDelayed && connectivity.matches(timeoutMillis)) {
                if (retryEnabled) {
                    delay(50L)
                    // Selection and the match are tested again after the 50 ms pause, so the pager
                    // does not move once either has changed.
                    if (isCurrentPhotoSelected(visibleState, pendingKeys, pagerState, pagerIdleState, activeState, currentPhotoState) &&
                        connectivity.matches(timeoutMillis)
                    ) {
                        val currentPage = pagerState.currentPage
                        // The pager moves to the page one below the current one; on page 0 it
                        // stays put.
                        val targetPage = currentPage - 1
                        if (targetPage >= 0) {
                            FileLogger.i(
                                "NumberKeyboardPanel",
                                "\u81ea\u52a8\u8df3\u8f6c\u4e0b\u4e00\u5f20: " + currentPage + " -> " + targetPage
                            )
                            pagerState.animateScrollToPage(targetPage)
                        }
                    }
                }
            } else if (!isDelayed && connectivity.matches(timeoutMillis)) {
                // If the photo is not yet selected, the task waits 50 ms once and then tests
                // again. onComplete runs only if both tests then pass.
                if (!isCurrentPhotoSelected(visibleState, pendingKeys, pagerState, pagerIdleState, activeState, currentPhotoState)) {
                    delay(50L)
                }
                if (isCurrentPhotoSelected(visibleState, pendingKeys, pagerState, pagerIdleState, activeState, currentPhotoState) &&
                    connectivity.matches(timeoutMillis)
                ) {
                    onComplete()
                }
            }
        } catch (e: UploadQueueException) {
            // Queue failures, including IOException from enqueue wrapped by enqueueUpload, show an
            // error that names the pressed count.
            withContext(Dispatchers.Main.immediate) { showUploadQueueError(context, pageNumber) }
        } catch (e: CancellationException) {
            FileLogger.d(
                "NumberKeyboardPanel",
                "\u64cd\u4f5c\u88ab Compose \u53d6\u6d88\uff08\u6b63\u5e38\uff09: " + e.message
            )
        } catch (e: Exception) {
            FileLogger.e("NumberKeyboardPanel", "\u6dfb\u52a0\u5230\u961f\u5217\u5931\u8d25", e)
        } finally {
            // A task that was queued keeps its key.
            if (!handedOff) {
                repository.releaseKey(cacheKey)
            }
        }
    }
}

/**
 * A number key's transfer: queues the current photo with [keyCount] copies, then moves on as the
 * layout settings say (see [PhotoUploadTask]).
 */
internal suspend fun transferByNumberKey(
    currentPhoto: CurrentPhoto,
    queue: UploadQueueManager,
    vibrator: Vibrator,
    keyCount: Int,
    photo: GridPhotoItem?,
    selectedState: State<Any?>,
    stayInLargeImageMode: Boolean,
    pageToken: LongValueHolder,
    tokenAtPress: Long,
    autoNextPhoto: Boolean,
    pagerState: PagerState,
    onBackToGrid: () -> Unit,
    transferKey: String,
    currentState: State<Any?>,
    idleState: State<Boolean>,
    photosState: State<Any?>,
    camera: UsbCameraSession,
    context: Context,
    originalPathOf: suspend (GridPhotoItem) -> String?,
    photoCacheManager: PhotoCacheManager,
    compressionLevel: Int,
    sessionId: Long,
) {
    // The arguments map by position: selectedState becomes pendingKeys, stayInLargeImageMode
    // becomes isDelayed, pageToken and tokenAtPress become connectivity and timeoutMillis, and
    // autoNextPhoto becomes retryEnabled. compressionLevel and sessionId arrive as maxRetries and
    // delayMillis. The cast assumes photosState holds a List of GridPhotoItem.
    @Suppress("UNCHECKED_CAST")
    PhotoUploadTask(
        photo, queue, vibrator, keyCount, currentPhoto, selectedState, stayInLargeImageMode, pageToken, tokenAtPress,
        autoNextPhoto, pagerState, onBackToGrid, transferKey, currentState, idleState,
        photosState as State<List<GridPhotoItem>>, photoCacheManager, context, originalPathOf, camera,
        compressionLevel, sessionId,
    ).run()
}

/**
 * Puts the photo in the upload queue as [taskName] with [markNumber] copies; the original kept on
 * the phone ([photoPath]) is sent when there is one, else [data]. Answers the task id.
 */
@Suppress("UNUSED_PARAMETER")
private suspend fun enqueueUpload(
    photo: CurrentPhoto,
    camera: UsbCameraSession?,
    data: ByteArray,
    photoPath: String?,
    queue: UploadQueueManager,
    taskName: String,
    markNumber: String,
    compressionLevel: Int,
    recordKey: String,
    sessionId: Long,
): String {
    // The file is used only when the path is a regular file; otherwise data is sent. An
    // IOException from this read happens outside the try below, so it reaches run's generic
    // Exception handler.
    val bytes = photoPath?.let { java.io.File(it) }?.takeIf { it.isFile }?.readBytes() ?: data
    // contentVersion falls back to 0 when the photo has no identity, and capturedAt is sent as
    // null when captureDate is 0 or less.
    return try {
        queue.enqueue(
            photoData = bytes,
            filename = taskName,
            markNumber = markNumber,
            originalName = photo.filename,
            compressionLevel = compressionLevel,
            photoId = photo.sourcePhotoKey,
            contentVersion = photo.identity?.contentVersion ?: 0L,
            recordKey = recordKey,
            capturedAt = photo.captureDate.takeIf { it > 0L },
            sizeBytes = bytes.size.toLong(),
        ).id
    } catch (e: java.io.IOException) {
        // Wrapping the exception lets run tell a queue write failure apart from other errors and
        // show the user a message.
        throw UploadQueueException("无法加入上传队列: $taskName", e)
    }
}
