/*
 * Compose-side helpers: one restores a save target and then resets the controller's restore state,
 * one fills a produceState map with timestamps loaded on the IO dispatcher, and one runs a block
 * only when a flag is clear.
 */
package app.camera.session

import androidx.compose.runtime.ProduceStateScope
import app.transfer3.LoadTimestampsCoroutine
import app.transfer3.PhotoCacheManager
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SaveTargetController.restoreInScope(): Boolean {
    var consumed = true
    // The finally block clears the restore fields and consumes any pending work even if
    // restoreIfNeeded throws.
    val saved = try {
        restoreIfNeeded(false)
    } finally {
        originalTarget = null
        lastKey = null
        targetState.value = null
        restorePending = false
        if (pending) {
            consumed = consumePending()
        }
    }
    // Both steps must succeed: with saved true and consumePending false the result is false. With
    // nothing pending, consumed stays true.
    return saved && consumed
}

internal suspend fun ProduceStateScope<Map<String, LocalDateTime>>.loadTimestamps(
    isScrolling: Boolean,
    photoCacheManager: PhotoCacheManager
) {
    // When not scrolling, the state becomes an empty map; only while scrolling are timestamps
    // loaded.
    value = if (!isScrolling) {
        emptyMap()
    } else {
        // The cast lets LoadTimestampsCoroutine be passed as the block withContext runs on
        // Dispatchers.IO.
        withContext(Dispatchers.IO, LoadTimestampsCoroutine(photoCacheManager, null, 0) as suspend CoroutineScope.() -> Map<String, LocalDateTime>)
    }
}

/**
 * Runs [block] on [item] unless [isScrolling] is set.
 */
internal suspend fun <T> runUnlessFlagged(
    isScrolling: Boolean,
    item: T,
    block: suspend (T) -> Unit
) {
    if (!isScrolling) block(item)
}
