package ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera3.QueueStats
import app.camera3.UploadQueueManager
import app.camera3.UploadStatus
import app.camera3.UploadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Running tasks first, then waiting, failed and sent ones; newest first within each. */
class QueueTaskComparator : Comparator<UploadTask> {
    private fun rank(status: UploadStatus) = when (status) {
        UploadStatus.UPLOADING -> 0
        UploadStatus.PENDING, UploadStatus.NOT_UPLOADED -> 1
        UploadStatus.FAILED -> 2
        UploadStatus.UPLOADED -> 3
    }

    override fun compare(a: UploadTask, b: UploadTask): Int =
        compareValuesBy(a, b, { rank(it.status) }, { -it.createdTime })
}

@Composable
internal fun QueueStatsText(stats: QueueStats) {
    Text("传输队列（共${stats.total}，待传${stats.pending}，上传中${stats.uploading}，成功${stats.uploaded}，失败${stats.failed}）", fontSize = 15.sp)
}

@Composable
internal fun QueueToggleLabel(manager: UploadQueueManager) {
    Text(if (!manager.isPaused && manager.isRunning()) "暂停" else "继续", fontSize = 13.sp)
}

/** The queue dialog's body: the templates in use, one row per task, and the clear buttons. */
@Composable
internal fun UploadQueueDialogContent(
    templateNames: List<String>,
    sortedTasks: List<UploadTask>,
    scope: CoroutineScope,
    manager: UploadQueueManager?,
    onSelect: ((UploadTask) -> Unit)?,
    queueTasks: List<UploadTask>,
    queueStats: QueueStats,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (templateNames.isNotEmpty()) {
            val nameLine = UploadQueueItemText(remember(templateNames) { mutableStateOf(templateNames) })
            LazyColumn(Modifier.heightIn(max = 80.dp)) { items(templateNames.size) { with(nameLine) { invoke(it) } } }
        }
        if (manager == null || sortedTasks.isEmpty()) {
            Text("队列为空", color = Color.Gray, fontSize = 12.sp)
            return@Column
        }
        // The row actions name their task by id; the selection hands the task itself on.
        val select = onSelect?.let { pick -> { id: String -> queueTasks.firstOrNull { it.id == id }?.let(pick); Unit } }
        val rows = UploadQueueItems(sortedTasks, scope, manager, select, templateNames)
        LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(sortedTasks.size) { with(rows) { invoke(it) } }
        }
        if (queueStats.total > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(onClick = { scope.launch { clearSuccessTasks(manager) } }) { with(UploadQueueLabel.clearSuccessLabel) { Content() } }
                Button(onClick = { scope.launch { clearFailedTasks(manager) } }) { with(UploadQueueLabel.clearFailedLabel) { Content() } }
                Button(onClick = { scope.launch { clearAllTasks(manager) } }) { with(UploadQueueLabel.clearAllLabel) { Content() } }
            }
        }
    }
}
