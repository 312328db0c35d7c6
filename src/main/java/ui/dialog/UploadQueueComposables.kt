/*
 * Shows the upload queue in a dialog and draws each task as a colored card. UploadQueueDialog
 * returns early when hidden, loads template names from the manager, sorts the tasks, and passes
 * names, sorted and unsorted tasks, stats, a coroutine scope and the manager to
 * UploadQueueDialogContent. The confirm slot is filled only when a manager exists. UploadTaskItem
 * picks a background from the task status and hands rendering to UploadTaskItemContent.
 */
package ui.dialog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.camera3.QueueStats
import app.camera3.UploadQueueManager
import app.camera3.UploadStatus
import app.camera3.UploadTask

/**
 * 上传队列对话框
 */
@Composable
fun UploadQueueDialog(
    visible: Boolean,
    manager: UploadQueueManager?,
    queueTasks: List<UploadTask>,
    queueStats: QueueStats,
    onDismiss: () -> Unit,
    onSelect: ((UploadTask) -> Unit)?,
) {
    // Returning before any remember call drops the dialog's state while it is hidden, so template
    // names reload each time it reopens.
    if (!visible) return

    // Keyed on manager, so a new manager resets the list to empty until its names load.
    var templateNames by remember(manager) { mutableStateOf(emptyList<String>()) }

    LaunchedEffect(manager) {
        // A null manager yields an empty list through orEmpty.
        templateNames = manager?.loadTemplateNames().orEmpty()
    }

    val scope = rememberCoroutineScope()

    // Sorting reruns on every recomposition.
    val sortedTasks = queueTasks.sortedWith(QueueTaskComparator())

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { if (manager != null) UploadQueueContent(manager, onDismiss) },
        title = { QueueStatsText(queueStats) },
        text = {
            UploadQueueDialogContent(
                templateNames = templateNames,
                sortedTasks = sortedTasks,
                scope = scope,
                manager = manager,
                onSelect = onSelect,
                queueTasks = queueTasks,
                queueStats = queueStats,
            )
        },
    )
}

/**
 * 上传任务项组件
 */
@Composable
internal fun UploadTaskItem(
    task: UploadTask,
    onRemove: (UploadTask) -> Unit,
    onRetry: (UploadTask) -> Unit,
    onReselect: (UploadTask) -> Unit,
) {
    val isTemplateUnusable = task.isTemplateUnusable

    // Used as an expression, this when must cover every UploadStatus, so a new status needs a
    // branch here.
    val cardColor = when (task.status) {
        UploadStatus.PENDING, UploadStatus.NOT_UPLOADED -> Color(0xFFE3F2FD)
        UploadStatus.UPLOADING -> Color(0xFFFFF3E0)
        UploadStatus.UPLOADED -> {
            // 模板不可用时使用不同的颜色提示
            if (isTemplateUnusable) Color(0xFFFFEBEE) else Color(0xFFE8F5E9)
        }
        // Shares the reddish tone with an uploaded task whose template is unusable.
        UploadStatus.FAILED -> Color(0xFFFFEBEE)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardColor),
    ) {
        UploadTaskItemContent(task, isTemplateUnusable, onReselect, onRemove, onRetry)
    }
}
