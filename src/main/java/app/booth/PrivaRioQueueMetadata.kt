/*
 * Holds queue metadata: preset, optional template id and revision, size, copies, layout.
 */
package app.booth

data class PrivaRioQueueMetadata(
    val presetId: String,
    val templateId: String?,
    val templateRevision: Int?,
    val width: Int,
    val height: Int,
    val copies: Int,
    val layout: String?
)
