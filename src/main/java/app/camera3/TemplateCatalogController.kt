package app.camera3

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.camera.CoroutineTasks
import app.transfer2.PhoneTransferClient
import app.transfer2.SecurityRequestRejectedException
import app.transfer2.TemplateCatalog
import app.transfer2.TemplateEntry
import app.transfer2.TransferV2Client
import com.example.paimalink.ui.screen.UploadProgressCallback
import com.example.paimalink.util.FileLogger
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class TemplateCatalogController(
    private val context: Context,
    internal val storage: CameraFeatureRecorder,
    private val scope: CoroutineScope,
    private val enabledCheck: () -> Boolean,
    val configStore: () -> Any?
) {

    private val ioDispatcher = Dispatchers.IO

    internal val _uiState = MutableStateFlow(TemplateUiState())
    val uiState: StateFlow<TemplateUiState> = _uiState.asStateFlow()

    // The open template picker: its task ids, or empty ids for the session's own choice
    val catalogState = MutableStateFlow<TemplatePickerRequest?>(null)
    val catalogStateFlow: StateFlow<TemplatePickerRequest?> = catalogState.asStateFlow()

    // Allows at most two thumbnail loads at the same time.
    private val refreshMutex = Semaphore(2)
    private var refreshJob: Job? = null

    // The receiver id the session loop (SuspendLambdaTask kind 3) runs for
    @Volatile
    internal var sessionId: String? = null

    @Synchronized
    fun ensureRefreshing() {
        val running = refreshJob
        // The check and the launch below sit under @Synchronized, so overlapping calls start at
        // most one refresh job.
        if (running?.isActive == true) return
        if (!enabledCheck()) return
        refreshJob = scope.launch {
            val receiverId = fetchPairInfo() ?: return@launch
            // A blank receiver id ends the job without refreshing; a later call can start a new
            // one.
            if (receiverId.isBlank()) return@launch
            refreshTemplates()
        }
    }

    // The keypad's "模板设置": opens the picker for the session's own choice (a pending request stays)
    fun openConfig(context: Context) {
        ensureRefreshing()
        catalogState.compareAndSet(null, TemplatePickerRequest(emptyList()))
    }

    // The session's own template choice from the picker; only selection changes in the state
    fun applySelection(selection: TemplateSelection) {
        _uiState.update { it.copy(selection = selection) }
        // It is kept for the paired PC, where the upload queue reads it for the next photos.
        (sessionId ?: runCatching { (configStore() as PhoneTransferClient?)?.receiverId }.getOrNull())
            ?.let { receiver -> storage.updateEntry(receiver) { selection } }
    }

    // While the picker's host is started, the catalog is kept read (ensureRefreshing checks eligibility)
    suspend fun prepareCache(lifecycle: Lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { ensureRefreshing() }
    }

    // The queue found an upload's template changed or gone: the catalog is read again
    fun refreshIfEligible(context: Context, uploadQueue: UploadQueueManager) {
        if (uploadQueue.isActive()) ensureRefreshing()
    }

    // Keeps retrying every 30 seconds until the pairing info could be read.
    internal suspend fun fetchPairInfo(): String? {
        while (true) {
            try {
                val client = withContext(ioDispatcher) { configStore() as PhoneTransferClient? }
                // A null client returns null and ends the job; only a thrown exception leads to
                // another try.
                return client?.receiverId
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates instead of being swallowed by the generic
                // catch below.
                throw e
            } catch (e: Exception) {
                FileLogger.w(TAG, "读取配对信息失败: ${e.javaClass.simpleName}")
                // The delay is a cancellation point, so cancelling the refresh job also stops the
                // retry loop.
                delay(30000L)
            }
        }
    }

    internal suspend fun refreshTemplates() {
        _uiState.update { it.copy(refreshing = true) }
        try {
            val client = withContext(ioDispatcher) { configStore() as PhoneTransferClient? }
            if (client != null) {
                val catalog = TransferV2Client.loadTemplates(client)
                storage.updateEntry(client.receiverId, UploadProgressCallback(11, storage, catalog))
                _uiState.update { it.copy(catalog = catalog, refreshError = null) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "模板目录刷新失败: ${e.javaClass.simpleName}")
            // The earlier catalog stays in the state; only the error text is set.
            _uiState.update { it.copy(refreshError = "模板列表刷新失败，显示的是上次结果") }
        } finally {
            // Runs on success, failure and cancellation, so the refreshing flag is always cleared.
            _uiState.update { it.copy(refreshing = false) }
        }
    }

    suspend fun loadThumbnail(entry: TemplateEntry): File? {
        // Acquired outside the try so the finally only releases a permit this call actually holds.
        refreshMutex.acquire()
        var file: File? = null
        try {
            val client = withContext(ioDispatcher) { configStore() as PhoneTransferClient? }
            if (client != null) {
                file = withContext(Dispatchers.IO) { CoroutineTasks().fetchThumbnail(context, client, entry) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: SecurityRequestRejectedException) {
            if (e.code == "TEMPLATE_NOT_FOUND") {
                // Asks for a new catalog, which does nothing if a refresh is already running; null
                // is still returned.
                ensureRefreshing()
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "缩略图读取失败: ${e.javaClass.simpleName}")
        } finally {
            refreshMutex.release()
        }
        return file
    }

    private companion object {
        const val TAG = "TemplateCatalogController"
    }
}
