package app.template

import app.camera3.ChosenOutcome
import app.camera3.StaleOutcome
import app.camera3.TemplateSelection

/**
 * The PC refused a template revision (code TEMPLATE_CHANGED or TEMPLATE_UNAVAILABLE): a choice
 * of that template at that revision becomes stale; any other selection stays as it is.
 */
class TemplateInvalidation(
    private val templateId: String,
    private val templateRevision: String,
    private val code: String,
) : (TemplateSelection) -> TemplateSelection {
    override fun invoke(selection: TemplateSelection): TemplateSelection {
        val choice = (selection as? ChosenOutcome)?.choice ?: return selection
        return if (choice.templateId == templateId && choice.revision == templateRevision) StaleOutcome(choice, code) else selection
    }
}
