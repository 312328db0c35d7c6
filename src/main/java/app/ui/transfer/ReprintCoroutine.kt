package app.ui.transfer

import android.content.Context
import android.widget.Toast
import androidx.appcompat.widget.p2_2
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.camera.CameraViewModel
import app.camera.PhotoInfo
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import app.camera.cache.cacheKey
import app.camera.session.LumixCapture
import app.camera3.MediaUploadHelper
import app.camera.session.WriteSuspendLambda
import app.camera3.PreviewEventEnvelope
import app.camera3.SonyPhotoFetchService
import app.camera3.normalizeName
import app.camera3.verifyStream
import app.channel.SendCompletionLambda
import app.flow.FlowCollectorHost
import app.gallery.GalleryCacheWriter
import app.pager.PagerHost
import app.transfer2.TransferV2Client
import com.example.paimalink.api.ReprintApiService
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.jvm.internal.a0_2
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Holds the UI callbacks and API service for one reprint request; stateSetter marks the request
 * busy and fetchState is called with an empty string after a request is accepted.
 */
class ReprintCoroutine(
    private val stateSetter: (Boolean) -> Unit,
    private val context: Context,
    private val pairingId: String,
    private val fetchState: (String) -> Unit,
    private val requestTag: String,
    private val service: ReprintApiService,
) {
    
         /**
          * Tries the paired TransferV2Client session first and uses ReprintApiService only when
          * getSession returns null, so at most one of the two routes runs per call.
          */
         suspend fun reprintRequest(): Unit {
              
                    // Set before any work so the busy state covers both routes; the finally block
                    // clears it on every exit, including the early return and cancellation.
                    stateSetter(true)

                    try {
                        val phoneClient = TransferV2Client.getSession(context, pairingId)
                        if (phoneClient != null) {
                            // The request runs on the IO dispatcher, and whatever message it
                            // returns is shown as a long toast without further checks.
                            val message = withContext(Dispatchers.IO) {
                                    phoneClient.requestReprint(
                                        photoNumber = requestTag,
                                    )
                                }
                            Toast.makeText(
                                context,
                                message,
                                Toast.LENGTH_LONG
                            ).show()

                            fetchState.invoke("")
                            // Returning here still runs the finally block, so stateSetter(false)
                            // is called and the HTTP route is skipped.
                            return
                        }

                        val result = withContext(Dispatchers.IO) {
                                // A non-2xx status does not throw here; the Response is passed to
                                // handleResponse, which decides between success and failure.
                                service.addToPrint(requestTag)
                            }
                        handleResponse(result)
                    }  catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops without an error toast;
                        // without this the generic catch below would swallow it.
                        throw e
                    }  catch (e: Exception) {
                        // Any other exception, whether from getSession, either request or
                        // handleResponse, ends up here as a short toast with the exception message
                        // and an error log.
                        Toast.makeText(
                            context,
                            "请求未确认：${e.message}",
                            Toast.LENGTH_SHORT
                        ).show()

                        FileLogger.e("ReprintPanel", "补打请求异常", e)
                    }  finally {
                        stateSetter(false)
                    }
               }
         /**
          * Decides success from the raw HTTP status. On failure the toast text is taken from the
          * error body's "detail" field and falls back to the status code, so a 404 with body
          * {"detail":"x"} shows "x" and a 404 with an empty body shows the code message.
          */
         fun handleResponse(result: Response<*>) {
               val response = result.raw()
                    if (response.isSuccessful) {
                        Toast.makeText(
                            context,
                            "补打请求已提交",
                            Toast.LENGTH_SHORT
                        ).show()

                        fetchState.invoke("")
                        return
                    }

                    // The error body is read once; a null or empty string skips parsing and goes
                    // straight to the code message.
                    val bodyString = result.errorBody()?.string()
                    val message = if (bodyString.isNullOrEmpty()) {
                        "提交失败：${response.code}"
                    } else {
                        try {
                            // A body that is not a JSON object makes Gson throw and is caught
                            // below; a missing or non-string "detail" gives null from the as?
                            // cast, and both cases fall back to the code.
                            val responseBody = Gson().fromJson(bodyString, Map::class.java)
                            responseBody["detail"] as? String
                                ?: "提交失败：${response.code}"
                        } catch (e: Exception) {
                            "提交失败：${result.raw().code}"
                        }
                    }

                    Toast.makeText(
                        context,
                        message,
                        Toast.LENGTH_LONG
                    ).show()

                    // Logs the status code together with the final message, whichever of the three
                    // sources produced it.
                    FileLogger.e("ReprintPanel", "补打请求失败：${result.raw().code} - $message")

                }



    /**
     * Loops until the coroutine is cancelled, and each pass runs one select over the control,
     * capture and result channels. The reader is asked for a new record only when the deque is
     * empty, and reader.d() runs in finally on every exit.
     */
    suspend fun loadCachedCaptures(store: MediaUploadHelper, file: File) {
        // The deque has an initial capacity of 64.
        val session = ArrayDeque<LumixCapture>(64)
        val reader = p2_2(file)
        // The same counter instance is handed to the result handler on every pass.
        val counter = a0_2(0)
        try {
            while (currentCoroutineContext().isActive) {
                if (session.isEmpty()) {
                    val record = reader.t()
                    // A null record leaves the deque empty, so the send clause is left out of that
                    // select.
                    if (record != null) {
                        session.addLast(record)
                    }
                }
                // Offer the oldest buffered capture while also listening for control and result events.
                select<Any?> {
                    store.controlChannel.onReceive(ControlReceiveLambda(session, null, 3))
                    // Guards first(), which throws on an empty deque; the capture stays in the
                    // deque until one of the handlers removes it.
                    if (!session.isEmpty()) {
                        store.captureChannel.onSend(session.first(), SendCompletionLambda(2, 1, null))
                    }
                    store.resultChannel.onReceive(WriteSuspendLambda(session, store, reader, counter, null))
                }
            }
        } catch (error: IOException) {
            FileLogger.e("Lumix", "读取暂存拍摄事件失败", error)
            // Only IOException is handled here; other exceptions propagate after the finally
            // block.
            store.onReadFailed()
        } finally {
            reader.d()
        }
    }

    /**
     * Hashes the raw bytes, decides whether the buffered envelope describes the same photo,
     * overwrites the buffer with the current session's record, saves to the gallery cache, then
     * calls onSaved with the resolved grid item.
     */
    suspend fun replayRawPhoto(
        cache: SonyPhotoFetchService,
        boundItem: PhotoInfo,
        rawBytes: ByteArray,
        gridItem: GridPhotoItem,
        grid: String,
        onSaved: suspend (GridPhotoItem, ByteArray) -> Unit,
    ) {
        // Set first, so the timestamp is updated even when a later step fails.
        SonyPhotoFetchService.lastBufferReplayAt = System.currentTimeMillis()
        val bufferInfo = cache.bufferInfo
        val sessionId = bufferInfo.sessionId
        val observedAt = gridItem.observedAtMs
        // Compared against the stored hash with contentEquals, which checks array contents rather
        // than identity.
        val signature = MessageDigest.getInstance("SHA-256").digest(rawBytes)
        var normalizedGrid = normalizeName(grid)
        // Reuse the buffered record only when it stems from another session but holds the same photo.
        val envelope = bufferInfo.read()?.takeIf { previous ->
            val candidate = (previous.captureId != sessionId || previous.bootSession != gridItem.bootSession) &&
                previous.grid.sourceId == gridItem.sourceId &&
                previous.sha256.contentEquals(signature)
            if (!candidate) {
                false
            } else {
                // A field counts as known only when both sides have it: both names non-empty, or
                // both timestamps positive.
                val namesKnown = normalizedGrid.isNotEmpty() && previous.clientRequestId.isNotEmpty()
                val timesKnown = observedAt > 0L && previous.observedAtMs > 0L
                // && binds tighter than ||, so any known field that differs rejects the record;
                // names "A" and "A" with times 1000 and 2000 are rejected.
                if (namesKnown && normalizedGrid != previous.clientRequestId ||
                    timesKnown && observedAt != previous.observedAtMs
                ) {
                    false
                } else if (namesKnown && timesKnown) {
                    true
                } else {
                    // Reached when at most one field is known; verifyStream reads the raw bytes
                    // with both flags to decide.
                    ByteArrayInputStream(rawBytes).use { stream ->
                        verifyStream(stream, namesKnown, timesKnown)
                    }
                }
            }
        }

        // If the envelope was accepted, its stored grid item replaces the incoming one for the
        // cache key and metadata.
        val resolvedGrid = envelope?.grid ?: gridItem
        try {
            val bootSession = gridItem.bootSession
            if (normalizedGrid.isEmpty()) {
                // An empty name is filled from the accepted envelope and stays empty without one.
                normalizedGrid = envelope?.clientRequestId ?: ""
            }
            // The incoming time wins when positive; for example, observedAt 0 with an envelope
            // time of 1500 yields 1500, and neither gives 0.
            val observedAtMs = observedAt.takeIf { it > 0L } ?: envelope?.observedAtMs ?: 0L
            // The record is written with the current sessionId, so a later call from another
            // session can match it.
            bufferInfo.write(
                PreviewEventEnvelope(
                    captureId = sessionId,
                    bootSession = bootSession,
                    clientRequestId = normalizedGrid,
                    observedAtMs = observedAtMs,
                    grid = resolvedGrid,
                    sha256 = signature,
                ),
            )
        } catch (error: IOException) {
            // A failed write clears the buffer but does not stop the photo from being saved.
            bufferInfo.clear()
            FileLogger.e("SonyBufferReplay", "补读记录写入失败，继续保存本次原图", error)
        }

        // Request fields come from boundItem, capture fields come from resolvedGrid, and the file
        // size is the raw byte count.
        val metadata = PhotoMetadata(
            clientRequestId = boundItem.clientRequestId,
            sentAtMs = boundItem.sentAtMs,
            lastAccessTime = resolvedGrid.lastAccessTime,
            isLiked = boundItem.isLiked,
            shutterTimestampMs = resolvedGrid.shutterTimestampMs,
            fileSizeBytes = rawBytes.size,
            origin = 2,
            bootSession = resolvedGrid.bootSession,
            objectHandle = resolvedGrid.objectHandle,
        )
        val saved = GalleryCacheWriter.save(
            repository = cache.photoRepository,
            id = cacheKey(resolvedGrid),
            rawBytes = rawBytes,
            metadata = metadata,
        )
        // A failed save is only logged as a warning; onSaved still runs.
        if (!saved) {
            FileLogger.w(
                "SonyPhotoFetchService",
                "Sony原图写入图库缓存失败: ${boundItem.clientRequestId}",
            )
        }

        onSaved(resolvedGrid, rawBytes)
    }

    // Collects the shared event flow until the coroutine is cancelled; never returns normally.
    suspend fun observeCaptures(
        viewModel: CameraViewModel,
        pagerHost: PagerHost,
        pagerState: PagerState,
        selectedState: MutableState<*>,
        pageIndex: MutableIntState,
        previewState: MutableState<*>,
    ): Nothing {
        // Every event goes to one FlowCollectorHost built from the pager, selection, page-index
        // and preview state handles.
        viewModel.events.collect(
            FlowCollectorHost(pagerHost, viewModel, pagerState, selectedState, pageIndex, previewState, 2),
        )
    }
}
