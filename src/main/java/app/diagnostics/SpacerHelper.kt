package app.diagnostics

import java.util.EnumMap
import java.util.concurrent.atomic.AtomicLong

/** Process-wide photo event counts (by [PhotoEventCounter]) and the time of the last emitted one. */
object SpacerHelper {
    val counts: Map<PhotoEventCounter, AtomicLong> =
        EnumMap<PhotoEventCounter, AtomicLong>(PhotoEventCounter::class.java).apply {
            PhotoEventCounter.entries.forEach { put(it, AtomicLong()) }
        }

    /** Wall-clock ms of the last emitted photo event, 0 before the first. */
    val lastEmittedAt = AtomicLong(0L)

    fun increment(counter: PhotoEventCounter): Long = counts.getValue(counter).incrementAndGet()
}
