/*
 * Wraps a TemplateEntry as one kind of PickResult, compared by value.
 */
package app.ui.transfer

import app.transfer2.TemplateEntry

data class Template(val entry: TemplateEntry) : PickResult
