/*
 * Wraps the phone gallery API calls behind the repository's retryWithRefresh and turns its four
 * outcomes (NotBoundResult, RefreshFailedResult, BindingInvalidResult, DoneResult) into
 * ParseResult values or the sealed result types declared below. The loaded gallery list lives in
 * state flows: refreshGallery replaces it with the first page under the mutex and stores
 * nextCursor, and loadMore appends pages while nextCursor is non-null. Deletions and download-URL
 * lookups are split into chunks of 100 and 50 ids, sent one after another, stopping at the first
 * chunk that is not a success. CancellationException is rethrown so coroutine cancellation passes
 * through, while other exceptions become failure values.
 */
package app.camera3

import android.content.Context
import app.network.NetworkHolder
import app.camera.cache.PhoneGalleryPhotoIdsRequest
import app.photo.util.DataSuccess
import app.photo.util.ExceptionFailure
import app.photo.util.ParseError
import app.photo.util.ParseResult
import app.transfer3.PtpUtils
import com.example.paimalink.api.GalleryApiService
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

class PhoneGalleryManager(context: Context) {

    val apiService: GalleryApiService = NetworkHolder.galleryApi()
    val repository = DeviceReportManager(
        BindingManager.getInstance(context)
    )

    /**
     * Gallery items loaded so far across pages; emptied by reset and by the not-bound or
     * binding-changed outcomes.
     */
    val _bindState = MutableStateFlow<List<PhoneGalleryItem>>(emptyList())
    val bindState = _bindState.asStateFlow()

    /**
     * True only while refreshGallery runs; the finally block clears it even when the load throws.
     */
    val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    /**
     * True while loadMore fetches a page; reset also clears it.
     */
    val _syncing = MutableStateFlow(false)
    val syncing = _syncing.asStateFlow()

    /** The failure of the last page load, shown by the picker with its retry; null once a page loads. */
    val _lastResult = MutableStateFlow<String?>(null)
    val lastResult: StateFlow<String?> = _lastResult.asStateFlow()

    /** Cursor of the next gallery page; null when the last page has been loaded. */
    var nextCursor: String? = null

    /**
     * Serialises refreshGallery calls; loadMore does not take this lock.
     */
    val mutex = Mutex()

    /**
     * Clears the list and the syncing flag only; nextCursor and lastResult keep their values.
     */
    fun reset() {
        _bindState.value = emptyList()
        _syncing.value = false
    }

    /**
     * The 401 and 409 codes for the two binding outcomes are set here, not taken from the server;
     * an empty success body is reported as 500.
     */
    suspend fun verifyBinding(pcSerial: String): ParseResult<PhoneGalleryItem> =
        try {
            when (val result = repository.retryWithRefresh { token ->
                apiService.getPhoneGallery(pcSerial)
            }) {
                NotBoundResult -> {
                    _bindState.value = emptyList()
                    ParseError("手机绑定已失效，请重新绑定", 401)
                }
                // A failed credential refresh becomes an ExceptionFailure wrapping an IOException,
                // so callers see it like a network error rather than a coded ParseError.
                RefreshFailedResult -> ExceptionFailure(
                    java.io.IOException("获取访问凭据失败，请检查网络")
                ) as ParseResult<PhoneGalleryItem>
                BindingInvalidResult -> {
                    _bindState.value = emptyList()
                    ParseError("绑定状态已变化，请重新打开相册", 409)
                }
                is DoneResult -> {
                    val response = result.response
                    if (response.isSuccessful) {
                        val body = response.body() as PhoneGalleryItem?
                        if (body != null) DataSuccess(body) else ParseError("相册响应为空", 500)
                    } else {
                        ParseError(
                            response.errorBody()?.string() ?: "相册已不可用: HTTP ${response.code()}",
                            response.code()
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // The catch covers every Exception, so cancellation has to be rethrown before logging.
            if (e is CancellationException) throw e
            FileLogger.e(TAG, "校验手机相册异常: $pcSerial", e)
            ExceptionFailure(e) as ParseResult<PhoneGalleryItem>
        }

    /**
     * Always asks for the first page (null cursor, 50 items) and does not touch the stored list on
     * success; refreshGallery applies the page.
     */
    suspend fun loadGallery(): ParseResult<PhoneGalleryPage> = try {
        val result = repository.retryWithRefresh { token ->
            apiService.getPhoneGalleries(null, 50)
        }
        when (result) {
            NotBoundResult -> {
                reset()
                ParseError("手机绑定已失效，请重新绑定", 401)
            }
            RefreshFailedResult -> ExceptionFailure(
                java.io.IOException("获取访问凭据失败，请检查网络")
            ) as ParseResult<PhoneGalleryPage>
            BindingInvalidResult -> {
                reset()
                ParseError("绑定状态已变化，请重新打开相册", 409)
            }
            is DoneResult -> {
                val response = result.response
                if (response.isSuccessful) {
                    val body = response.body() as PhoneGalleryPage?
                    if (body != null) DataSuccess(body) else ParseError("相册列表响应为空", response.code())
                } else {
                    // An HTTP 401 here also clears the list.
                    if (response.code() == 401) reset()
                    ParseError(
                        response.errorBody()?.string() ?: "加载相册失败: HTTP ${response.code()}",
                        response.code()
                    )
                }
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        FileLogger.e(TAG, "加载手机相册异常 cursor=null", e)
        ExceptionFailure(e) as ParseResult<PhoneGalleryPage>
    }

    /**
     * Replaces rather than appends the list, so a refresh restarts paging from the first page's
     * cursor. A failure is returned unchanged and leaves the existing list and cursor alone, apart
     * from the reset that loadGallery may already have done.
     */
    suspend fun refreshGallery(): ParseResult<PhoneGalleryPage> = mutex.withLock {
        _busy.value = true
        try {
            val result = loadGallery()
            when (result) {
                is DataSuccess -> {
                    _bindState.value = result.data.items
                    nextCursor = result.data.nextCursor
                    _lastResult.value = null
                    DataSuccess(result.data)
                }
                else -> result
            }
        } finally {
            _busy.value = false
        }
    }

    /** Appends the next page of galleries (the picker asks for it when its list end shows). */
    suspend fun loadMore() {
        // A null cursor means the last page was reached or no refresh has set one yet; the flags
        // are then left untouched.
        val cursor = nextCursor ?: return
        _syncing.value = true
        try {
            val result = repository.retryWithRefresh { apiService.getPhoneGalleries(cursor, 50) }
            // Every non-Done outcome, unsuccessful status or empty body collapses to null, so
            // losing the binding here only sets the generic message and does not clear the list.
            val page = (result as? DoneResult)?.response?.takeIf { it.isSuccessful }?.body() as PhoneGalleryPage?
            if (page != null) {
                // Builds a new list, so the state flow sees a different value and emits it.
                _bindState.value = _bindState.value + page.items
                nextCursor = page.nextCursor
                _lastResult.value = null
            } else {
                _lastResult.value = "加载相册失败"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "加载更多相册异常 cursor=$cursor", e)
            // Exceptions set a distinct network message, which the picker shows with its retry.
            _lastResult.value = "网络异常，请稍后重试"
        } finally {
            _syncing.value = false
        }
    }

    suspend fun getGalleryState(): ParseResult<PhoneGalleryItem>? = null

    /**
     * Example with 250 ids: the chunks are 100, 100 and 50. If the second chunk fails,
     * processedCount is 100 and a Success is returned whose failedCount is 250 + f1 - 100, where
     * f1 is the first chunk's failures. The 150 unsent ids are counted as failed. If the first
     * chunk fails, its failure is returned unchanged.
     */
    suspend fun deleteAll(
        pcSerial: String,
        photoIds: List<String>
    ): PhoneDeleteChunkResult {
        val remaining = photoIds.toMutableList()
        // An empty list returns at once without any request.
        if (remaining.isEmpty()) return PhoneDeleteChunkResult.Success(emptySet())
        // Keeps the order in which ids come back and drops any id repeated across chunks.
        val deleted = LinkedHashSet<String>()
        var failedCount = 0
        var processedCount = 0
        var lastFailure: PhoneDeleteChunkResult? = null

        for (chunk in remaining.chunked(100)) {
            when (val result = deleteChunk(pcSerial, chunk)) {
                is PhoneDeleteChunkResult.Success -> {
                    deleted.addAll(result.deletedIds)
                    failedCount += result.failedCount
                    processedCount += chunk.size
                }
                else -> {
                    lastFailure = result
                    // Later chunks are not sent after a failure.
                    break
                }
            }
        }

        return if (lastFailure == null) {
            FileLogger.i(TAG, "批量删除完成: $pcSerial 删除 ${deleted.size} 失败 $failedCount")
            PhoneDeleteChunkResult.Success(deleted, failedCount)
        } else {
            if (processedCount == 0) {
                lastFailure
            } else {
                FileLogger.w(TAG, "批量删除中途失败: $pcSerial 已处理 $processedCount/${remaining.size}")
                PhoneDeleteChunkResult.Success(
                    deleted,
                    remaining.size + failedCount - processedCount,
                    lastFailure is PhoneDeleteChunkResult.Failed && lastFailure.refreshRequired
                )
            }
        }
    }

    suspend fun deleteChunk(
        pcSerial: String,
        photoIds: List<String>
    ): PhoneDeleteChunkResult {
        return try {
            // Binding loss maps to NoBinding, but a changed binding becomes a Failed with its own
            // message.
            when (val result = repository.retryWithRefresh { token ->
                apiService.batchDeletePhoneGalleryPhotos(pcSerial, PhoneGalleryPhotoIdsRequest(photoIds))
            }) {
                NotBoundResult -> PhoneDeleteChunkResult.NoBinding
                RefreshFailedResult -> PhoneDeleteChunkResult.Failed("网络异常，请稍后重试")
                BindingInvalidResult -> PhoneDeleteChunkResult.Failed("绑定状态已变化，请重新打开相册")
                is DoneResult -> {
                    val response = result.response
                    // A readable server error message takes precedence over the status code
                    if (!response.isSuccessful) {
                        val errorBody = response.errorBody()?.string()
                        val parsedError = PtpUtils.parseErrorJson(errorBody)
                        val errorMessage = PtpUtils.proofErrorMessage(parsedError)
                        if (errorMessage != null) {
                            return PhoneDeleteChunkResult.Failed(
                                message = errorMessage,
                                refreshRequired = PtpUtils.getStringField(parsedError, "code") == "PHONE_REQUEST_PROOF_REPLAY"
                            )
                        }
                    }
                    when {
                        response.isSuccessful -> {
                            val body = response.body() as PhoneDeleteResponse?
                            if (body != null) {
                                val deletedSet = body.deletedIds.toSet()
                                // Failures are the requested ids missing from deletedIds: with 100
                                // sent and 97 returned, failedCount is 3. A duplicated requested
                                // id is counted once per occurrence.
                                PhoneDeleteChunkResult.Success(deletedSet, photoIds.count { it !in deletedSet })
                            } else {
                                PhoneDeleteChunkResult.Failed("删除响应为空")
                            }
                        }
                        response.code() == 401 -> PhoneDeleteChunkResult.NoBinding
                        response.code() == 403 -> PhoneDeleteChunkResult.Forbidden
                        response.code().isNotFoundOrNotAllowed() -> PhoneDeleteChunkResult.NotFound
                        else -> PhoneDeleteChunkResult.Failed("删除失败: HTTP ${response.code()}")
                    }
                }
            }
        } catch (e: java.util.concurrent.CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "删除相册照片异常: $pcSerial", e)
            // An I/O failure after the connection was set up may have reached the server
            val ambiguous = e is java.io.IOException &&
                    e !is java.net.UnknownHostException &&
                    e !is java.net.ConnectException &&
                    e !is java.net.NoRouteToHostException &&
                    e !is javax.net.ssl.SSLHandshakeException
            PhoneDeleteChunkResult.Failed(
                message = if (ambiguous) "操作结果尚未确认，请核对最新状态，勿重复提交" else "网络异常，请稍后重试",
                refreshRequired = ambiguous
            )
        }
    }

    /**
     * Chunks of 50 are requested in order. The first non-success result is returned at once,
     * dropping URLs already gathered. An empty id list yields an empty Success with no request.
     */
    suspend fun fetchDownloadUrls(
        pcSerial: String,
        photoIds: List<String>
    ): PhoneDownloadUrlResult {
        val ids = photoIds.toMutableList()
        val result = mutableListOf<DownloadUrlItem>()
        for (chunk in ids.chunked(50)) {
            when (val chunkResult = requestDownloadUrls(pcSerial, chunk)) {
                is PhoneDownloadUrlResult.Success -> result.addAll(chunkResult.items)
                else -> return chunkResult
            }
        }
        return PhoneDownloadUrlResult.Success(result)
    }

    suspend fun requestDownloadUrls(
        pcSerial: String,
        photoIds: List<String>
    ): PhoneDownloadUrlResult {
        return try {
            when (val result = repository.retryWithRefresh { token ->
                apiService.getPhoneGalleryPhotoDownloadUrls(pcSerial, PhoneGalleryPhotoIdsRequest(photoIds))
            }) {
                NotBoundResult -> PhoneDownloadUrlResult.NoBinding
                RefreshFailedResult -> PhoneDownloadUrlResult.Failed("网络异常，请稍后重试")
                BindingInvalidResult -> PhoneDownloadUrlResult.Failed("绑定状态已变化，请重新打开相册")
                is DoneResult -> {
                    val response = result.response
                    when {
                        response.isSuccessful -> {
                            val body = response.body() as PhoneDownloadUrls?
                            if (body != null) {
                                // Unlike deletion, an empty success body counts as Success with no
                                // items.
                                PhoneDownloadUrlResult.Success(body.files)
                            } else {
                                PhoneDownloadUrlResult.Success(ArrayList())
                            }
                        }
                        // There is no 403 case here, so 403 falls through to Failed.
                        response.code() == 401 -> PhoneDownloadUrlResult.NoBinding
                        response.code().isNotFoundOrNotAllowed() -> PhoneDownloadUrlResult.NotFound
                        else -> PhoneDownloadUrlResult.Failed("获取下载地址失败: HTTP ${response.code()}")
                    }
                }
            }
        } catch (e: java.util.concurrent.CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "获取下载地址异常: $pcSerial", e)
            PhoneDownloadUrlResult.Failed("网络异常，请稍后重试")
        }
    }

    companion object {
        private const val TAG = "PhoneGalleryManager"
        private val gson = com.google.gson.Gson()
    }
}

/**
 * Success.refreshRequired is set only by deleteAll, when a later chunk failed with a Failed result
 * that required a refresh.
 */
sealed class PhoneDeleteChunkResult {
    data class Success(
        val deletedIds: Set<String>,
        val failedCount: Int = 0,
        val refreshRequired: Boolean = false
    ) : PhoneDeleteChunkResult()
    object NoBinding : PhoneDeleteChunkResult()
    object Forbidden : PhoneDeleteChunkResult()
    object NotFound : PhoneDeleteChunkResult()
    data class Failed(
        val message: String,
        val refreshRequired: Boolean = false
    ) : PhoneDeleteChunkResult()
}

/**
 * Results of the download-URL lookup, returned either for a single chunk or for all chunks
 * together.
 */
sealed class PhoneDownloadUrlResult {
    data class Success(val items: List<DownloadUrlItem>) : PhoneDownloadUrlResult()
    object NoBinding : PhoneDownloadUrlResult()
    object NotFound : PhoneDownloadUrlResult()
    data class Failed(val message: String) : PhoneDownloadUrlResult()
}

/** 404 and 405: the gallery or the photos are gone, or the call is not allowed on them. */
fun Int.isNotFoundOrNotAllowed(): Boolean = this == 404 || this == 405
