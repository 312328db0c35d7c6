/*
 * Renders one upload task as a row: file name, mark number, optional template name and a colored
 * status line on the left, with action buttons on the right. Status text and color are chosen from
 * the ordinal of the task status, and for ordinal 2 also from the template, reassignment, error
 * and computer-side dispatch fields. The caller supplies the callbacks; each button passes this
 * row's task back to them.
 */
package ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.camera3.UploadStatus
import app.camera3.UploadTask

@Composable
fun ColumnScope.UploadTaskItemContent(
    task: UploadTask,
    retryEnabled: Boolean,
    onRetry: ((UploadTask) -> Unit)?,
    onReselect: (UploadTask) -> Unit,
    onRemove: (UploadTask) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight of 1 makes this column take all width the button row leaves, so long text is
        // cut off instead of pushing the buttons out of view.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = task.filename,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "标记:${task.markNumber}",
                    color = Color.Gray,
                    fontSize = 10.sp
                )
                // Copied to a local so the null check can smart-cast it.
                val templateName = task.templateName
                if (templateName != null) {
                    Text(
                        text = "模板:" + templateName,
                        color = Color.Gray,
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // Branches on the ordinal, not on named constants, so the mapping depends on the
                // declaration order of the UploadStatus constants; any other ordinal throws.
                val text = when (task.status.ordinal) {
                    // An error message, when present, replaces the waiting text even at ordinal 0.
                    0 -> task.errorMessage ?: "等待上传"
                    1 -> "上传中"
                    // The checks run in order: a null templateId reports success even if
                    // reassignedTo is set, and an error message outranks the dispatch state.
                    // Example: templateId set, reassignedTo null, errorMessage null and
                    // dispatchState "INDEXED" gives the received-and-processing text.
                    2 -> when {
                        task.templateId == null -> "✓ 成功"
                        task.reassignedTo != null -> "已重选模板并重传"
                        // Otherwise describe the state reported by the computer side
                        else -> task.errorMessage ?: when (task.dispatchState) {
                            // A null dispatch state and "PENDING" show the same sent text, and any
                            // unlisted state falls to the final generic branch.
                            null -> "已发送到电脑"
                            "DISCARDED" -> "电脑端已放弃该任务，请重新选择模板后重传"
                            "INDEXED" -> "电脑已接收，处理中"
                            "TEMPLATE_CHANGED" -> "模板已被修改，请重新选择模板后重传"
                            "PENDING" -> "已发送到电脑"
                            "TEMPLATE_UNAVAILABLE" -> "模板已停用，请重新选择模板后重传"
                            "NOT_FOUND" -> "电脑端已无此任务记录"
                            else -> "已接收，等待电脑端处理"
                        }
                    }
                    // Ordinal 3 always gets the cross prefix, followed by the error message or a
                    // generic failure word.
                    3 -> "✗ " + (task.errorMessage ?: "失败")
                    else -> throw NoWhenBranchMatchedException()
                }
                val color = when (task.status.ordinal) {
                    0 -> Color.Blue
                    1 -> Color(0xFFFFA940L)
                    // At ordinal 2 the color follows retryEnabled rather than the text, so a task
                    // the caller marks retryable shows in red.
                    2 -> if (retryEnabled) Color.Red else Color(0xFF4CAF50L)
                    3 -> Color.Red
                    else -> throw NoWhenBranchMatchedException()
                }
                // Shares the inner row's width with the mark and template texts and may wrap to
                // three lines before being cut off.
                Text(
                    text = text,
                    modifier = Modifier.weight(1f),
                    color = color,
                    fontSize = 10.sp,
                    fontWeight = if (task.status == UploadStatus.UPLOADING) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The retry button needs both the flag and a callback; without either, a FAILED task
            // gets the reselect button instead, and other statuses get neither.
            if (retryEnabled && onRetry != null) {
                // Keyed on the callback and the task, so the same click lambda is reused across
                // recompositions until one of them changes.
                val onRetryClick = remember(onRetry, task) { { onRetry(task) } }
                Button(
                    onClick = onRetryClick,
                    modifier = Modifier.height(28.dp).widthIn(min = 45.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50L)),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(text = "重试", fontSize = 10.sp)
                }
            } else if (task.status == UploadStatus.FAILED) {
                val onReselectClick = remember(onReselect, task) { { onReselect(task) } }
                Button(
                    onClick = onReselectClick,
                    modifier = Modifier.height(28.dp).widthIn(min = 45.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50L)),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(text = "重选模板", fontSize = 10.sp)
                }
            }
            // The remove button is shown for every task, whatever its status or retry flag.
            val onRemoveClick = remember(onRemove, task) { { onRemove(task) } }
            Button(
                onClick = onRemoveClick,
                modifier = Modifier.height(28.dp).widthIn(min = 45.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6B6BL)),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text(text = "删除", fontSize = 10.sp)
            }
        }
    }
}
