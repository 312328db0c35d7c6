/*
 * Carries the untyped task IDs for a template picker request.
 */
package app.camera3

data class TemplatePickerRequest(
    val taskIds: List<Any>
)
