/*
 * Bundles eight unrelated two-argument callbacks behind one function object, and invoke picks the
 * body from caseIndex. The bodies cover finding a delimiter (returning its index and length),
 * checking a flow's emission context, routing camera event codes, publishing import scan progress,
 * ordering cached photo names, and updating size and drag-offset state. Each call casts captured,
 * first and second to the types its case expects. Calls share no state apart from whatever object
 * captured points to.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(InternalCoroutinesApi::class)

package app.dispatch

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

import com.example.paimalink.util.FileLogger

import app.camera.session.PtpCamera

import app.channel.EventType

import app.transfer3.PhotoCacheManager
import app.ui.transfer.buttonSize

import app.mtp.importer.PhotoImportController

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine

import kotlin.coroutines.CoroutineContext

/**
 * Several two-argument lambdas sharing one class; [caseIndex] selects the body
 * and [captured] holds the value that body closes over.
 */
class SwitchLambda(
    val captured: Any?,
    val caseIndex: Int
) : (Any?, Any?) -> Any? {
    /**
     * A mismatch between caseIndex and the runtime types of captured or the arguments fails at the
     * cast with ClassCastException. Every caseIndex outside 0 to 6, including negative values,
     * falls through to the else branch.
     */
    override operator fun invoke(first: Any?, second: Any?): Any? = when (caseIndex) {
        0 -> {
            // Finds the first of several string delimiters at or after the start index
            val delimiters = captured as List<String>
            val text = first as CharSequence
            val startIndex = second as Int
            var found: Pair<Int, String>? = null
            // A single delimiter takes the plain indexOf path. The result matches what the scan
            // below would return for a one-element list.
            if (delimiters.size == 1) {
                val delimiter = delimiters.single()
                val index = text.indexOf(delimiter, startIndex, false)
                if (index >= 0) {
                    found = Pair(index, delimiter)
                }
            } else {
                // The range runs through text.length inclusive, and a negative start is clamped to
                // 0. At each index the list is tried in order, so the earliest position wins, and
                // list order breaks ties there. For example, with ["ab", "a"] and text "xab",
                // nothing matches at 0, and at 1 "ab" is found first, giving (1, 2).
                val indices = startIndex.coerceAtLeast(0)..text.length
                if (text is String) {
                    // String receivers use String.regionMatches
                    for (index in indices) {
                        val delimiter = delimiters.firstOrNull { it.regionMatches(0, text, index, it.length, false) }
                        if (delimiter != null) {
                            found = Pair(index, delimiter)
                            break
                        }
                    }
                } else {
                    for (index in indices) {
                        val delimiter = delimiters.firstOrNull { it.regionMatches(0, text, index, it.length, false) }
                        if (delimiter != null) {
                            found = Pair(index, delimiter)
                            break
                        }
                    }
                }
            }
            // The caller receives the match position paired with the delimiter's length, or null
            // when no delimiter occurs.
            found?.let { Pair(it.first, it.second.length) }
        }
        1 -> {
            // Finds the next single-character delimiter
            val chars = captured as CharArray
            val text = first as CharSequence
            val startIndex = second as Int
            val index = text.indexOfAny(chars, startIndex, false)
            // The length is always 1 because every delimiter in this case is a single character.
            if (index >= 0) Pair(index, 1) else null
        }
        2 -> {
            // Counts context elements while checking that emissions come from the collecting coroutine
            val collector = captured as SafeCollector<*>
            var count = first as Int
            val element = second as CoroutineContext.Element
            val key = element.key
            // This runs as one step of a fold over the emitting context. The running count goes in
            // first and each context element goes in second.
            val collectElement = collector.collectContext[key]
            if (key === Job.Key) {
                val collectJob = collectElement as Job?
                var emissionParent: Job? = element as Job?
                while (emissionParent != null) {
                    // The walk climbs only through ScopeCoroutine parents. Any other job stops it,
                    // and that job must then be the collector's own job.
                    if (emissionParent === collectJob || emissionParent !is ScopeCoroutine<*>) {
                        break
                    }
                    emissionParent = emissionParent.parentHandle?.parent
                }
                if (emissionParent !== collectJob) {
                    throw IllegalStateException(
                        "Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " +
                            emissionParent + ", expected child of " + collectJob +
                            ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
                    )
                }
                if (collectJob != null) {
                    // A Job element adds to the count only when the collecting context also has a
                    // Job.
                    count++
                }
            } else if (element !== collectElement) {
                // Int.MIN_VALUE marks a mismatched element. Later increments in the same fold
                // still leave the count negative.
                count = Int.MIN_VALUE
            } else {
                count++
            }
            count
        }
        3 -> {
            val camera = captured as PtpCamera
            val code = first as Int
            val handle = second as Long
            val profile = camera.config
            val name = profile.brandName
            // Added-object codes are checked first, so a code listed in both sets emits only
            // OBJECT_ADDED.
            if (profile.objectAddedEventCodes.contains(code)) {
                FileLogger.i(camera.tag, name + "\u68c0\u6d4b\u5230\u65b0\u7167\u7247: handle=" + handle)
                camera.events().emit(EventType.OBJECT_ADDED, handle)
            } else if (profile.captureCompleteEventCodes.contains(code)) {
                FileLogger.i(camera.tag, name + "\u62cd\u6444\u5b8c\u6210")
                camera.events().emit(EventType.CAPTURE_COMPLETE, null)
            }
            Unit
        }
        4 -> {
            val controller = captured as PhotoImportController
            val folder = first as String
            val count = second as Int
            // The pair is written to state before logging, so observers see the folder and count
            // even if the log call fails.
            controller.scanProgress.value = Pair(folder, count)
            FileLogger.d("MTPImportUseCase", "[\u5feb\u901f\u626b\u63cf] " + folder + ": " + count + " \u5f20\u7167\u7247")
            Unit
        }
        5 -> {
            // Newest timestamp first, entries without a timestamp last, ties by name descending
            val manager = captured as PhotoCacheManager
            val left = first as String?
            val right = second as String?
            val leftTime = manager.timestampOf(left!!)
            val rightTime = manager.timestampOf(right!!)
            var result = 1
            if (leftTime == rightTime) {
                result = right.compareTo(left)
            } else if (leftTime != 0L) {
                // When both timestamps are nonzero, a left of 200 and a right of 100 give
                // 100.compareTo(200) = -1, so left sorts first. If only left is 0, result keeps
                // its initial 1 and left sorts last.
                result = if (rightTime == 0L) -1 else rightTime.compareTo(leftTime)
            }
            result
        }
        6 -> {
            val state = captured as MutableState<Pair<Int, Int>>
            val width = first as Int
            val height = second as Int
            val size = Pair(width, height)
            @Suppress("UNUSED_VARIABLE")
            val unusedButtonSize = buttonSize
            // The state is replaced as a whole pair, so readers never see a new width alongside an
            // old height.
            state.value = size
            Unit
        }
        else -> {
            val state = captured as MutableFloatState
            val change = first as PointerInputChange
            val delta = second as Float
            // Deltas accumulate, so offsets from successive pointer changes add up. For example,
            // 10f followed by -3f leaves 7f.
            state.floatValue = state.floatValue + delta
            Unit
        }
    }
}
