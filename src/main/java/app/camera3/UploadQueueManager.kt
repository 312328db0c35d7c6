/*
 * Keeps a saved queue of photo upload tasks for one storage key and sends them through the current
 * PhotoUploadManager. Before a task is queued, its bytes are written to a per-key
 * PhotoCacheManager. The task list is saved as JSON in SharedPreferences and is read back lazily
 * when the instance is built. The task list, pendingQueue and the counters are shared state,
 * guarded by queueMutex; every instance with the same storage path uses that one mutex, and only
 * the instance ImportLockToken currently returns may change or save state. Outside callers go
 * through executeSafely, which waits for the restore and then checks validity. Every change is
 * pushed to observers through publishTasks, which rebuilds the task, stats and progress flows.
 */
package app.camera3

import android.content.Context
import android.content.SharedPreferences
import app.camera.cache.GridPhotoItem
import app.photo.cache.PhotoCacheManager
import app.progress.syncCounts
import app.sound.SoundEvent
import app.sound.SoundFeedback
import app.template.TemplateInvalidation
import app.transfer2.DispatchUpdate
import app.transfer2.TaskCleanup
import app.camera.TransferCoroutine
import app.transfer2.TemplateChoice
import app.ui.identityKey
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.LinkedList
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

typealias UploadQueue = UploadQueueManager

/**
 * Each instance is tied to one key, which names its SharedPreferences file and its photo cache
 * and, joined to filesDir, its storageKey. templateSync may be null; then enqueue attaches no
 * template, and dispatch refresh, template claim release and invalidation storage are skipped.
 */
class UploadQueueManager(
    internal val context: Context,
    val ioDispatcher: CoroutineDispatcher,
    internal val scope: CoroutineScope,
    key: String,
    photoUploadManager: PhotoUploadManager,
    private val templateSync: CacheCard?,
) {
    /**
     * instances only gains entries, in init under ImportLockToken.locked; entries disappear once
     * the garbage collector clears an instance nothing else refers to.
     */
    companion object {
        // 弱引用集合，持有仍存活的队列实例
        val instances: MutableSet<UploadQueueManager> = Collections.newSetFromMap(WeakHashMap())

        val helper get() = MediaUploadHelper
    }

    /**
     * enqueue and retryTask call start() on this job; start() only has an effect on a lazily
     * created job that has not started yet, so calling it on every enqueue is harmless.
     */
    @Volatile
    var queueJob: Job? = null

    /**
     * Increased under synchronized(activeKeys) after each successful upload and copied into that
     * task's lastUpdated, so a later success always carries a larger number than an earlier one;
     * currentSequence exposes it.
     */
    @Volatile
    private var uploadSequence: Long = 0L

    @Volatile
    var started = false

    /**
     * isOnline reads this flag only when pcConnection is null or its state has no value yet.
     */
    @Volatile
    var offline = false

    @Volatile
    var pcConnection: PcConnectionMonitor? = null

    var reconnectWatcher: PhonePresenceHeartbeat? = null

    /**
     * startUpload sets this before the job runs and clears it after joining, but only while it
     * still points at that same job, so an earlier upload's cleanup never wipes out a later one.
     */
    @Volatile
    var activeUploadJob: Job? = null

    val isUploading: Boolean get() = activeUploadJob?.isActive == true

    // Set from the queue dialog; the queue loop takes no new task while it is set
    @Volatile
    var isPaused = false

    // Set while the phone's cloud album check runs; the queue loop takes no new task meanwhile
    @Volatile
    var phoneBusy = false
        private set

    fun setPhoneBusy(busy: Boolean) {
        phoneBusy = busy
    }

    fun isRunning(): Boolean = queueJob?.isActive == true

    @Volatile
    var cleanupJob: Job? = null

    /**
     * Once true, isActive is false. From then on checkValid throws, and persistQueue,
     * restoreTemplate and the result handling in runUpload change nothing.
     */
    @Volatile
    var cancelled = false

    @Volatile
    var released = false

    @Volatile
    var restoreJob: Job? = null

    /**
     * awaitIdle waits on this instance's awaitIdle before its own cleanup and persist jobs, so
     * waiting follows the whole chain of earlier instances.
     */
    @Volatile
    var predecessor: UploadQueueManager? = null

    var persistJob: Job? = null

    /**
     * runUpload copies this into a local before calling compressAndUpload, so one upload runs
     * entirely against one manager even if client is swapped while it runs.
     */
    @Volatile
    var photoUploadManager: PhotoUploadManager = photoUploadManager

    // The upload manager the queue sends through; a queue reused for a new screen takes that screen's one
    var client: PhotoUploadManager
        get() = photoUploadManager
        set(value) { photoUploadManager = value }

    // The running upload, handed to the new client when the queue is reused
    val networkState: Job? get() = activeUploadJob

    /**
     * Holds each task's photo bytes on disk. enqueue and processTemplateChoice write them,
     * runUpload, retryTask and readPhoto read them back, and a successful upload or cancelTasks
     * deletes them.
     */
    internal val srcCache = PhotoCacheManager(context, key)
    /**
     * The order in which tasks are taken; offerFirst puts high-priority tasks, and tasks waiting
     * for a connection, at the head.
     */
    internal val pendingQueue = LinkedList<UploadTask>() // 待传队列
    /**
     * Every task the queue knows, whatever its status. persistQueue saves this list and
     * publishTasks copies it. Copy-on-write lets the many filter and any calls iterate while other
     * coroutines add or remove tasks.
     */
    internal val tasks = CopyOnWriteArrayList<UploadTask>()
    /**
     * Per-key counters passed to syncCounts. Always read and changed under
     * synchronized(activeKeys); decrementActiveKey drops a key whose count falls to 0 or below.
     */
    internal val activeKeys = mutableMapOf<String, Int>()
    /**
     * Filled with successful uploads only while some key is counted in activeKeys, and emptied as
     * soon as activeKeys becomes empty.
     */
    private val completedQueue = mutableListOf<UploadTask>()
    /**
     * For key "k" this is filesDir's absolute path plus "/k". It picks the shared mutex and is
     * what isActive compares against ImportLockToken.lookup.
     */
    internal val storageKey: String = context.filesDir.absolutePath + "/" + key

    // 同一存储路径的所有实例共用一把互斥锁
    internal val queueMutex: Mutex = synchronized(ImportLockToken) {
        // The MutexEntry is created on first use under synchronized(ImportLockToken), so a
        // replacement instance for the same path waits for the old instance's locked sections to
        // finish.
        ImportLockToken.mutexes.getOrPut(storageKey) { MutexEntry() }.mutex
    }

    /**
     * Observers receive the copies made by publishTasks, never the live tasks that uploads keep
     * changing.
     */
    private val _tasksFlow = MutableStateFlow<List<UploadTask>>(emptyList())
    val tasksFlow: StateFlow<List<UploadTask>> = _tasksFlow.asStateFlow()
    private val _statsFlow = MutableStateFlow(QueueStats(0, 0, 0, 0, 0, 0))
    val statsFlow: StateFlow<QueueStats> = _statsFlow.asStateFlow()
    private val _progressFlow = MutableStateFlow<Map<String, PhotoTransferState>>(emptyMap())
    val progressFlow: StateFlow<Map<String, PhotoTransferState>> = _progressFlow.asStateFlow()
    /**
     * With a buffer of 16, tryEmit drops a key once a slow collector already has 16 buffered; with
     * no collector the key is simply not kept.
     */
    private val _uploadedKeys = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val uploadedKeys: SharedFlow<String> = _uploadedKeys.asSharedFlow()
    /**
     * A buffer of one: a second signal sent before the collector takes the first is dropped, so
     * bursts collapse into at least one refresh.
     */
    private val _templateInvalidated = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val templateInvalidated: SharedFlow<Unit> = _templateInvalidated.asSharedFlow()
    private val _staleCopiesFound = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val staleCopiesFound: SharedFlow<Unit> = _staleCopiesFound.asSharedFlow()
    /**
     * Makes publishProgress calls run one at a time, so an older progress map cannot overwrite a
     * newer one. The lock order is always statsLock, then activeKeys.
     */
    private val statsLock = Any()
    /**
     * The whole queue is stored here as JSON under "all_tasks".
     */
    internal val prefs: SharedPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE)
    /**
     * Read once from the constructor's manager; tasks created later carry this value even after
     * client has been swapped.
     */
    private val destinationKey: String = this.photoUploadManager.destinationKey
    internal val gson = Gson()

    /**
     * The restore job is created lazily while holding the lock, so restoreJob is assigned before
     * the job can run. It is started after the lock is released, and with null records it reads
     * the JSON from prefs.
     */
    init {
        ImportLockToken.locked {
            instances.add(this)
            restoreJob = scope.launch(ioDispatcher, start = CoroutineStart.LAZY) { restoreQueue(null) }
        }
        restoreJob?.start()
    }

    /**
     * Applies a dispatch-state update to the task with that id. It only does so while this
     * instance is active and the state actually differs, so a repeated identical update neither
     * republishes nor rewrites prefs.
     */
    suspend fun restoreTemplate(update: DispatchUpdate) {
        queueMutex.withLock {
            if (isActive()) {
                val task = tasks.firstOrNull { it.id == update.taskId }
                if (task != null && task.dispatchState != update.state) {
                    task.dispatchState = update.state
                    publishTasks()
                    persistQueue()
                }
            }
        }
    }

    /**
     * Runs inside the job that startUpload launches. The bytes come from memory, from the copy the
     * manager already holds, or from srcCache, tried in that order. The result is written back
     * under queueMutex, and only if the task is still in tasks and still UPLOADING, so a task
     * removed or reset during the upload keeps the state it was given.
     */
    private suspend fun runUpload(task: UploadTask) {
        FileLogger.i("UploadQueueManager", "开始上传任务: ${task.id}, 文件名: ${task.filename}")
        try {
            // Checked after each suspending step, so a cancelled job leaves through the
            // CancellationException branch, which rethrows without marking the task failed.
            coroutineContext.ensureActive()
            checkValid()
            if (task.photoData.isEmpty() && !photoUploadManager.isTaskPresent(task.id)) {
                val cached = withContext(ioDispatcher) { srcCache.loadPhoto(task) }
                if (cached == null) {
                    throw IOException("找不到可确认身份的照片缓存，请重新导入后传输")
                }
                task.photoData = cached
            }
            coroutineContext.ensureActive()
            checkValid()
            val manager = photoUploadManager
            // lumix 来源的照片以内容 id 作为上传键
            val lumixId = task.automaticOperationId
                ?.takeIf { it.startsWith("lumix-content:") }
                ?.removePrefix("lumix-content:")
            // For example, automaticOperationId "lumix-content:abc" gives uploadKey "photo:abc";
            // any other id, or none, falls back to recordKey, which may be null.
            val uploadKey = lumixId?.let { "photo:$it" } ?: task.recordKey
            val result = manager.compressAndUpload(
                task.photoData,
                task.filename,
                task.markNumber,
                task.originalName,
                task.compressionLevel,
                task.photoId,
                task.contentVersion,
                uploadKey,
                { progress ->
                    task.progress = progress
                    // Each progress callback republishes the full task list, stats and progress
                    // map.
                    publishTasks()
                },
                { publishTasks() },
                task.id,
                task.buildTemplateInfo(),
                task.transferSession,
            )
            coroutineContext.ensureActive()
            queueMutex.withLock {
                if (!isActive() || !tasks.contains(task) || task.status != UploadStatus.UPLOADING) {
                    return@withLock
                }
                task.progress = null
                // attempts includes the first try, so 3 attempts give retryCount 2, and 0 attempts
                // is clamped to 0.
                task.retryCount = (result.attempts - 1).coerceAtLeast(0)
                task.errorMessage = result.errorMessage
                task.failureCode = result.errorCode
                // The result is kept as the transfer session only while waiting for a connection;
                // the next try passes it back to compressAndUpload, and any other outcome clears
                // it.
                task.transferSession = if (result.waitingForConnection) result else null
                // For sony-buffer tasks, the save after success has to be committed before the
                // cache file is deleted, which is handled below.
                val refreshSonyBuffer =
                    result.success && task.automaticOperationId?.startsWith("sony-buffer:") == true
                if (!result.success) {
                    // Waiting for a connection is not treated as a failure: the task goes back to
                    // PENDING at the head of pendingQueue, so it is the first one taken again.
                    if (result.waitingForConnection) {
                        task.status = UploadStatus.PENDING
                        pendingQueue.offerFirst(task)
                    } else {
                        task.status = UploadStatus.FAILED
                        SoundFeedback.play(SoundEvent.UPLOAD_FAILED)
                        FileLogger.e("UploadQueueManager", "任务上传失败: ${task.id}, ${result.errorMessage}")
                        // handleTemplateFailure only acts on TEMPLATE_CHANGED and
                        // TEMPLATE_UNAVAILABLE; other codes just leave the task FAILED.
                        handleTemplateFailure(task, result.errorCode)
                    }
                } else {
                    task.status = UploadStatus.UPLOADED
                    // lastUpdated and completedQueue use the activeKeys lock, the same lock
                    // decrementActiveKey holds when it clears completedQueue.
                    synchronized(activeKeys) {
                        uploadSequence += 1L
                        task.lastUpdated = uploadSequence
                        if (activeKeys.isNotEmpty()) {
                            completedQueue.add(task)
                        }
                    }
                    SoundFeedback.play(SoundEvent.UPLOAD_OK)
                    // Sends one uploadedKeys signal for each display name of the task.
                    for (uploadedKey in task.displayNames) {
                        _uploadedKeys.tryEmit(uploadedKey)
                    }
                    // Copies are tasks whose reassignedTo points at this task. A single
                    // staleCopiesFound signal is sent if any of them shows a changed or
                    // unavailable template, and then the template claims of all of them are
                    // released.
                    val copies = tasks.filterTo(ArrayList()) { it.reassignedTo == task.id }
                    for (copy in copies) {
                        val state = copy.dispatchState
                        if (state == "TEMPLATE_CHANGED" || state == "TEMPLATE_UNAVAILABLE") {
                            _staleCopiesFound.tryEmit(Unit)
                            break
                        }
                    }
                    releaseTemplateClaims(copies)
                    FileLogger.i("UploadQueueManager", "任务上传成功: ${task.id}")
                    // Without a sony buffer, persisted is simply true. With one, the cache file is
                    // deleted only if the synchronous commit did not throw, so a failed save still
                    // leaves the photo on disk.
                    val persisted = !refreshSonyBuffer ||
                        runCatching { persistQueue(commitNow = true, syncBuffer = true) }.isSuccess
                    if (persisted) {
                        withContext(ioDispatcher) { srcCache.deleteCacheFile(task) }
                    }
                }
                // Bytes are dropped from memory for every outcome that gets here; a retry reloads
                // them from the cache.
                task.photoData = ByteArray(0)
                publishTasks()
                // The sony-buffer case already tried its committed save above, so it is not saved
                // a second time here.
                if (!refreshSonyBuffer) {
                    persistQueue()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e("UploadQueueManager", "上传任务异常: ${task.id}, 错误: ${e.message}", e)
            // checkValid failing means isActive is already false, so that case, like a task that
            // was removed, changes nothing. A missing cache or an upload exception marks the task
            // FAILED with the exception's message.
            queueMutex.withLock {
                if (isActive() && tasks.contains(task)) {
                    task.status = UploadStatus.FAILED
                    task.progress = null
                    task.photoData = ByteArray(0)
                    task.errorMessage = e.message ?: "未知错误"
                    publishTasks()
                    persistQueue()
                }
            }
        }
    }

    /**
     * Builds a new task carrying the same photo fields, the chosen template (none when choice is
     * null) and this queue's destinationKey; no id is copied over. The copy's bytes are saved to
     * srcCache and then dropped from memory. If saving fails, the partial file is deleted even
     * under cancellation and the original task gets the error message. Returns true once the copy
     * is queued.
     */
    suspend fun processTemplateChoice(task: UploadTask, choice: TemplateChoice?): Boolean {
        val bytes = readPhoto(task) ?: return false
        val copy = UploadTask(
            photoData = bytes,
            filename = task.filename,
            markNumber = task.markNumber,
            originalName = task.originalName,
            compressionLevel = task.compressionLevel,
            photoId = task.photoId,
            contentVersion = task.contentVersion,
            automaticOperationId = task.automaticOperationId,
            recordKey = task.recordKey,
            destinationKey = destinationKey,
            templateId = choice?.templateId,
            templateRevision = choice?.revision,
            templateName = choice?.name,
            templateFrameCount = choice?.frameCount,
        )
        try {
            withContext(ioDispatcher) { srcCache.savePendingPhoto(copy) }
            copy.photoData = ByteArray(0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w("UploadQueueManager", "重选模板保存副本失败: ${task.id}, ${e.message}")
            withContext(NonCancellable + ioDispatcher) { srcCache.deleteCacheFile(copy) }
            task.errorMessage = e.message ?: "保存待传照片失败，请检查手机存储"
            return false
        }
        // The copy is added before anything else, so the sony-buffer save below already includes
        // it.
        tasks.add(copy)
        val kept = try {
            if (copy.automaticOperationId?.startsWith("sony-buffer:") == true) {
                persistQueue(commitNow = true)
            }
            // A FAILED original is replaced by the copy, so kept is true only if cancelTasks
            // actually removed it. cancelTasks keeps a task whose cancel record could not be
            // written.
            if (task.status == UploadStatus.FAILED) {
                // 失败的原任务由副本替代，需先取消原任务
                cancelTasks(listOf(task), true)
                tasks.none { it.id == task.id }
            } else {
                true
            }
        } catch (e: Exception) {
            FileLogger.e("UploadQueueManager", "重选模板保存失败: ${task.id}", e)
            false
        }
        if (kept) {
            val previousId = task.id
            // An uploaded original stays in history and points at the copy. Tasks that pointed at
            // the original are moved to the copy, so every link stays a single step long.
            if (task.status == UploadStatus.UPLOADED) {
                task.reassignedTo = copy.id
            }
            val linked = tasks.filter { it.reassignedTo == previousId }
            for (linkedTask in linked) {
                linkedTask.reassignedTo = copy.id
            }
            pendingQueue.offer(copy)
            FileLogger.i("UploadQueueManager", "任务已重选模板: $previousId -> ${copy.id}")
            return true
        }
        // When the copy is not kept, it is taken out of tasks again and its cache file is deleted
        // even under cancellation.
        tasks.removeIf { it.id == copy.id }
        withContext(NonCancellable + ioDispatcher) { srcCache.deleteCacheFile(copy) }
        return false
    }

    /**
     * First cancels any running upload of the selected tasks. The removal then runs under
     * queueMutex with NonCancellable, so a cancelled caller cannot stop it halfway. Returns how
     * many tasks cancelTasks actually removed.
     */
    suspend fun removeTasks(selected: List<UploadTask>): Int {
        for (task in selected) {
            task.uploadJob?.cancel(null)
        }
        val removedCount = withContext(NonCancellable + ioDispatcher) {
            queueMutex.withLock { cancelTasks(selected, false) }
        }
        // Holds the ids of removed tasks that were not UPLOADED. A FAILED task whose cancel record
        // could not be written stays in tasks, so its id is left out and links to it survive.
        val goneIds = selected
            .filter { task -> task.status != UploadStatus.UPLOADED && tasks.none { it.id == task.id } }
            .map { it.id }
            .toSet()
        val orphans = tasks.filter { it.reassignedTo in goneIds }
        if (orphans.isNotEmpty()) {
            for (orphan in orphans) {
                orphan.reassignedTo = null
            }
            publishTasks()
            persistQueue()
        }
        // Uploaded tasks are kept as history copies elsewhere, so removing them here releases
        // their template claims.
        releaseTemplateClaims(selected.filterTo(ArrayList()) { it.status == UploadStatus.UPLOADED })
        return removedCount
    }

    /**
     * Asks templateSync for the states of uploaded tasks that have a template and applies only the
     * ids it returned; tasks missing from the map keep their old state.
     */
    private suspend fun refreshDispatchStates() {
        val sync = templateSync ?: return
        val uploaded = tasks.filter { it.status == UploadStatus.UPLOADED && it.templateId != null }
        if (uploaded.isEmpty()) return
        val states: Map<String, String> = withContext(ioDispatcher) { sync.fetchDispatchStates(uploaded) }
        for (task in uploaded) {
            val state = states[task.id]
            if (state != null) {
                task.dispatchState = state
            }
        }
        publishTasks()
    }

    /**
     * Builds tasks from the records given, or from the prefs JSON when records is null, and
     * appends them to tasks. Compression levels outside 1..10 become 10, so 0 or 12 both give 10.
     * Tasks saved as PENDING or UPLOADING come back FAILED with a hint and empty bytes, and none
     * of them is put into pendingQueue; retryTask reloads them from the cache. Any parse error is
     * only logged.
     */
    private fun restoreQueue(records: ArrayList<UploadTaskRecord>?) {
        try {
            val json = prefs.getString("all_tasks", null)
            // Records passed in are used even when nothing is saved in prefs.
            if (records == null && json.isNullOrEmpty()) {
                FileLogger.i("UploadQueueManager", "未找到任务历史，首次启动或数据已清空")
                return
            }
            val type = object : TypeToken<List<UploadTaskRecord>>() {}.type
            val stored: List<UploadTaskRecord> = records ?: gson.fromJson<List<UploadTaskRecord>>(json, type)
            FileLogger.i("UploadQueueManager", "从存储中读取了 ${stored.size} 个任务记录")
            val restored = stored.map { record ->
                UploadTask(
                    id = record.id,
                    photoData = ByteArray(0),
                    filename = record.filename,
                    markNumber = record.markNumber,
                    originalName = record.originalName,
                    compressionLevel = record.compressionLevel.takeIf { it in 1..10 } ?: 10,
                    createdTime = record.createdTime,
                    status = record.status,
                    retryCount = record.retryCount,
                    errorMessage = record.errorMessage,
                    photoId = record.photoId,
                    contentVersion = record.contentVersion,
                    automaticOperationId = record.automaticOperationId,
                    recordKey = record.recordKey,
                    payloadSha256 = record.payloadSha256,
                    destinationKey = record.destinationKey,
                    templateId = record.templateId,
                    templateRevision = record.templateRevision,
                    templateName = record.templateName,
                    templateFrameCount = record.templateFrameCount,
                    failureCode = record.failureCode,
                    dispatchState = record.dispatchState,
                    reassignedTo = record.reassignedTo,
                )
            }
            var interrupted = 0
            for (task in restored) {
                if (task.status != UploadStatus.PENDING && task.status != UploadStatus.UPLOADING) {
                    continue
                }
                task.status = UploadStatus.FAILED
                task.errorMessage = "上次传输已中断，点击重试将自动读取缓存"
                interrupted++
            }
            if (interrupted > 0) {
                FileLogger.i("UploadQueueManager", "$interrupted 个未完成任务等待从缓存重试")
            }
            tasks.addAll(restored)
            publishTasks()
            FileLogger.i("UploadQueueManager", "成功恢复 ${restored.size} 个任务（其中 $interrupted 个等待重试）")
        } catch (e: Exception) {
            FileLogger.e("UploadQueueManager", "恢复队列失败: ${e.message}", e)
        }
    }

    /**
     * The job is launched lazily under the lock, so activeUploadJob and task.uploadJob are set
     * before it can run, and the task is marked UPLOADING there. The job is started and joined
     * after queueMutex is released: runUpload takes that non-reentrant mutex to record its result,
     * so joining while holding it would never finish.
     */
    internal suspend fun startUpload(task: UploadTask) {
        val job = queueMutex.withLock {
            if (!isActive() || !tasks.contains(task)) {
                FileLogger.i("UploadQueueManager", "任务已被清理，跳过上传: ${task.id}")
                // This return leaves startUpload directly; the lock is released and no job is
                // created.
                return
            }
            // Checked again under ImportLockToken, so no upload is launched once another instance
            // has taken over the storage key.
            val launched = synchronized(ImportLockToken) {
                if (!isActive()) {
                    null
                } else {
                    scope.launch(start = CoroutineStart.LAZY) { runUpload(task) }.also {
                        activeUploadJob = it
                        task.uploadJob = it
                    }
                }
            } ?: return
            task.status = UploadStatus.UPLOADING
            task.errorMessage = null
            publishTasks()
            launched
        }
        job.start()
        try {
            job.join()
        } finally {
            if (activeUploadJob === job) {
                activeUploadJob = null
            }
            task.uploadJob = null
        }
    }

    /**
     * Runs under executeSafely, so it waits for the restore and holds queueMutex. With no sync, no
     * pairing, or a stored outcome that is not ChosenOutcome, the task gets no template. Bytes are
     * saved to srcCache before the task is added, so a failed save throws out of enqueue and
     * leaves the queue unchanged.
     */
    suspend fun enqueue(
        photoData: ByteArray,
        filename: String,
        markNumber: String,
        originalName: String,
        compressionLevel: Int,
        highPriority: Boolean = false,
        photoId: String? = null,
        contentVersion: Long = 0L,
        automaticOperationId: String? = null,
        recordKey: String?,
        fromBuffer: Boolean = false,
        persistNow: Boolean = false,
        capturedAt: Long? = null,
        sizeBytes: Long? = null,
    ): UploadTask = executeSafely {
        // The template chosen for the paired PC (kept per receiver) goes with each new photo.
        val choice = templateSync?.readPairingInfo()?.let { (templateSync.invalidationStore.entryFor(it).value as? ChosenOutcome)?.choice }
        val task = UploadTask(
            photoData = photoData,
            filename = filename,
            markNumber = markNumber,
            originalName = originalName,
            compressionLevel = compressionLevel,
            photoId = photoId,
            contentVersion = contentVersion,
            automaticOperationId = automaticOperationId,
            recordKey = recordKey,
            destinationKey = destinationKey,
            templateId = choice?.templateId,
            templateRevision = choice?.revision,
            templateName = choice?.name,
            templateFrameCount = choice?.frameCount,
        )
        withContext(ioDispatcher) { srcCache.savePendingPhoto(task) }
        tasks.add(task)
        // A high-priority task goes to the head of pendingQueue; any other joins the tail.
        if (highPriority) pendingQueue.offerFirst(task) else pendingQueue.offer(task)
        // The queue loop is created lazily; a queued task starts it, as a retried one does.
        queueJob?.start()
        publishTasks()
        // persistNow makes the save synchronous; fromBuffer also republishes after saving.
        persistQueue(commitNow = persistNow, syncBuffer = fromBuffer)
        task
    }

    /**
     * Writes snapshots of every task under "all_tasks", but only while this instance is active, so
     * a replaced instance cannot overwrite its successor's data. apply() writes in the background;
     * commit() finishes the write before returning.
     */
    fun persistQueue(commitNow: Boolean = false, syncBuffer: Boolean = false) {
        ImportLockToken.locked {
            if (isActive()) {
                val editor = prefs.edit().putString("all_tasks", gson.toJson(tasks.map { it.toTaskSnapshot() }))
                if (commitNow) editor.commit() else editor.apply()
                if (syncBuffer) {
                    publishTasks()
                }
            }
        }
    }

    /**
     * Validity is checked again inside the lock, because the instance may have been replaced while
     * waiting for the restore or the mutex. queueMutex is not reentrant, so block must not take it
     * again, for example through restoreTemplate, startUpload or removeTasks.
     */
    suspend fun <T> executeSafely(block: suspend () -> T): T {
        awaitRestore()
        return queueMutex.withLock {
            checkValid()
            block()
        }
    }

    /**
     * Throws once the restore is done if this instance is no longer the active one.
     */
    suspend fun awaitRestore() {
        restoreJob?.join()
        checkValid()
    }

    /**
     * Unlike awaitRestore, it never checks validity, so a replaced instance can still be waited on
     * until its jobs finish.
     */
    suspend fun awaitIdle() {
        restoreJob?.join()
        predecessor?.awaitIdle()
        cleanupJob?.join()
        persistJob?.join()
    }

    // The queue loop: takes the next pending task while online and idle, until this instance is replaced
    suspend fun processQueue() {
        TransferCoroutine(24, null, null, this)(null)
    }

    /**
     * The queue dialog's retry (PhotoUploadCoroutine kind 2, run inside executeSafely): a FAILED
     * task gets its bytes back from the cache and goes back on the queue. Template failures can't
     * be fixed by resending, so they only get a new hint and stay FAILED.
     */
    suspend fun retryTask(taskId: String) {
        val task = tasks.firstOrNull { it.id == taskId }
        if (task == null || task.status != UploadStatus.FAILED) return
        val code = task.failureCode
        // A template failure is not retried; for example, failureCode "TEMPLATE_CHANGED" only
        // changes errorMessage and the task stays FAILED.
        if (code == "TEMPLATE_CHANGED" || code == "TEMPLATE_UNAVAILABLE" || code == "TEMPLATE_INVALID") {
            task.errorMessage = when (code) {
                "TEMPLATE_UNAVAILABLE" -> "模板已停用，请重新选择模板后重传"
                "TEMPLATE_INVALID" -> "模板参数错误，请更新 App"
                else -> "模板已被修改，请重新选择模板后重传"
            }
            persistQueue()
            publishTasks()
            return
        }
        try {
            // Bytes already in memory or staged in the upload manager need no load.
            if (task.photoData.isEmpty() && !photoUploadManager.isTaskPresent(task.id)) {
                task.photoData = withContext(ioDispatcher) { PhotoCacheCoroutine(this@UploadQueueManager, task, 3).run() as ByteArray? }
                    ?: throw IOException("找不到可确认身份的照片缓存，请重新导入后传输")
            }
            // A staged copy must match the bytes in hand; without one they are staged again.
            if (task.photoData.isNotEmpty()) {
                withContext(ioDispatcher) { PhotoCacheCoroutine(this@UploadQueueManager, task, 10).run() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w("UploadQueueManager", "任务缓存恢复失败: $taskId, ${e.message}")
            task.errorMessage = e.message ?: "读取照片缓存失败，请重试"
            persistQueue()
            publishTasks()
            return
        }
        // The task restarts from scratch: PENDING, retry count 0, no message, and it is added at
        // the tail of pendingQueue.
        queueJob?.start()
        task.status = UploadStatus.PENDING
        task.retryCount = 0
        task.errorMessage = null
        pendingQueue.offer(task)
        FileLogger.i("UploadQueueManager", "任务已重新加入队列: $taskId")
        persistQueue()
        publishTasks()
    }

    // The template picker refreshes its catalog when an upload finds its template changed or gone
    fun templateRefreshTriggers(): Flow<Unit> = merge(templateInvalidated, staleCopiesFound)

    /** The queue's history: the tasks already uploaded (run inside executeSafely). */
    suspend fun clearHistory(): Int {
        // UPLOADED tasks skip the cancel record in cancelTasks, so clearing history only deletes
        // their cache files, removes them and then releases their template claims.
        val finished = tasks.filterTo(ArrayList()) { it.status == UploadStatus.UPLOADED }
        val removed = cancelTasks(finished, false)
        releaseTemplateClaims(finished)
        return removed
    }

    /** Resends the tasks with these ids under the chosen template; returns how many were resent. */
    suspend fun applyTemplate(taskIds: List<*>, choice: TemplateChoice): Int =
        UploadBatchCoroutine.run(taskIds.filterIsInstance<String>(), this, choice)

    /** Resends the task with this id under [choice]; false when it is gone or could not be resent. */
    suspend fun uploadPath(taskId: String, choice: TemplateChoice): Boolean {
        // Publishes and saves whatever the outcome, so a failure message set on the original also
        // reaches observers and prefs.
        val task = tasks.firstOrNull { it.id == taskId } ?: return false
        return processTemplateChoice(task, choice).also {
            publishTasks()
            persistQueue()
        }
    }

    /**
     * Lowers the key's count, then republishes progress using the new counts.
     */
    fun releaseKey(key: String) {
        decrementActiveKey(key)
        publishProgress()
    }

    fun checkValid() {
        if (!isActive()) {
            throw IllegalStateException("传输页面已失效，请重新进入")
        }
    }

    /**
     * Copies the list only; callers get the same task objects that uploads keep changing.
     */
    fun snapshot(): List<UploadTask> = tasks.toList()

    // The grid's "do not print" badge: marked on the photo, or queued for it with 0 copies
    fun isDoNotPrint(photo: GridPhotoItem): Boolean =
        photo.doNotPrint || tasks.any { it.recordKey == photo.identityKey && it.markNumber.toIntOrNull() == 0 }

    // The template names the queued photos were sent with, for the queue dialog
    fun loadTemplateNames(): List<String> = tasks.mapNotNull { it.templateName }.distinct()

    /**
     * Returns the value stamped on the most recent successful upload, or 0 before any success.
     */
    fun currentSequence(): Long = uploadSequence

    // The copies limit the paired PC's grant allows this phone; null without a v2 pairing
    suspend fun readSecureCopies(): Int? = copiesLimit()

    /**
     * Active only while not cancelled and while this instance is the one ImportLockToken.lookup
     * returns for the storage key.
     */
    fun isActive(): Boolean {
        return !cancelled && ImportLockToken.lookup(storageKey) === this
    }

    /**
     * The monitor's state wins when it has one; a monitor reporting disconnected gives false even
     * if offline is false.
     */
    fun isOnline(): Boolean {
        val state = pcConnection?.state?.value
        if (state != null) {
            return state.isConnected
        }
        return !offline
    }

    /**
     * Load errors other than cancellation are logged and treated like a missing cache: the result
     * is null and the task gets an error message.
     */
    suspend fun readPhoto(task: UploadTask): ByteArray? {
        var recovered: ByteArray? = null
        try {
            recovered = withContext(ioDispatcher) { srcCache.loadPhoto(task) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w("UploadQueueManager", "重选模板读取照片失败: ${task.id}, ${e.message}")
        }
        if (recovered == null) {
            task.errorMessage = "找不到照片缓存，请回到该照片重新传输"
        }
        return recovered
    }

    /**
     * Acts only on changed or unavailable templates, and only for tasks carrying both templateId
     * and templateRevision. It records the invalidation for the current pairing when there is both
     * a sync and a pairing, and signals templateInvalidated even without a sync. requireNotNull
     * always passes here, because the check above already excluded null.
     */
    fun handleTemplateFailure(task: UploadTask, failureCode: String?) {
        if (failureCode != "TEMPLATE_CHANGED" && failureCode != "TEMPLATE_UNAVAILABLE") {
            return
        }
        val templateId = task.templateId ?: return
        val templateRevision = task.templateRevision ?: return
        val sync = templateSync
        if (sync != null) {
            val code = requireNotNull(failureCode)
            val pairing = sync.readPairingInfo()
            if (pairing != null) {
                sync.invalidationStore.updateEntry(pairing, TemplateInvalidation(templateId, templateRevision, code))
            }
        }
        _templateInvalidated.tryEmit(Unit)
    }

    /**
     * The counts are copied under their own lock and that lock is released, so syncCounts runs
     * against a stable map without holding activeKeys.
     */
    fun publishProgress() {
        synchronized(statsLock) {
            val counts = synchronized(activeKeys) { activeKeys.toMap() }
            _progressFlow.value = syncCounts(tasks.toList(), counts)
        }
    }

    /**
     * The count is never stored below 1: 2 becomes 1, while 1, or a missing key treated as 0,
     * leads to removal. When the last key goes, completedQueue is emptied.
     */
    fun decrementActiveKey(key: String) {
        synchronized(activeKeys) {
            val count = (activeKeys[key] ?: 0) - 1
            if (count > 0) {
                activeKeys[key] = count
            } else {
                activeKeys.remove(key)
            }
            if (activeKeys.isEmpty()) {
                completedQueue.clear()
            }
        }
    }

    /**
     * Removes the selected tasks from tasks and pendingQueue, deletes their cache files and
     * returns how many went. A task not yet uploaded, when the manager has no transport, first
     * gets a cancel record written with reselected. If writing it fails, the task stays, marked
     * FAILED with a message. If cancelled during that write, tasks already handled are still
     * removed and saved before rethrowing.
     */
    suspend fun cancelTasks(selected: List<UploadTask>, reselected: Boolean): Int {
        val removed = LinkedHashSet<String>()
        for (task in selected) {
            if (task.status != UploadStatus.UPLOADED) {
                try {
                    val manager = photoUploadManager
                    // 未连接电脑时先把取消意图写入本地记录
                    if (manager.transport == null) {
                        withContext(Dispatchers.IO) {
                            TaskCleanup(manager.context, listOf(task.id), reselected).run()
                        }
                    }
                } catch (e: CancellationException) {
                    // Tasks already removed above (their cache file deleted) still leave the queue.
                    tasks.removeIf { removed.contains(it.id) }
                    pendingQueue.removeAll { removed.contains(it.id) }
                    publishTasks()
                    persistQueue()
                    throw e
                } catch (e: Exception) {
                    task.status = UploadStatus.FAILED
                    task.errorMessage = "取消记录写入失败，请检查手机存储并再次取消"
                    task.progress = null
                    pendingQueue.remove(task)
                    FileLogger.e("UploadQueueManager", "取消意图保存失败: ${task.id}", e)
                    continue
                }
            }
            srcCache.deleteCacheFile(task)
            removed.add(task.id)
        }
        tasks.removeIf { removed.contains(it.id) }
        pendingQueue.removeAll { removed.contains(it.id) }
        publishTasks()
        persistQueue()
        return removed.size
    }

    /**
     * NonCancellable makes sure claims are released even if the calling coroutine was cancelled.
     * Tasks without a template are skipped, and an empty id list makes no call at all.
     */
    suspend fun releaseTemplateClaims(finished: ArrayList<UploadTask>) {
        val sync = templateSync ?: return
        val ids = finished.filter { it.templateId != null }.map { it.id }
        if (ids.isNotEmpty()) {
            withContext(NonCancellable + ioDispatcher) { sync.releaseTemplates(ids) }
        }
    }

    /**
     * Each task is copied, progress included, so observers never hold the live objects. The
     * photoData array is passed by reference, so it is shared rather than copied.
     */
    fun publishTasks() {
        val snapshot = tasks.map { task ->
            UploadTask(task.id, task.photoData, task.filename, task.markNumber, task.originalName, task.compressionLevel, task.createdTime, task.status, task.retryCount, task.errorMessage, task.uploadJob, task.photoId, task.contentVersion, task.automaticOperationId, task.recordKey, task.payloadSha256, task.destinationKey, task.templateId, task.templateRevision, task.templateName, task.templateFrameCount, task.failureCode, task.dispatchState, task.reassignedTo).also { copy ->
                copy.progress = task.progress
            }
        }
        _tasksFlow.value = snapshot
        publishProgress()

        // Counted from the live list after the snapshot was taken.
        val statsPending = tasks.count { it.status == UploadStatus.PENDING }
        val statsUploading = tasks.count { it.status == UploadStatus.UPLOADING }
        val statsSuccess = tasks.count { it.status == UploadStatus.UPLOADED }
        val statsFailed = tasks.count { it.status == UploadStatus.FAILED }
        // The printed total adds markNumber over uploaded tasks that have not been reassigned. For
        // example, "2" unreassigned plus "3" reassigned gives 2, and a non-numeric value counts as
        // 0.
        _statsFlow.value =
            QueueStats(
                total = tasks.size,
                pending = statsPending,
                uploading = statsUploading,
                uploaded = statsSuccess,
                failed = statsFailed,
                uploadedPrintedFrameTotal = tasks
                    .filter { it.status == UploadStatus.UPLOADED && it.reassignedTo == null }
                    .sumOf { it.markNumber.toIntOrNull() ?: 0 },
            )
    }
}
