/*
 * A callable job that writes the manager's task queue through one preferences editor. The
 * constructor flags choose a blocking commit or an async apply, and whether the repository adds
 * its own snapshot writes to that same editor.
 */
package app.camera3

import com.example.paimalink.util.FileLogger

// 将传输任务队列（全部任务与待上传任务）持久化到 SharedPreferences
class QueueSaveTask(
    private val commitSync: Boolean,
    private val manager: UploadQueueManager,
    private val refreshSnapshot: Boolean
) : () -> Unit {
    override fun invoke() {
        if (commitSync) {
            // Only synchronous saves run the manager's validity check first.
            manager.checkValid()
        }
        // An inactive manager skips saving entirely.
        if (manager.isActive) {
            try {
                val allJson = manager.gson.toJson(manager.tasks.map { task: UploadTask -> task.toTaskSnapshot() })
                // Only PENDING and UPLOADING tasks go to pending_tasks. Finished or failed tasks
                // are kept only in all_tasks.
                val allTasks = manager.tasks.filter { task: UploadTask -> task.status === UploadStatus.PENDING || task.status === UploadStatus.UPLOADING }.map { task: UploadTask -> task.toTaskSnapshot() }
                val pendingJson = manager.gson.toJson(allTasks)
                val editor = manager.prefs.edit().putString("all_tasks", allJson).putString("pending_tasks", pendingJson)
                if (refreshSnapshot) {
                    // The repository shares the editor, so its writes land in the same commit or
                    // apply.
                    manager.repository.l(editor, manager.tasks)
                }
                if (commitSync) {
                    // A false result from commit() becomes an IllegalStateException, which the
                    // catch rethrows.
                    check(editor.commit()) { "保存传输任务失败" }
                } else {
                    editor.apply()
                }
                FileLogger.i("UploadQueueManager", "队列已保存到存储，总任务数: ${manager.tasks.size}, 待上传任务数: ${allTasks.size}")
            } catch (e: Exception) {
                FileLogger.e("UploadQueueManager", "保存队列失败: ${e.message}", e)
                // Synchronous callers see failures, while async saves only log them.
                if (commitSync) throw e
            }
        }
    }
}
