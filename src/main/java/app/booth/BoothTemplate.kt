/*
 * Describes a booth template's background size, frames, optional image URLs and revision.
 */
package app.booth

data class BoothTemplate(
    val id: String,
    val name: String,
    val revision: Int,
    val backgroundWidth: Int,
    val backgroundHeight: Int,
    val frames: ArrayList<BoothFrame>,
    val backgroundUrl: String?,
    val thumbnailUrl: String?
) {
    /**
     * The key changes whenever revision changes, even when the id stays the same.
     */
    fun toCacheKey(): BackgroundCacheKey = BackgroundCacheKey(id, revision)
}
