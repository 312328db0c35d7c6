/*
 * Drives a photo-booth screen through its states: template list, a capture with a countdown,
 * composing, and a ready result that can be sent to cloud print. Template loading is pushed in
 * from the repository's state flow. applyTemplateLoadState only acts while the screen is loading
 * or listing templates, so it never overwrites a capture state. Selecting a template loads its
 * background, picks a camera and opens it. Each shot fills a slot until none is missing; the
 * source is then closed and the photos are composed on Dispatchers.Default. Opening and closing
 * the camera share one mutex, and pendingJob and composeJob keep user actions from overlapping.
 */
package app.pages

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.booth.BoothState
import app.booth.BoothTemplate
import app.booth.CameraSource
import app.booth.CaptureState
import app.booth.ErrorSourceState
import app.booth.LoadingState
import app.booth.PrintPreset
import app.booth.PrintStage
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.booth.ProcessingState
import app.booth.SourceReadyState
import app.booth.TemplateUiState
import app.camera4.FrameSource
import app.camera4.FrameState
import app.camera4.IdleState
import app.capture.firstMissingSlot
import app.privario.ui.EmptyState as TemplatesEmpty
import app.privario.ui.ErrorState as TemplatesFailed
import app.privario.ui.LoadState as TemplateLoadState
import app.privario.ui.LoadingState as TemplatesLoading
import app.privario.ui.ReadyState as TemplatesLoaded
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PrivaRioViewModel2(
    val dependencies: PrivaRioDependencies,
) : ViewModel() {

    /**
     * The screen's state machine. It starts in LoadingState, and update is used wherever the new
     * value depends on the current one.
     */
    internal val _state = MutableStateFlow<BoothState>(LoadingState)
    val stateFlow = _state.asStateFlow()

    /**
     * Captured photos keyed by slot index. Retaking a slot replaces its entry, and the key set
     * becomes the captured set when capture resumes from SourceReadyState.
     */
    internal val _selectedPhotos = MutableStateFlow<Map<Int, Bitmap>>(emptyMap())
    val selectedPhotosFlow = _selectedPhotos.asStateFlow()

    /**
     * Composed picture. It is set only after all slots are filled and both a background and
     * photoRepository exist; submitPrint does nothing while it is null.
     */
    internal val _captureResult = MutableStateFlow<Bitmap?>(null)
    val captureResultFlow = _captureResult.asStateFlow()

    /**
     * Latest frame state from the open source; closeSource resets it to IdleState.
     */
    internal val _sourceState = MutableStateFlow<FrameState>(IdleState)
    val sourceStateFlow = _sourceState.asStateFlow()

    /**
     * The print panel starts with no presets, one copy and the READY stage until loadPrintPresets
     * fills it.
     */
    internal val _uiState = MutableStateFlow(PrivaRioPrintPanelState(emptyList<Any>(), null, 1, PrintStage.READY, null, null))
    val uiStateFlow = _uiState.asStateFlow()

    /**
     * Source list read at construction and read again each time a template is opened.
     */
    private val _sources = MutableStateFlow(dependencies.loadSources())
    val sourcesFlow = _sources.asStateFlow()

    /**
     * Serialises openSource and closeSourceLocked so a camera is not opened while another is being
     * closed. closeSource takes no lock itself, so callers outside openSource go through
     * closeSourceLocked.
     */
    private val mutex = Mutex()
    private var cameraSource: FrameSource? = null
    internal var templateBackground: Bitmap? = null
    /**
     * Collector of the current source's frames; it is cancelled before the source is released.
     */
    private var sourceJob: Job? = null // 当前取流任务的句柄
    /**
     * Job running either openTemplate or takePhoto. While it is active, selectTemplate and
     * startCountdownAndCapture ignore new requests.
     */
    private var pendingJob: Job? = null
    /**
     * Running composition; it is cancelled before a new one starts and by cancelPending.
     */
    private var composeJob: Job? = null
    private var initialized = false

    /** Set by the activity on resume. */
    val networkAvailable = MutableStateFlow(true)

    /**
     * Three independent coroutines. The collector mirrors repository state into _state while
     * template and preset loading start in parallel, so the collector also sees the cached
     * snapshot written by loadTemplates.
     */
    init {
        viewModelScope.launch {
            dependencies.templateRepository.state.collect { applyTemplateLoadState(it) }
        }
        viewModelScope.launch {
            loadTemplates(force = false)
        }
        viewModelScope.launch {
            loadPrintPresets()
        }
    }

    /**
     * Releases the camera and drops the bitmap references held by the ViewModel.
     */
    override fun onCleared() {
        cameraSource?.release()
        clearSelection()
        templateBackground = null
        _captureResult.value = null
    }

    // 倒计时后抓拍当前格，全部格子拍完后进入合成
    suspend fun takePhoto() {
        // Counts down from countdownSeconds to 1, for example 3, 2, 1, with
        // countdownIntervalMillis between steps, and changes the state only while it is a
        // CaptureState. A value below 1 skips the loop, so capture happens at once.
        for (remaining in dependencies.countdownSeconds downTo 1) {
            _state.update { state ->
                if (state is CaptureState) state.copy(countdown = remaining) else state
            }
            delay(dependencies.countdownIntervalMillis)
        }
        // capturing=true makes selectSlot ignore slot changes while the frame is taken.
        _state.update { state ->
            if (state is CaptureState) state.copy(countdown = null, capturing = true) else state
        }

        // CancellationException is rethrown so a reset still cancels this coroutine. Any other
        // error is logged and treated like a null frame.
        val result = try {
            Result.success(cameraSource?.captureFrame())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        result.exceptionOrNull()?.let { FileLogger.e(TAG, "拍摄异常", it) }
        val bitmap = result.getOrNull()

        // If the state left CaptureState during the countdown, for example after a reset, the
        // frame is dropped without being stored.
        val current = _state.value as? CaptureState ?: return
        val index = current.currentIndex
        // A null frame, from a missing source or a failed capture, keeps the same slot and shows a
        // retry message.
        if (bitmap == null) {
            _state.value = current.copy(capturing = false, error = "拍摄失败，请再试一次")
            return
        }

        _selectedPhotos.update { it + (index to bitmap) }
        val captured = current.captured + index
        // When firstMissingSlot gives null, the cursor stays on the slot just taken.
        val next = firstMissingSlot(current.slotCount, captured)
        val updated = current.copy(
            currentIndex = next ?: index,
            captured = captured,
            selectedSlot = null,
            countdown = null,
            capturing = false,
            error = null,
        )
        _state.value = updated

        // All slots are filled. The missing slot is recomputed from the latest state, and only
        // when none is found does the state move to ProcessingState.
        if (firstMissingSlot(updated.slotCount, updated.captured) == null) {
            val finished = _state.value as? CaptureState ?: return
            val missing = (0 until finished.slotCount).firstOrNull { it !in finished.captured }
            if (missing == null) {
                _state.value = ProcessingState(finished.template)
                composeJob?.cancel()
                // ProcessingState is shown while the source closes and the picture is composed; any earlier
                // compose job is cancelled first.
                composeJob = viewModelScope.launch {
                    // The source is closed under the mutex before composing, so the camera is
                    // released while the result is built.
                    closeSourceLocked()
                    val background = templateBackground
                    val composer = dependencies.photoRepository
                    // Without a background or a photoRepository, nothing is composed and the state
                    // still moves to SourceReadyState, leaving _captureResult unchanged.
                    if (background != null && composer != null) {
                        val photos = _selectedPhotos.value
                        _captureResult.value = withContext(Dispatchers.Default) {
                            composer.composeTemplate(background, finished.template, photos)
                        }
                    }
                    // SourceReadyState keeps the template and source so a retake can reopen the
                    // same camera.
                    _state.value = SourceReadyState(finished.template, finished.source)
                }
            }
        }
    }

    /**
     * Runs as pendingJob from selectTemplate. If the background cannot be loaded, the screen stays
     * on the template list with a message and keeps the templates and the offline flag.
     */
    suspend fun openTemplate(current: TemplateUiState, template: BoothTemplate) {
        val file = dependencies.templateRepository.cache.backgroundFile(template.toCacheKey())
        val background = dependencies.loadBitmap(file)
        if (background == null) {
            _state.value = TemplateUiState(current.templates, current.isOffline, "模板背景加载失败，请刷新后重试")
            return
        }

        // The background is stored before the photos are cleared; composition reads it later.
        templateBackground = background
        clearSelection()
        // Sources are read again here so the choice reflects the current list.
        _sources.value = dependencies.loadSources()
        val sources = _sources.value
        // 优先使用前置摄像头
        val source = sources.firstOrNull { it == CameraSource.DEVICE_FRONT } ?: sources.firstOrNull()
        // With no source the state becomes ErrorSourceState, which reset accepts.
        if (source == null) {
            _state.value = ErrorSourceState("没有可用的取景设备")
            return
        }

        // Capture starts at slot 0 with nothing captured. openSource marks the camera ready only
        // once it has started.
        _state.value = CaptureState(
            template = template,
            currentIndex = 0,
            captured = emptySet(),
            source = source,
            selectedSlot = null,
            countdown = null,
            capturing = false,
            processing = false,
            error = null,
        )
        openSource(source)
    }

    /**
     * On success the presets replace the list, copies reset to 1, and an empty list shows a
     * message. On failure only the error message changes and the existing presets stay.
     */
    private suspend fun loadPrintPresets() {
        val result = dependencies.printPresetRepository.fetchPresets()
        result.onSuccess { presets ->
            _uiState.update { state ->
                state.copy(
                    presets = presets,
                    copies = 1,
                    errorMessage = if (presets.isEmpty()) "未配置可用的大头贴云打印预设" else null,
                )
            }
        }
        result.onFailure { e ->
            _uiState.update { state -> state.copy(errorMessage = e.message) }
        }
    }

    /**
     * The cached snapshot is published first so the list appears before loadSnapshot finishes.
     * force is true only when called from retryLoadTemplates.
     */
    private suspend fun loadTemplates(force: Boolean) {
        val repository = dependencies.templateRepository
        // 先展示缓存的模板，再刷新
        val cached = repository.cache.readCached()
        if (cached != null) {
            // Writing repository.state also reaches the collector started in init, which maps it
            // into _state.
            repository.state.value = repository.buildResult(cached.templates, false, null)
        }
        repository.loadSnapshot(force)
    }

    internal suspend fun closeSourceLocked() {
        mutex.withLock {
            closeSource()
        }
    }

    /**
     * Ignored once the user is past the template list, so later repository updates do not pull the
     * screen out of capture. A failure maps to an empty offline list with its message.
     */
    private fun applyTemplateLoadState(loadState: TemplateLoadState) {
        val current = _state.value
        if (current !is LoadingState && current !is TemplateUiState) {
            return
        }
        _state.value = when (loadState) {
            TemplatesLoading -> LoadingState
            is TemplatesLoaded -> TemplateUiState(loadState.templates.filterIsInstance<BoothTemplate>(), loadState.isOffline, loadState.message)
            is TemplatesEmpty -> TemplateUiState(emptyList(), loadState.isOffline, loadState.message ?: "暂无可用模板")
            is TemplatesFailed -> TemplateUiState(emptyList(), true, loadState.message)
        }
    }

    /**
     * Returns false from LoadingState or TemplateUiState. Otherwise it cancels work and returns
     * true at once while the cleanup runs asynchronously.
     */
    fun reset(): Boolean {
        val current = _state.value
        if (current !is CaptureState &&
            current !is SourceReadyState &&
            current !is ErrorSourceState &&
            current !is ProcessingState
        ) {
            return false
        }
        cancelPending()
        return true
    }

    fun clearSelection() {
        _selectedPhotos.value = emptyMap()
    }

    /**
     * The state is set to LoadingState before loadTemplates so applyTemplateLoadState accepts the
     * results that follow.
     */
    fun cancelPending() {
        pendingJob?.cancel()
        composeJob?.cancel()
        viewModelScope.launch {
            closeSourceLocked()
            clearSelection()
            _state.value = LoadingState
            loadTemplates(force = false)
            // The repository's state may end equal to what it held before the reset, and a StateFlow
            // does not emit an equal value again, so the current value is applied here.
            applyTemplateLoadState(dependencies.templateRepository.state.value)
        }
    }

    /**
     * Moves the capture cursor only when idle, with no countdown and no capture running; otherwise
     * the call is ignored. Example: slotCount 4 and slot 7 give currentIndex 3, while selectedSlot
     * stays 7.
     */
    fun selectSlot(slot: Int) {
        val currentState = _state.value
        if (currentState is CaptureState) {
            if (currentState.countdown == null && !currentState.capturing) {
                _state.value = currentState.copy(
                    currentIndex = slot.coerceIn(0, currentState.slotCount - 1),
                    selectedSlot = slot,
                    countdown = null,
                    capturing = false,
                    error = null,
                )
                return
            }
        } else if (currentState is SourceReadyState) {
            // 重拍：恢复已拍的格子并重新打开取景源
            val restored = CaptureState(
                template = currentState.template,
                currentIndex = 0,
                captured = emptySet(),
                source = currentState.source,
                selectedSlot = null,
                countdown = null,
                capturing = false,
                processing = false,
                error = null,
            ).copy(captured = _selectedPhotos.value.keys)
            // From SourceReadyState, the captured set comes from the photo keys, so existing shots
            // are kept while the chosen slot is retaken.
            _state.value = restored.copy(
                currentIndex = slot.coerceIn(0, restored.slotCount - 1),
                selectedSlot = slot,
                countdown = null,
                capturing = false,
                error = null,
            )
            // Launched because selectSlot is not suspending. The state is already CaptureState, so
            // openSource can mark the camera ready.
            viewModelScope.launch {
                openSource(currentState.source)
            }
        }
    }

    /**
     * Closes the previous source before opening the new one. Frames are collected in sourceJob so
     * closeSource can stop them.
     */
    suspend fun openSource(source: CameraSource) {
        mutex.withLock {
            closeSource()
            val src = dependencies.openCamera(source)
            cameraSource = src
            sourceJob = viewModelScope.launch {
                src.frames.collect { frame ->
                    _sourceState.value = frame
                }
            }
            // A failure in ensureCameraReady is logged and counted as not started.
            val result = try {
                Result.success(src.ensureCameraReady())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result.exceptionOrNull()?.let { FileLogger.e(TAG, "启动取景源失败: $source", it) }
            val started = result.getOrDefault(false)
            // isCameraReady is set only if the state is still CaptureState and this src is still
            // the current source.
            _state.update { state ->
                if (state is CaptureState) {
                    if (started && cameraSource === src) state.copy(source = source, isCameraReady = true) else state
                } else {
                    state
                }
            }
        }
    }

    /**
     * Cancels frame collection first, then calls clearState, then calls release even when
     * clearState failed. The frame state returns to IdleState even when no source was open.
     */
    suspend fun closeSource() {
        sourceJob?.cancel()
        sourceJob = null
        val src = cameraSource
        if (src != null) {
            val result = try {
                src.clearState()
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result.exceptionOrNull()?.let { FileLogger.w(TAG, "停止取景源失败: ${it.message}") }
            src.release()
        }
        cameraSource = null
        _sourceState.value = IdleState
    }

    /**
     * Acts only from the template list and when no open or capture job is running, so repeated
     * taps are ignored.
     */
    fun selectTemplate(template: BoothTemplate) {
        val current = _state.value as? TemplateUiState ?: return
        if (pendingJob?.isActive == true) return
        pendingJob = viewModelScope.launch { openTemplate(current, template) }
    }

    fun retryLoadTemplates() {
        viewModelScope.launch { loadTemplates(force = true) }
    }

    /**
     * Ignored while a previous capture or template opening is still running.
     */
    fun startCountdownAndCapture() {
        if (pendingJob?.isActive == true) return
        pendingJob = viewModelScope.launch { takePhoto() }
    }

    fun retake(slot: Int) = selectSlot(slot)

    /**
     * Clears the photos and the result, then calls selectSlot(0). From CaptureState this moves the
     * cursor if idle. From SourceReadyState it rebuilds capture with nothing captured, because the
     * photos were just cleared, and reopens the source.
     */
    fun retakeAll() {
        clearSelection()
        _captureResult.value = null
        _state.update { if (it is CaptureState) it.copy(captured = emptySet()) else it }
        selectSlot(0)
    }

    /**
     * Same as cancelPending, but without the state check that reset performs.
     */
    fun restart() = cancelPending()

    /**
     * Runs under the mutex through openSource, whatever the current screen state.
     */
    fun switchSource(source: CameraSource) {
        viewModelScope.launch { openSource(source) }
    }

    /** Queues the composed picture as a cloud print order; the order travels in the file name. */
    fun submitPrint() {
        // Needs a composed bitmap, a print queue, a preset (the selected one or else the first)
        // and SourceReadyState; if any is missing it returns silently.
        val bitmap = _captureResult.value ?: return
        val queue = dependencies.printQueue ?: return
        val panel = _uiState.value
        val preset = (panel.selectedPreset ?: panel.presets.firstOrNull()) as? PrintPreset ?: return
        val template = (_state.value as? SourceReadyState)?.template ?: return
        // Fields are separated by "~": preset id, template id and revision, bitmap width and
        // height, copies and the current millis, for example "…~1080~1920~1~<millis>.jpg".
        val name = "pbq2~${preset.id}~${template.id}~${template.revision}~${bitmap.width}~${bitmap.height}~${panel.copies}~${System.currentTimeMillis()}.jpg"
        // The stage is set to QUEUED before compression. activeFilename records which submission
        // later stage updates belong to.
        _uiState.update { it.copy(stage = PrintStage.QUEUED, errorMessage = null, activeFilename = name) }
        viewModelScope.launch(Dispatchers.Default) {
            // JPEG at quality 95, compressed on Dispatchers.Default.
            val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
            queue.enqueue(bytes, name)
            // Stage updates are ignored once activeFilename names a newer submission.
            queue.stages(name).collect { (stage, message) ->
                _uiState.update { if (it.activeFilename == name) it.copy(stage = stage, errorMessage = message) else it }
            }
        }
    }

    fun setCopies(copies: Int) {
        // With MAX_COPIES at 1 every value becomes 1; for example, both 0 and 5 give 1.
        _uiState.update { it.copy(copies = copies.coerceIn(1, MAX_COPIES)) }
    }

    companion object {
        private const val TAG = "PrivaRioViewModel"
        const val MAX_COPIES = 1

        /**
         * Takes the Application from the creation extras; the !! throws if it is absent.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                PrivaRioViewModel2(PrivaRioDependencies.create(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!))
            }
        }
    }
}
