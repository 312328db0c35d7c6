// AbortFlowException is internal to kotlinx.coroutines.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.transfer

import androidx.compose.runtime.MutableState
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoIdentity
import app.ui.transfer.LongValueHolder
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.internal.AbortFlowException
import transfer.TransferViewModel
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Flow collector shared by several operators; [mode] picks the behaviour. */
class MultiCollector : FlowCollector<Any?> {
    /**
     * Selects the branch in emit; any mode other than 0 through 5 takes the photo-grouping branch.
     */
    private val mode: Int
    /**
     * Its type differs per mode: a downstream collector, a string, a Ref or a predicate, and each
     * branch casts it accordingly.
     */
    private val target: Any?
    private val source: Any?

    constructor(mode: Int, target: Any?, source: Any?) {
        this.mode = mode
        this.target = target
        this.source = source
    }

    /**
     * Fills the same fields as the other constructor, only with source first and target typed as a
     * collector.
     */
    constructor(source: Any?, target: FlowCollector<Any?>, mode: Int) {
        this.mode = mode
        this.source = source
        this.target = target
    }

    /** Sends [SharingCommand.START] once, as soon as there is a subscriber. */
    suspend fun emitStartOnFirstSubscriber(subscriptionCount: Int) {
        // A count of zero sends nothing; the BooleanRef in source stays true after the first
        // START, so later counts emit nothing more.
        if (subscriptionCount > 0) {
            val started = source as Ref.BooleanRef
            if (!started.element) {
                started.element = true
                (target as FlowCollector<SharingCommand>).emit(SharingCommand.START)
            }
        }
    }

    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                // Forwards only values equal to the expected identity; a null expected value
                // forwards nothing.
                val identity = value as PhotoIdentity?
                val expected = source as PhotoIdentity?
                if (expected != null && identity == expected) {
                    (target as FlowCollector<Any?>).emit(value)
                }
            }
            1 -> {
                // Increments the counter in source each time the emitted string equals target.
                val text = value as String?
                val counter = source as MutableState<Int>
                if (text == target as String?) {
                    counter.value = counter.value + 1
                }
            }
            2 -> {
                // Counts changes: the holder grows by one when the first or second element differs
                // from the previous triple, or the third goes from false to true; the first value
                // only sets the baseline.
                val current = value as Triple<*, *, *>
                val lastRef = target as Ref.ObjectRef<Triple<*, *, *>?>
                val previous = lastRef.element
                if (previous != null &&
                    (previous.first != current.first ||
                        previous.second != current.second ||
                        !(previous.third as Boolean) && current.third as Boolean)
                ) {
                    (source as LongValueHolder).value += 1L
                }
                lastRef.element = current
            }
            3 -> {
                // Forwards values while the predicate holds; the first failing value aborts
                // collection and is not forwarded.
                val predicate = source as suspend (Any?) -> Boolean
                if (predicate(value)) {
                    (target as FlowCollector<Any?>).emit(value)
                } else {
                    throw AbortFlowException(this)
                }
            }
            4 -> {
                // Stores the first value matching the predicate into the ObjectRef and aborts;
                // non-matching values are dropped.
                val predicate = target as suspend (Any?) -> Boolean
                if (predicate(value)) {
                    (source as Ref.ObjectRef<Any?>).element = value
                    throw AbortFlowException(this)
                }
            }
            // The emitted value is read as a subscriber count.
            5 -> emitStartOnFirstSubscriber((value as Number).toInt())
            else -> {
                // Groups a photo list into hour buckets keyed by each bucket's start time, newest
                // first.
                val viewModel = source as TransferViewModel
                val photos = value as List<*>
                // Group photos by the hour they belong to.
                val grouped = photos.groupBy { item ->
                    val photo = item as GridPhotoItem
                    // A capture date of zero or less falls back to the download time.
                    val timestamp = if (viewModel.sortByCaptureTime.value as Boolean) {
                        if (photo.captureDate > 0L) photo.captureDate else photo.downloadTime
                    } else {
                        photo.downloadTime
                    }
                    // Truncates to the start of the hour in the default time zone, so 10:47:12.345
                    // becomes 10:00:00.000 on the same day.
                    try {
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = timestamp
                        calendar.set(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        calendar.timeInMillis
                    } catch (e: Exception) {
                        // On failure the photo is keyed by the current time, which is not
                        // truncated to the hour.
                        System.currentTimeMillis()
                    }
                }
                // Descending keys put the latest hour first.
                val sorted = grouped.toSortedMap(compareByDescending { it })
                FileLogger.i("TransferViewModel", "📦 照片分组结果: 共" + sorted.size + "个时间段")
                // Only the first three buckets are logged, but all of them are emitted.
                for ((hour, group) in sorted.entries.take(3)) {
                    val format: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    val label = format.format(Date(hour))
                    FileLogger.i("TransferViewModel", "  时间段: " + label + ", 照片数: " + group.size)
                }
                (target as FlowCollector<Any?>).emit(sorted)
            }
        }
    }
}
