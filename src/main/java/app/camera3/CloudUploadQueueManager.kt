package app.camera3

import android.content.Context
import app.camera.cache.CloudUploadTask
import app.camera.cache.QueueStats
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.util.LinkedList
import java.util.UUID

/**
 * 云端上传队列管理器
 * 负责维护照片上传队列，提供进度追踪、持久化恢复和自动重试功能。
 */
class CloudUploadQueueManager(
    private val appContext: Context,
    uploader: CloudUploader
) {

    /**
     * All restore, upload and progress-publishing coroutines run here; the SupervisorJob keeps one
     * failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val uploader: CloudUploader = uploader
    private val gson = Gson()
    /**
     * Characters outside letters, digits, underscore and hyphen become underscores, and the name
     * is capped at 96 characters; the constant already fits that set, so the folder name stays as
     * written.
     */
    private val uploadDir = File(appContext.filesDir, "cloud_upload_queue/${"photo-booth".replace(Regex("[^A-Za-z0-9_-]"), "_").take(96)}")
    private val tasksFile = File(uploadDir, "tasks.json")
    /**
     * queue holds only tasks waiting for an upload attempt, while tasks keeps every task added
     * since start, including uploaded and failed ones, and is what publishState reports and
     * persists; both are changed only under mutex.
     */
    internal val queue: LinkedList<CloudUploadTask> = LinkedList()
    private val tasks = ArrayList<CloudUploadTask>()
    /**
     * Every caller in this class holds this lock while calling publishState.
     */
    internal val mutex = Mutex()
    /**
     * Lets processQueue run at most one drain loop; the loop clears it under the lock once the
     * queue is empty.
     */
    private var uploadJob: kotlinx.coroutines.Job? = null

    private val _tasksState = MutableStateFlow<List<CloudUploadTask>>(emptyList())
    val tasks_flow: StateFlow<List<CloudUploadTask>> = _tasksState

    /**
     * With one replayed value and DROP_OLDEST, tryEmit in publishState never has to suspend, and a
     * late collector still gets the latest list.
     */
    private val _tasksFlow = MutableSharedFlow<List<CloudUploadTask>>(
        replay = 1,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
    )
    val tasks_stream: SharedFlow<List<CloudUploadTask>> = _tasksFlow.asSharedFlow()

    private val _statsState = MutableStateFlow(QueueStats(0, 0, 0, 0, 0, 0f))
    val stats_flow: StateFlow<QueueStats> = _statsState

    init {
        FileLogger.i("CloudUploadQueueManager", "CloudUploadQueueManager 初始化")
        // Restoring off the constructor thread keeps disk reads out of construction; an early
        // enqueue waits on the mutex until the restore finishes.
        scope.launch {
            restoreQueue()
        }
    }

    /**
     * 从文件恢复队列
     */
    suspend fun restoreQueue(): Unit = mutex.withLock {
        if (!tasksFile.isFile) return@withLock
        try {
            val persisted = gson.fromJson(tasksFile.readText(), Array<PersistedCloudTask>::class.java) ?: emptyArray()
            for (p in persisted) {
                val photoFile = fileFor(p.id)
                // A task whose cached photo is missing or empty is skipped, and the next
                // publishState rewrites tasks.json without it.
                if (!photoFile.isFile || photoFile.length() <= 0L) {
                    FileLogger.w("CloudUploadQueueManager", "忽略缺少照片文件的恢复任务: ${p.id}")
                    continue
                }
                // Photo bytes stay on disk until uploadTask needs them; status is not persisted,
                // so every restored task starts as PENDING, while retryCount carries over.
                val task = CloudUploadTask(
                    id = p.id,
                    photoData = ByteArray(0),
                    filename = p.filename,
                    markNumber = p.markNumber,
                    originalName = p.originalName,
                    createdTime = p.createdTime,
                    status = UploadStatus.PENDING,
                    retryCount = p.retryCount
                )
                queue.add(task)
                tasks.add(task)
            }
            publishState()
            // processQueue only launches the loop, which then waits for this lock before polling.
            if (queue.isNotEmpty()) processQueue()
            FileLogger.i("CloudUploadQueueManager", "恢复上传任务 ${queue.size} 个")
        } catch (error: Exception) {
            FileLogger.e("CloudUploadQueueManager", "恢复上传队列失败", error)
        }
    }

    /**
     * 上传单个任务
     */
    suspend fun uploadTask(task: CloudUploadTask) {
        try {
            mutex.withLock {
                task.status = UploadStatus.UPLOADING
                task.uploadProgress = 0f
                publishState()
            }
            FileLogger.i("CloudUploadQueueManager", "开始上传任务: ${task.filename}")

            // 从磁盘加载照片数据
            if (task.photoData.isEmpty()) {
                task.photoData = fileFor(task.id).readBytes()
            }

            // 执行上传
            val success = uploader.uploadFrame(task.photoData, task.filename) { progress ->
                task.uploadProgress = progress
                // Each progress update publishes from a new coroutine, taking the lock without
                // holding up the uploader's callback.
                scope.launch { mutex.withLock { publishState() } }
            }

            // The pause is decided under the lock but taken after it is released, so other callers
            // are not blocked during the wait.
            var backoff = 0L
            mutex.withLock {
                if (success) {
                    task.status = UploadStatus.UPLOADED
                    task.uploadProgress = 1f
                    // 释放照片内存
                    val originalSize = task.photoData.size
                    task.photoData = ByteArray(0)
                    // With the cache file gone, publishState also drops this task from tasks.json.
                    fileFor(task.id).delete()
                    FileLogger.i("CloudUploadQueueManager", "任务上传成功: ${task.filename}, 已释放内存: ${originalSize / 1024}KB")
                } else {
                    task.status = UploadStatus.FAILED
                    task.retryCount++
                    task.errorMessage = "上传失败"
                    FileLogger.e("CloudUploadQueueManager", "任务上传失败: ${task.filename}")
                    // When the binding is no longer valid, the task stays FAILED and is not
                    // re-queued; its cache file remains, so it is persisted and re-queued on the
                    // next restore.
                    if (!BindingManager.getInstance(appContext).accessValidStateView.value) {
                        task.errorMessage = "手机绑定已失效"
                        FileLogger.w("CloudUploadQueueManager", "绑定失效，终止任务重试: ${task.filename}")
                    } else if (task.retryCount < 10) {
                        // 重新加入队列
                        FileLogger.i("CloudUploadQueueManager", "重新加入队列（第${task.retryCount}次重试）: ${task.filename}")
                        task.status = UploadStatus.PENDING
                        queue.add(task)
                        // The back-off grows linearly: after the third failure retryCount is 3, so
                        // the drain loop pauses 6000 ms before polling the next task.
                        backoff = task.retryCount * 2000L
                    } else {
                        // 重试次数超过上限，释放内存
                        val size = task.photoData.size
                        // The cache file is kept, so a restore re-queues the task with retryCount
                        // 10; its next failure makes it 11, which is not below 10, so it is not
                        // retried again.
                        task.photoData = ByteArray(0)
                        FileLogger.i("CloudUploadQueueManager", "达到最大重试次数，已释放内存: ${size / 1024}KB")
                    }
                }
                publishState()
            }
            if (backoff > 0L) delay(backoff)
        } catch (error: Exception) {
            FileLogger.e("CloudUploadQueueManager", "上传任务异常: ${task.filename}", error)
            mutex.withLock {
                task.status = UploadStatus.FAILED
                task.errorMessage = error.message
                publishState()
            }
        }
    }

    /** Keeps the photo in the upload folder and queues it. */
    suspend fun enqueue(bytes: ByteArray, filename: String) {
        mutex.withLock {
            // markNumber is left empty and originalName repeats filename.
            val task = CloudUploadTask(UUID.randomUUID().toString(), bytes, filename, "", filename, System.currentTimeMillis(), UploadStatus.PENDING)
            uploadDir.mkdirs()
            // The photo is written before the task is queued, so a restore after a crash can find
            // its file.
            fileFor(task.id).writeBytes(bytes)
            queue.add(task)
            tasks.add(task)
            publishState()
        }
        processQueue()
    }

    /**
     * 处理队列中的任务
     */
    private fun processQueue() {
        // Tasks added while a loop is running are picked up by that loop's next poll.
        if (uploadJob?.isActive == true) {
            FileLogger.i("CloudUploadQueueManager", "已有上传任务正在执行，跳过")
            return
        }
        uploadJob = scope.launch {
            while (true) {
                // uploadJob is cleared under the same lock as the empty poll, so an enqueue that
                // follows starts a new loop.
                val task = mutex.withLock { queue.poll().also { if (it == null) uploadJob = null } } ?: break
                uploadTask(task)
            }
            FileLogger.i("CloudUploadQueueManager", "队列上传完成")
        }
    }

    // 任务照片在上传目录中的缓存文件
    private fun fileFor(id: String): File = File(uploadDir, "$id.jpg")

    /**
     * 发布任务列表与统计信息，并持久化未完成任务的元数据
     */
    fun publishState() {
        // The published list holds copies, so later changes to a task's status or progress are not
        // made through the list already emitted.
        val newList = tasks.map { it.copy() }
        _tasksState.value = newList
        _tasksFlow.tryEmit(newList)
        val stats = QueueStats(
            totalTasks = tasks.size,
            pendingTasks = tasks.count { it.status == UploadStatus.PENDING },
            uploadingTasks = tasks.count { it.status == UploadStatus.UPLOADING },
            uploadedTasks = tasks.count { it.status == UploadStatus.UPLOADED },
            failedTasks = tasks.count { it.status == UploadStatus.FAILED },
            overallProgress = if (tasks.isEmpty()) 0f else tasks.sumOf { it.uploadProgress.toDouble() }.toFloat() / tasks.size
        )
        _statsState.value = stats

        uploadDir.mkdirs()
        // Only metadata is saved, for tasks not yet uploaded whose cached photo still exists;
        // status and photo bytes are not saved.
        val persisted = tasks
            .filter { it.status != UploadStatus.UPLOADED }
            .filter { fileFor(it.id).isFile }
            .map {
                PersistedCloudTask(
                    id = it.id,
                    filename = it.filename,
                    markNumber = it.markNumber,
                    originalName = it.originalName,
                    createdTime = it.createdTime,
                    retryCount = it.retryCount
                )
            }
        // Writing to a temporary file and renaming it means a partly written file never sits under
        // the tasks.json name.
        val tmp = File(uploadDir, "tasks.json.tmp")
        tmp.writeText(gson.toJson(persisted))
        if (!tmp.renameTo(tasksFile)) {
            FileLogger.e("CloudUploadQueueManager", "无法持久化上传队列元数据")
        }
        FileLogger.i("CloudUploadQueueManager", "队列状态更新: $stats")
    }
}
