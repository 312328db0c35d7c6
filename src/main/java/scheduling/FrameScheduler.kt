package scheduling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timeline.TimelineEntry

/** Hands each scheduled entry to [onDue] once its delay has passed, on [scope]. */
class FrameScheduler(private val scope: CoroutineScope, private val onDue: suspend (TimelineEntry) -> Unit) {
    fun schedule(entry: TimelineEntry, delayMillis: Long) {
        scope.launch {
            delay(delayMillis)
            onDue(entry)
        }
    }
}
