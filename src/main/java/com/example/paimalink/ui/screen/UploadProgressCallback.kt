package com.example.paimalink.ui.screen

import app.camera3.ChosenOutcome
import app.camera3.StaleOutcome
import app.camera3.TemplateSelection
import app.camera3.UploadTask
import app.transfer2.TemplateCatalog

/**
 * One-argument callbacks of the upload screens, picked by kind:
 * 4: a queue item's action on its task ([first] takes the task id).
 * 11: the session's template choice checked against a freshly loaded catalog ([second]): a chosen
 * template the PC no longer lists turns stale as TEMPLATE_UNAVAILABLE, one at another revision as
 * TEMPLATE_CHANGED; anything else stays.
 */
class UploadProgressCallback<T, R>(private val kind: Int, private val first: Any?, private val second: Any?) : (T) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: T): R = when (kind) {
        4 -> (first as (String) -> Unit)((p1 as UploadTask).id)
        11 -> {
            val selection = p1 as TemplateSelection
            val catalog = second as TemplateCatalog
            val chosen = (selection as? ChosenOutcome)?.choice
            val entry = chosen?.let { c -> catalog.templates.firstOrNull { it.templateId == c.templateId } }
            when {
                chosen == null -> selection
                entry == null -> StaleOutcome(chosen, "TEMPLATE_UNAVAILABLE")
                entry.revision != chosen.revision -> StaleOutcome(chosen, "TEMPLATE_CHANGED")
                else -> selection
            }
        }
        else -> throw IllegalArgumentException("UploadProgressCallback: kind $kind")
    } as R
}
