/*
 * Turns retry or cancel into a plain (String) -> Unit callback that UI code can call with a task
 * id.
 */
package ui.dialog

import app.camera3.UploadQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TaskActionHandler(
    private val mode: Int,
    private val scope: CoroutineScope,
    private val repository: UploadQueueManager
) : (String) -> Unit {
    // Mode 0 retries the task, any other mode cancels it
    override fun invoke(taskId: String) {
        when (mode) {
            0 -> scope.launch {
                retryUploadTask(
                    repository,
                    taskId
                )
            }

            else -> scope.launch {
                cancelUploadTask(
                    repository,
                    taskId
                )
            }
        }
    }
}
