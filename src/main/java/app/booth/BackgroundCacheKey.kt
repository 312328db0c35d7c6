/*
 * Identifies a cached template background by template id and revision.
 */
package app.booth

data class BackgroundCacheKey(
    val templateId: String,
    val revision: Int
)
