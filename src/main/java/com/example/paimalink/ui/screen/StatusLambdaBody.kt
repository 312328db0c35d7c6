/*
 * Handles a Coil AsyncImage result for one large-image page. Mode 0 treats the argument as an
 * error state, and any other mode treats it as a success state. Several constructor slots are
 * typed Any? and cast differently per mode. In mode 0, loadComplete is the GridPhotoItem and
 * fromNetwork is the request or model. In success mode, those slots are MutableState flags, and
 * isLoading holds the load start time. After the key check, each branch updates the page's Compose
 * state and, when reportEnabled, sends a PhotoSyncState keyed by requestKey through
 * ImportHelpers.updateSelectedIfChanged.
 */
package com.example.paimalink.ui.screen

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoSyncState
import app.camera.DownloadException
import coil.compose.AsyncImagePainter
import coil.decode.DataSource
import coil.request.ImageRequest
import com.example.paimalink.util.FileLogger

private class StatusLambdaBody(
    private val mode: Int,
    private val expectedKey: Any,
    private val fromNetwork: Any?,
    private val loadComplete: Any?,
    private val reportEnabled: Boolean,
    private val requestKey: String,
    private val currentKey: State<Any?>,
    private val isLoading: Any?,
    private val hasFailed: Any?,
    private val errorReason: Any?,
    private val requests: Array<PhotoSyncState>,
    private val onResult: (Any?) -> Unit,
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (mode) {
            // 大图加载失败回调（Coil AsyncImage onError）
            0 -> {
                val item = loadComplete as GridPhotoItem
                val state = p1 as AsyncImagePainter.State.Error
                // 仅在当前结算页仍是本页时才回报成败，
                // 避免快速连切时用旧结果覆盖新页状态。
                if (expectedKey == currentKey.value) {
                    // 失败原因取自 DownloadException 携带的错误信息，其他异常没有原因
                    val throwable = state.result.throwable
                    val err = throwable as? DownloadException
                    val reason = err?.error?.message
                    // If fromNetwork is an ImageRequest, the class name of its data is logged;
                    // otherwise the class name of fromNetwork itself is logged.
                    val src = (fromNetwork as? ImageRequest)?.data?.javaClass?.simpleName ?: fromNetwork!!.javaClass.simpleName
                    FileLogger.e("LargeImageScreen", "大图加载失败: ${item.filename}, 数据源=$src, reason=${reason ?: "解码/未知"}", throwable)
                    (isLoading as MutableState<Boolean>).value = false
                    ImportHelpers.setStateFlag(hasFailed as MutableState<Boolean>, true)
                    (errorReason as MutableState<String?>).value = reason
                    if (reportEnabled) {
                        // The reported state carries the same reason stored for the page, which is
                        // null when the failure was not a DownloadException.
                        ImportHelpers.updateSelectedIfChanged(requests, onResult, PhotoSyncState(hasError = true, photoIdentifier = requestKey, errorReason = reason))
                    }
                }
            }
            // 大图加载完成回调（Coil AsyncImage onSuccess）
            else -> {
                val state = p1 as AsyncImagePainter.State.Success
                // 仅在当前结算页仍是本页时才回报成败，
                // 避免快速连切时用旧结果覆盖新页状态。
                if (expectedKey == currentKey.value) {
                    // 统计完整加载耗时
                    val elapsed = SystemClock.elapsedRealtime() - (isLoading as State<Long>).value
                    // A negative span counts as 0: a start stamp of 1500 read at 1200 adds 0 ms to
                    // the total instead of -300.
                    val clamped = if (elapsed < 0) 0L else elapsed
                    // The count and the total are kept separately, so the average load time is
                    // fullLoadTotalMs divided by fullLoadCount.
                    LargeImagePerfStats.fullLoadCount.incrementAndGet()
                    LargeImagePerfStats.fullLoadTotalMs.addAndGet(clamped)

                    (hasFailed as MutableState<Boolean>).value = false
                    ImportHelpers.setStateFlag(errorReason as MutableState<Boolean>, false)
                    // 非内存缓存命中即视为从网络/磁盘加载
                    (fromNetwork as MutableState<Boolean>).value = state.result.dataSource != DataSource.MEMORY_CACHE
                    (loadComplete as MutableState<Boolean>).value = true

                    // 上报 result=null 表示成功
                    if (reportEnabled) {
                        // Unlike the error branch, this state carries no reason and marks the
                        // photo as synced.
                        ImportHelpers.updateSelectedIfChanged(requests, onResult, PhotoSyncState(isSynced = true, photoIdentifier = requestKey))
                    }
                }
            }
        }
    }
}
