/*
 * Describes a chosen template. Construction throws IllegalArgumentException unless the id and
 * revision both match namePattern.
 */
package app.transfer2

data class TemplateChoice(
    val templateId: String,
    val revision: String,
    val name: String,
    val frameCount: Int,
) {
    init {
        require(FileNamePatterns.namePattern.matches(templateId) && FileNamePatterns.namePattern.matches(revision)) { "TEMPLATE_CHOICE_INVALID" }
    }
}
