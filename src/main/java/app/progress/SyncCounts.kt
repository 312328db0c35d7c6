package app.progress

import app.camera3.PhotoTransferState
import app.camera3.UploadStatus
import app.camera3.UploadTask

/**
 * The transfer state of each photo key: key presses still being prepared (submitting), tasks
 * waiting and uploading, the running upload's progress, and whether the photo's latest task
 * failed. Keys with none of these are left out.
 */
fun syncCounts(tasks: List<UploadTask>, submitting: Map<String, Int>): Map<String, PhotoTransferState> {
    val byKey = tasks.groupBy { it.displayName }
    return (byKey.keys + submitting.keys).mapNotNull { key ->
        val keyTasks = byKey[key].orEmpty()
        val state = PhotoTransferState(
            submitting = submitting[key] ?: 0,
            queued = keyTasks.count { it.status == UploadStatus.PENDING },
            uploading = keyTasks.count { it.status == UploadStatus.UPLOADING },
            progress = keyTasks.firstOrNull { it.status == UploadStatus.UPLOADING }?.progress,
            failed = keyTasks.maxByOrNull { it.createdTime }?.status == UploadStatus.FAILED,
        )
        if (state.hasPendingTransfers() || state.failed) key to state else null
    }.toMap()
}
