/*
 * Holds a revision string together with its list of template entries.
 */
package app.transfer2

data class TemplateCatalog(
    val revision: String,
    val templates: List<TemplateEntry>,
)
