/*
 * Prepares the full-resolution image model for a large-image view and skips the work once
 * modelState holds one. It loads a file for the photo on the IO dispatcher, checks whether any
 * source exists, then builds the image request and stores it in modelState. When there is no
 * source or no model, it hands a thumbnail-only or thumbnail-fallback PhotoSyncState to
 * updateSelectedIfChanged. It also bumps a LargeImagePerfStats counter for each outcome.
 */
package com.example.paimalink.ui.screen

import android.content.Context
import android.os.Trace
import androidx.compose.runtime.MutableState
import app.transfer3.PhotoCacheManager
import com.example.paimalink.util.FileLogger
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoSyncState
import com.example.paimalink.ui.screen.ImportHelpers.setStateFlag
import com.example.paimalink.ui.screen.ImportHelpers.updateSelectedIfChanged

class PrepareFullModelCoroutine(
    private val session: GridPhotoItem,
    private val fromCache: Boolean,
    private val imageKey: String,
    private val modelState: MutableState<Any?>,
    private val repository: PhotoCacheManager,
    private val loadingState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val tiles: Array<PhotoSyncState>,
    private val onLoaded: (Any?) -> Unit,
    private val context: Context,
    private val requestId: Int
) {
    /**
     * Counts the cancellation in LargeImagePerfStats, then rethrows so coroutine cancellation
     * still reaches the caller.
     */
    suspend fun run() {
        try {
            prepareFull()
        } catch (e: CancellationException) {
            LargeImagePerfStats.fullLoadCancelledCount.incrementAndGet()
            throw e
        }
    }

    private suspend fun prepareFull() {
        val model = modelState.value
        // A model already present means an earlier run stored one, so nothing is rebuilt.
        if (model != null) return

        val file: File? = @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.IO, LoadFileCoroutine(repository, session, null, 0) as suspend kotlinx.coroutines.CoroutineScope.() -> File?)

        if (session.photoData == null && file == null) {
            val needDelayForCache = fromCache && (session.objectHandle > 0 || session.canonOriginalSource != null)
            // With no photo bytes and no file, a cached item that still has an object handle above
            // zero or an original source waits 250 ms, then falls through and builds the request
            // anyway.
            if (needDelayForCache) {
                delay(250)
            } else {
                // Otherwise only a cached item reports the thumbnail-only error and passes true to
                // loadingState through setStateFlag. A non-cached item returns silently and leaves
                // modelState null.
                if (fromCache) {
                    LargeImagePerfStats.thumbnailOnlyCount.incrementAndGet()
                    FileLogger.d("LargeImageScreen", "原图暂无读取来源: ${session.filename}")
                    setStateFlag(loadingState, true)
                    messageState.value = "仅有缩略图，请连接相机或导入原图"
                    val thumbOnlySync = PhotoSyncState(hasError = true, photoIdentifier = imageKey, errorReason = "仅有缩略图，请连接相机或导入原图")
                    updateSelectedIfChanged(tiles, onLoaded, thumbOnlySync)
                }
                return
            }
        }

        Trace.beginSection("LargeImage.prepareFullModel")
        val imageModel = try {
            buildImageRequest(context, session, file, requestId)
        } finally {
            Trace.endSection()
        }
        modelState.value = imageModel

        if (modelState.value != null) {
            LargeImagePerfStats.fullModelPreparedCount.incrementAndGet()
            return
        }
        LargeImagePerfStats.thumbnailOnlyCount.incrementAndGet()
        val thumbFallbackSync = PhotoSyncState(isLoading = false, photoIdentifier = imageKey)
        updateSelectedIfChanged(tiles, onLoaded, thumbFallbackSync)
    }
}
