package app.ui.transfer

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.camera.CoroutineTasks
import app.camera3.TemplateCatalogController
import app.camera3.TemplatePickerRequest
import app.camera3.UploadQueueManager
import app.camera3.UploadTask
import app.camera.cache.GridPhotoItem
import app.transfer2.TemplateChoice
import app.transfer3.PhotoCacheManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ui.dialog.UploadQueueItems

/**
 * Runs when a template is chosen. It updates the selected entry and then reapplies the choice to
 * the queued tasks.
 */
internal class ScreenContentLambda(
    private val cropController: TemplateCatalogController,
    private val templateRequest: TemplatePickerRequest,
    private val templateScope: CoroutineScope,
    private val context: Context,
    private val templateChoice: UploadQueueManager
) : (TemplateChoice) -> Unit {
    override fun invoke(choice: TemplateChoice) {
        // The pending template is cleared even when no template is selected.
        cropController.pendingTemplate.set(null)
        val selectedId = cropController.selectedTemplateId
        // With no selected id the store is left untouched, but queued tasks still get the choice.
        if (selectedId != null) {
            cropController.templateStore.updateEntry(selectedId) { choice }
        }
        // With an empty task id list, nothing is launched.
        if (templateRequest.taskIds.isNotEmpty()) {
            templateScope.launch { retransmitTemplates(context, templateChoice, templateRequest.taskIds, choice) }
        }
    }
}

internal class ScreenContentLambda1(
    private val cropRequest: List<UploadTask>,
    private val templateScope: CoroutineScope,
    private val templateChoice: UploadQueueManager,
    private val onTaskAction: ((String) -> Unit)?,
    private val gridSelection: List<String>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val gridIds = cropRequest
        // Adds one lazy row per task status, in the order given.
        val rows = UploadQueueItems(gridIds, templateScope, templateChoice, onTaskAction, gridSelection)
        scope.items(count = gridIds.size) { index -> with(rows) { this@items.invoke(index) } }
    }
}

internal class ScreenContentLambda2(
    private val scope: CoroutineScope,
    private val context: Context,
    private val cacheManager: PhotoCacheManager,
    private val loadingPhaseState: MutableState<String?>,
    private val usbCameraSession: UsbCameraSession
) : (List<GridPhotoItem>) -> Unit {
    override fun invoke(sourceItems: List<GridPhotoItem>) {
        // Returns at once. The load runs in the launched coroutine, which gets loadingPhaseState.
        scope.launch(CoroutineTasks(sourceItems, context, cacheManager, loadingPhaseState, usbCameraSession, null))
    }
}
