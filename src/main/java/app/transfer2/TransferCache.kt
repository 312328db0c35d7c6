/*
 * Keeps an in-memory cache, per receiver, of delivered transfer tasks loaded from on-disk task
 * directories, and refreshes their dispatch state from the server. runCleanup drives this: it
 * loads the receiver's directory once, evicts finished or expired tasks, then polls the server for
 * at most one task per call. When that task's state changes, it writes the new state to the task's
 * dispatch.state file and publishes it on stateEventFlow. A per-receiver mutex keeps cleanups for
 * the same receiver from overlapping, and removeTasks leaves a dispatch.stopped marker so later
 * loads skip those tasks.
 */
package app.transfer2

import android.content.Context
import app.photo.util.DiagnosticUtil
import app.transfer2.TokenVerifier.getStringField
import app.transfer2.TokenVerifier.parseJson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

object TransferCache {
    /**
     * 24 hours; a task whose task.json is older than this is evicted on the next cleanup.
     */
    private const val TRANSFER_TTL_MS = 86_400_000L
    /**
     * Minimum gap before the same task is polled again.
     */
    private const val STATUS_POLL_INTERVAL_MS = 15_000L

    /**
     * A task reaching one of these states is evicted on the next cleanup.
     */
    private val TERMINAL_STATES = setOf("INDEXED", "DISCARDED", "NOT_FOUND")
    /**
     * Used with matches, so the whole text must fit; a trailing newline or a lowercase letter
     * fails.
     */
    private val DISPATCH_STATE_PATTERN = Regex("[A-Z_]{1,64}")
    private val tasksByDir = ConcurrentHashMap<String, ConcurrentHashMap<String, Candidate>>()
    private val scannedDirs = ConcurrentHashMap.newKeySet<File>()
    private val locks = ConcurrentHashMap<String, Mutex>()
    /**
     * tryEmit drops an update when the 32-slot buffer is full, and an update emitted with no
     * collectors is lost.
     */
    private val stateEvents = MutableSharedFlow<DispatchUpdate>(extraBufferCapacity = 32)
    val stateEventFlow: SharedFlow<DispatchUpdate> = stateEvents.asSharedFlow()

    /**
     * 查询服务端的派发状态；任务不存在时返回 NOT_FOUND，任务与本地记录不一致时返回 null。
     */
    suspend fun fetchRemoteState(
        client: PhoneTransferClient,
        task: Candidate,
    ): String? {
        // A response that is not a JSON object fails the cast and throws.
        val remote = try {
            client.requestRaw("GET", "/transfers/${task.taskId}") as JsonObject
        } catch (error: SecurityRequestRejectedException) {
            // Only this rejection code maps to NOT_FOUND, a terminal state; any other rejection
            // propagates to the caller.
            if (error.code == "TRANSFER_NOT_FOUND") {
                return "NOT_FOUND"
            }
            throw error
        }
        // Any mismatch with the local record yields null, so the caller leaves the cached state
        // untouched.
        if (getStringField(remote, "state") != "DELIVERED" ||
            getStringField(remote, "transfer_id") != task.taskId ||
            getStringField(remote, "manifest_sha256") != task.manifestSha
        ) {
            return null
        }
        // A missing or malformed dispatch_state becomes UNKNOWN rather than null, so it still
        // counts as a change.
        return getStringField(remote, "dispatch_state").takeIf(DISPATCH_STATE_PATTERN::matches)
            ?: "UNKNOWN"
    }

    /**
     * 每个任务目录只扫描一次，把其中有效的任务载入接收者的内存缓存。
     */
    private fun loadTasks(directory: File, receiver: String) {
        // add returns false for a directory already seen, so each directory is read at most once
        // per process and evicted tasks are not reloaded from disk.
        if (!scannedDirs.add(directory)) return
        val tasks = tasksFor(receiver)
        directory.listFiles().orEmpty().forEach { child ->
            val task = File(child, "task.json").takeIf(File::isFile) ?: return@forEach
            // Any parse or decode failure skips that child; putIfAbsent keeps an entry already in
            // memory.
            runCatching { parseCandidate(child, parseJson(task.readBytes(), false)) }
                .getOrNull()
                ?.let { tasks.putIfAbsent(it.taskId, it) }
        }
    }

    /**
     * 只接受带回执、未停止且清单含 template_id 的任务目录。
     */
    internal fun parseCandidate(directory: File, root: JsonObject): Candidate? {
        if (root.getAsJsonObject("receipt") == null) return null
        if (File(directory, "dispatch.stopped").exists()) return null
        // manifestSha below is hashed from these decoded bytes and later compared with the
        // server's manifest_sha256.
        val manifestBytes = DiagnosticUtil.decodeUrlSafeBase64(getStringField(root, "manifest_b64"), null)
        val manifest = parseJson(manifestBytes, false)
        manifest.get("template_id").takeIf { it != null && it !is JsonNull } ?: return null
        return Candidate(
            taskId = directory.name,
            manifestSha = DiagnosticUtil.sha256Base64(manifestBytes),
            deliveredAtMs = File(directory, "task.json").lastModified(),
            directory = directory,
            state = readDispatchState(directory),
            polledAt = 0L,
        )
    }

    internal fun tasksFor(receiver: String): ConcurrentHashMap<String, Candidate> =
        tasksByDir.computeIfAbsent(receiver) { ConcurrentHashMap() }

    /**
     * 只接受符合状态词格式的 dispatch.state 内容；非法持久化内容当作缺失。
     */
    internal fun readDispatchState(directory: File): String? =
        File(directory, "dispatch.state").takeIf(File::isFile)?.let { state ->
            state.readText().takeIf(DISPATCH_STATE_PATTERN::matches)
        }

    /**
     * Does nothing when another cleanup for the same receiver holds the lock, and reports no error
     * on failure.
     */
    suspend fun runCleanup(context: Context, client: PhoneTransferClient) {
        // Taken once before switching threads, so eviction and polling compare against the same
        // instant.
        val nowMs = System.currentTimeMillis()
        withContext(Dispatchers.IO) {
            val id = client.receiverId
            val lock = locks.computeIfAbsent(id) { Mutex() }
            if (!lock.tryLock()) return@withContext
            try {
                loadTasks(taskDir(context, id), id)
                val map = tasksFor(id)
                // A task with no state yet is kept unless it is past the TTL.
                map.values
                    .filter { it.state in TERMINAL_STATES || nowMs - it.deliveredAtMs > TRANSFER_TTL_MS }
                    .forEach { map.remove(it.taskId) }
                // Picks the least recently polled eligible task. Example: at nowMs 100000, a task
                // polled at 0 is eligible and one polled at 90000 is not (gap 10000 is below
                // 15000), so the first is chosen.
                val poll = map.values
                    .filter { nowMs - it.polledAt >= STATUS_POLL_INTERVAL_MS }
                    .minByOrNull { it.polledAt }
                if (poll != null) {
                    // Stamped before the request, so a failing task waits its interval instead of
                    // being picked first again.
                    map.replace(poll.taskId, poll.copy(polledAt = nowMs))
                    fetchRemoteState(client, poll)?.takeIf { it != poll.state }?.let { state ->
                        File(poll.directory, "dispatch.state").let {
                            TransferFiles.writeAtomically(
                                it,
                                state.toByteArray(Charsets.UTF_8)
                            )
                        }
                        map.replace(poll.taskId, poll.copy(state = state, polledAt = nowMs))
                        stateEvents.tryEmit(DispatchUpdate(poll.taskId, state))
                    }
                }
            } catch (failure: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the catch below.
                throw failure
            } catch (e: Exception) {
                // 后台刷新失败时静默忽略。
            } finally {
                lock.unlock()
            }
        }
    }

    internal fun taskDir(context: Context, receiver: String) =
        File(context.noBackupFilesDir, "transfer_v2/tasks/$receiver")

    internal fun removeTasks(context: Context, receiver: String, taskIds: ArrayList<String>) {
        taskIds.forEach { id ->
            tasksFor(receiver).remove(id)
            val directory = File(taskDir(context, receiver), id)
            // The marker makes parseCandidate reject this directory on any later load;
            // createNewFile leaves an existing marker as it is.
            if (directory.isDirectory) File(directory, "dispatch.stopped").createNewFile()
        }
    }
}
