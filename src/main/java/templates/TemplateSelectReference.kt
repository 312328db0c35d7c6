package templates

import app.camera3.TemplateCatalogController
import app.camera3.TemplatePickerRequest
import app.camera3.UploadTask

/** The upload-queue dialog's template tap: opens the template picker to reselect the template of that task. */
class TemplateSelectReference(private val controller: TemplateCatalogController) : (UploadTask) -> Unit {
    override fun invoke(task: UploadTask) {
        controller.catalogState.value = TemplatePickerRequest(listOf(task.id))
    }
}
