/*
 * Function objects that back screen callbacks: applying a template choice, listing upload tasks in
 * a lazy list, and importing photos. Each captures its collaborators at construction and does its
 * slow work by launching into a given CoroutineScope, so invoke returns at once.
 */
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
import app.camera3.ImportedPhotoInfo
import app.camera3.ChosenOutcome
import app.camera.cache.GridPhotoItem
import app.transfer2.TemplateChoice
import app.transfer3.PhotoCacheManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ui.dialog.UploadQueueItems

/**
 * Handler for a chosen template; it updates the catalog controller synchronously and retransmits
 * only when the request carries task ids.
 */
internal class ScreenContentLambda(
    private val cropController: TemplateCatalogController,
    private val templateRequest: TemplatePickerRequest,
    private val templateScope: CoroutineScope,
    private val context: Context,
    private val templateChoice: UploadQueueManager
) : (TemplateChoice) -> Unit {
    override fun invoke(choice: TemplateChoice) {
        // The pending request is cleared, then the choice becomes the session's selection.
        cropController.catalogState.value = null
        cropController.applySelection(ChosenOutcome(choice))
        // With no task ids the choice is applied locally and nothing is launched.
        if (templateRequest.taskIds.isNotEmpty()) {
            templateScope.launch { retransmitTemplates(context, templateChoice, templateRequest.taskIds, choice) }
        }
    }
}

/**
 * Feeds upload tasks into a lazy list, one item per task in cropRequest order.
 */
internal class ScreenContentLambda1(
    private val cropRequest: List<UploadTask>,
    private val templateScope: CoroutineScope,
    private val templateChoice: UploadQueueManager,
    private val onTaskAction: ((String) -> Unit)?,
    private val gridSelection: List<String>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val gridIds = cropRequest
        // One UploadQueueItems instance is built per invoke and shared by every row's item lambda.
        val rows = UploadQueueItems(gridIds, templateScope, templateChoice, onTaskAction, gridSelection)
        // Each item calls rows with the item scope as receiver and the row index, so three tasks
        // give items 0, 1 and 2.
        scope.items(count = gridIds.size) { index -> with(rows) { this@items.invoke(index) } }
    }
}

internal class ScreenContentLambda2(
    private val scope: CoroutineScope,
    private val context: Context,
    private val cacheManager: PhotoCacheManager,
    private val gridPhotos: MutableState<List<GridPhotoItem>>,
    private val usbCameraSession: UsbCameraSession
) : (List<ImportedPhotoInfo>) -> Unit {
    override fun invoke(sourceItems: List<ImportedPhotoInfo>) {
        // Returns at once. The import runs in the launched coroutine, which gets the grid state.
        scope.launch { CoroutineTasks().importPhotos(sourceItems, context, cacheManager, gridPhotos, usbCameraSession) }
    }
}
