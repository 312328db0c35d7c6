/*
 * Draws one upload task row of a lazy list, builds retry, cancel and optional extra callbacks, and
 * passes them with the task to UploadTaskItem.
 */
package ui.dialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.camera3.UploadQueueManager
import app.camera3.UploadTask
import com.example.paimalink.ui.screen.UploadProgressCallback
import kotlinx.coroutines.CoroutineScope

class UploadQueueItems(
    private val tasks: List<UploadTask>,
    private val scope: CoroutineScope,
    private val repository: UploadQueueManager,
    private val extraAction: ((String) -> Unit)?,
    private val extraItems: List<String>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val task = tasks[index]
        // Keying remember on scope and repository keeps the same handlers across recompositions
        // and rebuilds them only when either one changes.
        val retry = remember(scope, repository) { TaskActionHandler(0, scope, repository) }
        val cancel = remember(scope, repository) { TaskActionHandler(1, scope, repository) }
        // When extraAction is null, no callback is built and the row gets an empty lambda instead.
        val extra = extraAction?.let { action ->
            remember(action, extraItems) { UploadProgressCallback<UploadTask, Unit>(4, action, extraItems) }
        }
        UploadTaskItem(task, { retry(it.id) }, { cancel(it.id) }, extra ?: {})
    }
}
