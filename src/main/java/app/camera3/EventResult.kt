/*
 * Holds the outcome of handling camera events: photos added, handles removed, rating changes, UI
 * flags and the connection generation they belong to. It also has a helper that picks one rating
 * for a grid photo from the shot-level updates.
 */
package app.camera3

import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoKeyUtils

data class EventResult(
    val newPhotos: List<GridPhotoItem> = emptyList(),
    val removedHandles: Set<String> = emptySet(),
    val ratingUpdates: Map<String, Int> = emptyMap(),
    val ratingIdentityUpdates: Map<String, RatingKey> = emptyMap(),
    val ratingShots: Map<String, List<RatedShot>> = emptyMap(),
    val ratingShotUpdates: Map<RatedShot, Int> = emptyMap(),
    val shouldShowSyncIndicator: Boolean? = null,
    val shouldResetFetchingFlag: Boolean = false,
    val showToast: String? = null,
    val connectionGeneration: Long = 0L
) {
    /**
     * Looks only at updates for the photo's object handle. It returns an exact captureDate match
     * first. Otherwise it returns the last entry in map order that PhotoKeyUtils.isCloseInTime
     * accepts, or null if none does.
     */
    fun resolveRating(photo: GridPhotoItem): Int? {
        val shouldShot = photo.captureDate
        val candidates = ratingShotUpdates.filterKeys { it.objectHandle == photo.objectHandle }
        // An exact timestamp match wins even when a close-in-time entry appears later.
        candidates.entries.firstOrNull { it.key.captureDate == shouldShot }?.let { return it.value }
        // 优先匹配同一张文件的近期评分更新，避免误落到更早或时间差最小的旧评分事件上。
        return candidates.entries
            .filter { entry ->
                val eventTime = entry.key.captureDate
                PhotoKeyUtils.isCloseInTime(shouldShot, eventTime)
            }
            .lastOrNull()
            ?.value
    }
}
