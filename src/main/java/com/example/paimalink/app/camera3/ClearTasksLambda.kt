package com.example.paimalink.app.camera3

import app.camera3.UploadQueueManager
import app.camera3.UploadStatus

/**
 * Clears tasks from the queue dialog, run under the queue's lock (executeSafely): kind 1 the
 * uploaded ones, 2 the failed ones, any other kind all of them. Returns how many were removed.
 */
class ClearTasksLambda(private val manager: UploadQueueManager, private val extra: Any?, private val kind: Int) : suspend () -> Int {
    override suspend fun invoke(): Int {
        val selected = manager.snapshot().filter {
            when (kind) {
                1 -> it.status == UploadStatus.UPLOADED
                2 -> it.status == UploadStatus.FAILED
                else -> true
            }
        }
        selected.forEach { it.uploadJob?.cancel() }
        return manager.cancelTasks(selected, false)
    }
}
