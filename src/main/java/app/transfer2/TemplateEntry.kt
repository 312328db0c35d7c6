/*
 * Describes one template's pixel size, frame count, paper label and printer availability counts.
 */
package app.transfer2

data class TemplateEntry(
    val templateId: String,
    val revision: String,
    val name: String,
    val frameCount: Int,
    val widthPx: Int,
    val heightPx: Int,
    val paperLabel: String,
    val printersTotal: Int,
    val printersOnline: Int,
)
