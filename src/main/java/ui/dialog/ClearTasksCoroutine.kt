/*
 * Three suspend helpers clear upload tasks through the queue manager; each runs a ClearTasksLambda
 * inside executeSafely and logs once that returns, differing only in the integer third argument
 * and the log text.
 */
package ui.dialog

import com.example.paimalink.app.camera3.ClearTasksLambda
import app.camera3.UploadQueueManager
import com.example.paimalink.util.FileLogger

suspend fun clearSuccessTasks(repository: UploadQueueManager) {
    repository.executeSafely(ClearTasksLambda(repository, null, 1))
    FileLogger.i("UploadQueueDialog", "已清除完成任务")
}

suspend fun clearFailedTasks(repository: UploadQueueManager) {
    repository.executeSafely(ClearTasksLambda(repository, null, 2))
    FileLogger.i("UploadQueueDialog", "已清除失败任务")
}

suspend fun clearAllTasks(repository: UploadQueueManager) {
    repository.executeSafely(ClearTasksLambda(repository, null, 0))
    FileLogger.i("UploadQueueDialog", "已清除全部任务")
}
