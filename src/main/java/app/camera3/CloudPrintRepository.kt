/*
 * Sends a finished booth frame to cloud printing and tracks the resulting job. uploadFrame takes
 * the first print preset and reads the picture's size. submit then prepares a print job, PUTs the
 * JPEG to the job's upload URL, completes the job and polls its status in the background. Every
 * API call goes through request, which passes it to the store's retryWithRefresh and turns
 * binding, refresh and HTTP failures into messages. Failures and job statuses are published as
 * maps keyed by the given file name, through errors and status, so observers need not wait on the
 * call.
 */
package app.camera3

import android.content.Context
import android.graphics.BitmapFactory
import app.booth.PrivaRioQueueMetadata
import com.example.paimalink.ui.screen.PrintCallbacks
import com.google.gson.Gson
import app.booth.PrintPreset
import app.camera.cache.PhoneUploadActionRequest
import app.pages.PrintPresetRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import app.network.NetworkHolder
import com.example.paimalink.api.GalleryApiService
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Response
import org.json.JSONObject
import java.security.MessageDigest

class CloudPrintRepository(context: Context) : CloudUploader, PrintPresetRepository {
    @JvmField
    val api: GalleryApiService = NetworkHolder.galleryApi()
    /**
     * Each API call in request runs through this store, which reports binding and refresh problems
     * as separate result types.
     */
    private val store = DeviceReportManager(BindingManager.getInstance(context))
    /**
     * Used only for the raw PUT of image bytes, since that URL comes from the prepared job rather
     * than from the API.
     */
    private val httpClient = OkHttpClient()
    /**
     * Maps file name to the latest job status; a newer status for the same name replaces the older
     * one.
     */
    private val statusState = MutableStateFlow<Map<String, String>>(emptyMap())
    val status = statusState.asStateFlow()
    /**
     * Maps a tag, the file name for calls made here, to the last error detail reported for it.
     */
    private val errorState = MutableStateFlow<Map<String, String>>(emptyMap())
    val errors = errorState.asStateFlow()
    /**
     * SupervisorJob keeps one failed status poll from cancelling the others launched in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        private val range = 200..299
        const val IDLE_COUNT = 0

        @JvmStatic
        fun hashHex(data: ByteArray): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(data)
            return bytes.joinToString(separator = "") { "%02x".format(it) }
        }

        /** [raw], a Result's value as a suspend call hands it back unboxed, as a Result again (SuspendWrapContinuation). */
        @JvmStatic
        fun boxResult(raw: Any?): Any = Result.success(raw)
    }

    fun reportError(tag: String, detail: String) {
        FileLogger.w("PrivaRioCloudPrint", "\u5927\u5934\u8d34\u4e91\u6253\u5370\u5931\u8d25: " + tag + ", " + detail)
        // Compare-and-set retry: if another thread changed the map between the read and the write,
        // the loop rereads it so no entry is lost. A repeated tag overwrites its earlier detail.
        while (true) {
            val current = errorState.value
            val new = current + (tag to detail)
            if (errorState.compareAndSet(current, new)) break
        }
    }

    override suspend fun uploadFrame(bytes: ByteArray, contentType: String, onProgress: ((Float) -> Unit)?): Boolean {
        return withContext(Dispatchers.IO) {
            // Any preset failure, whether an HTTP error, an empty list or an unexpected JSON
            // shape, becomes false instead of an exception.
            val preset = loadPreset().getOrNull() ?: return@withContext false
            submitPrint(preset, bytes, contentType, onProgress)
        }
    }

    /**
     * An empty preset list makes first() throw, and mapCatching turns that into a failed Result; a
     * non-PrintPreset element fails the same way.
     */
    @JvmName("loadPreset")
    suspend fun loadPreset(): Result<PrintPreset> = fetchPresets().mapCatching { it.first() as PrintPreset }

    override suspend fun fetchPresets(): Result<List<*>> {
        return withContext(Dispatchers.IO) {
            runCatching {
                // The presets endpoint lists the presets (bare or under one array field).
                val response = api.getPrivaRioPrintPresets()
                // Throwing inside runCatching turns an HTTP error into a failed Result that
                // carries errorMessage's text.
                if (!response.isSuccessful) throw IllegalStateException(errorMessage(response))
                val tree = Gson().toJsonTree(response.body())
                // If the body is an object with no array field, first throws
                // NoSuchElementException, which is also caught as a failure.
                val list = if (tree.isJsonArray) tree.asJsonArray else tree.asJsonObject.entrySet().first { it.value.isJsonArray }.value.asJsonArray
                list.map { Gson().fromJson(it, PrintPreset::class.java) }
            }
        }
    }

    private suspend fun submitPrint(
        preset: PrintPreset,
        bytes: ByteArray,
        frameKey: String,
        onProgress: ((Float) -> Unit)?
    ): Boolean {
        onProgress?.invoke(0.05f)
        // Only the header is read, so no pixel memory is allocated. For undecodable bytes Android
        // leaves outWidth and outHeight at -1, and those values go into the order unchanged.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The order is prepared, uploaded as image/jpeg, completed and followed under frameKey, the queue's file name.
        return submit(PrivaRioQueueMetadata(preset.id, null, null, bounds.outWidth, bounds.outHeight, 1, null), bytes, frameKey) { onProgress?.invoke(it) }
    }

    /** Sends a photo-booth print order (prepare-print request) for these bytes. */
    suspend fun submit(order: PrivaRioQueueMetadata, bytes: ByteArray, fileName: String, callbacks: PrintCallbacks): Boolean {
        callbacks.onProgress(0.05f)
        // A null from request means the error is already recorded under fileName, so this just
        // returns false.
        val job = Gson().toJsonTree(request(fileName) { _ -> prepare(order, bytes, "image/jpeg") } ?: return false).asJsonObject
        val jobId = job.get("print_job_id").asString
        // The picture goes to the upload address the prepared job names; completing the job hands it to the print PC.
        val put = Request.Builder().url(job.get("upload_url").asString).put(bytes.toRequestBody("image/jpeg".toMediaType())).build()
        // The blocking OkHttp call runs on the IO pool, and use closes the response afterwards.
        if (!withContext(Dispatchers.IO) { httpClient.newCall(put).execute().use { it.isSuccessful } }) {
            reportError(fileName, "\u4e0a\u4f20\u5931\u8d25")
            return false
        }
        // Progress goes to 0.05 at the start, 0.9 once the picture is uploaded, and 1 after
        // completion.
        callbacks.onProgress(0.9f)
        val completed = request(fileName) { _ -> api.completePrivaRioPrint(jobId, PhoneUploadActionRequest()) } ?: return false
        callbacks.onProgress(1f)
        // Returns true as soon as completion succeeds. Printing is followed in scope, so the final
        // outcome shows up only in status or errors.
        scope.launch { follow(fileName, jobId, completed) }
        return true
    }

    /** Keeps the job's status under its file name until the print PC has printed it (or it failed). */
    private suspend fun follow(fileName: String, jobId: String, first: Any) {
        var body = first
        while (true) {
            // Example: a body with status queued is stored and polled again one second later.
            // Printed or failed stops the loop, and so does a failed poll (null from request),
            // whose error is already reported.
            val status = Gson().toJsonTree(body).asJsonObject.get("status").asString
            statusState.update { it + (fileName to status) }
            if (status == "printed" || status == "failed") return
            delay(1000L)
            body = request(fileName) { _ -> api.getPrivaRioPrintStatus(jobId) } ?: return
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun prepare(order: PrivaRioQueueMetadata, bytes: ByteArray, mimeType: String): Response<Any> =
        (PhotoUploadCoroutine(this, order, bytes, mimeType, null, 1) as suspend () -> Any?)() as Response<Any>

    suspend fun request(key: String, call: suspend (String) -> Response<Any>): Any? {
        // key is used only to file errors under it. The lambdas passed in here ignore the String
        // that the store hands to call.
        return when (val result = store.retryWithRefresh(call)) {
            NotBoundResult, BindingInvalidResult -> {
                reportError(key, "\u624b\u673a\u7ed1\u5b9a\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u7ed1\u5b9a\u540e\u91cd\u8bd5")
                null
            }
            RefreshFailedResult -> {
                reportError(key, "\u6682\u65f6\u65e0\u6cd5\u5237\u65b0\u767b\u5f55\u51ed\u636e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
                null
            }
            is DoneResult -> {
                val response = result.response
                val body = response.body()
                // A successful response with a null body also counts as a failure and goes through
                // errorMessage.
                if (response.isSuccessful && body != null) {
                    body
                } else {
                    reportError(key, errorMessage(response))
                    null
                }
            }
        }
    }

    private fun errorMessage(response: Response<*>): String {
        // The error body is read once here. A missing body, non-JSON text or an empty code all
        // become null.
        val code = response.errorBody()?.string()
            ?.let { runCatching { JSONObject(it).optString("code", "") }.getOrNull() }?.ifEmpty { null }
        when (code) {
            "PHOTO_BOOTH_PRESET_NOT_FOUND_OR_STALE" ->
                return "\u6253\u5370\u9884\u8bbe\u5df2\u53d8\u66f4\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u5927\u5934\u8d34"
            "PHOTO_BOOTH_RENDER_SIZE_MISMATCH" ->
                return "\u6210\u7247\u5c3a\u5bf8\u4e0e\u6a21\u677f\u4e0d\u7b26"
            "PHOTO_BOOTH_TEMPLATE_NOT_FOUND_OR_DISABLED" ->
                return "\u6a21\u677f\u5df2\u4e0b\u7ebf\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6a21\u677f"
            "PHOTO_BOOTH_ENTITLEMENT_REQUIRED" ->
                return "\u5f53\u524d\u8d26\u53f7\u6ca1\u6709\u5927\u5934\u8d34\u4e91\u6253\u5370\u6388\u6743"
        }
        // Example: a 500 whose body carries code X gives the generic message with HTTP 500 and the
        // suffix ", X"; with no code there is no suffix.
        val suffix = code?.let { ", $it" } ?: ""
        return "\u4e91\u6253\u5370\u8bf7\u6c42\u5931\u8d25\uff08HTTP " + response.code() + suffix + "\uff09"
    }
}
