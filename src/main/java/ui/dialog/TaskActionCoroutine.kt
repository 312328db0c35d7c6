/*
 * Suspend helpers act on one upload task by id: retry calls retryTask directly, cancel runs a
 * MultiStepSuspendLambda, and both go through executeSafely before logging the id.
 */
package ui.dialog

import app.camera3.UploadQueueManager
import com.example.paimalink.ui.screen.MultiStepSuspendLambda
import com.example.paimalink.util.FileLogger

suspend fun retryUploadTask(repository: UploadQueueManager, taskId: String) {
    repository.executeSafely { repository.retryTask(taskId) }
    FileLogger.i("UploadQueueDialog", "重试任务: $taskId")
}

suspend fun cancelUploadTask(repository: UploadQueueManager, taskId: String) {
    repository.executeSafely { MultiStepSuspendLambda(12, repository, taskId).run() }
    FileLogger.i("UploadQueueDialog", "取消任务: $taskId")
}
