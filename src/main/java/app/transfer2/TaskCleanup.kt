/*
 * Marks the given tasks as cancelled in every receiver directory under transfer_v2/tasks by
 * writing flag files and deleting the stored photo.
 */
package app.transfer2

import android.content.Context
import java.io.File
import java.util.UUID

class TaskCleanup(private val context: Context, private val taskIds: List<String>, private val silent: Boolean) {

    fun run(){
        // A missing or unreadable root gives an empty array, so nothing is done.
        val roots = File(context.noBackupFilesDir, "transfer_v2/tasks").listFiles() ?: emptyArray()
        taskIds.forEach { taskId ->
            if (runCatching { UUID.fromString(taskId).toString() }.getOrNull() != taskId) return@forEach
            roots.forEach { root ->
                val task = File(root, taskId)
                if (task.isDirectory) {
                    // cancel.silent is written before cancel.flag, so any reader that sees the
                    // flag already sees the silent marker.
                    if (silent) TransferFiles.writeAtomically(File(task, "cancel.silent"), byteArrayOf(1))
                    TransferFiles.writeAtomically(File(task, "cancel.flag"), byteArrayOf(1))
                    File(task, "photo.bin").delete()
                }
            }
        }
    }
}
