/*
 * Draws the upload queue dialog's action row: a toggle button that flips manager.isPaused and a
 * close button that calls onDismiss. The toggle's click branch and its color both test the same
 * condition: running and not paused. That gives an orange pause action, otherwise a green resume
 * action. Each change is logged under two tags.
 */
package ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.paimalink.util.FileLogger
import app.camera3.UploadQueueManager

@Composable
internal fun UploadQueueContent(
    manager: UploadQueueManager,
    onDismiss: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = {
                // Pause a running queue, otherwise resume it
                if (!manager.isPaused && manager.isRunning()) {
                    manager.isPaused = true
                    FileLogger.i("UploadQueueManager", "队列已暂停")
                    FileLogger.i("UploadQueueDialog", "队列已暂停")
                } else {
                    // A queue that is not running also takes this branch, so the click only clears
                    // isPaused.
                    manager.isPaused = false
                    FileLogger.i("UploadQueueManager", "队列已恢复")
                    FileLogger.i("UploadQueueDialog", "队列已恢复")
                }
            },
            modifier = Modifier.weight(1f).height(36.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (!manager.isPaused && manager.isRunning()) Color(0xFFFFA940) else Color(0xFF4CAF50)
            )
        ) { QueueToggleLabel(manager) }
        Button(
            onClick = onDismiss,
            modifier = Modifier.weight(1f).height(36.dp)
        ) { UploadQueueLabel.closeLabel.run { Content() } }
    }
}
