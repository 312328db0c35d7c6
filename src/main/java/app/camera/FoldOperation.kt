/*
 * Bundles many two-argument callbacks behind one Function2 selected by kind, most of them fold
 * steps over CoroutineContext elements, such as counting, joining, merging and applying thread
 * context elements. Each branch casts its arguments to the types it expects, so a kind given
 * mismatched arguments throws ClassCastException. The file-level suppression lets it use kotlinx
 * internals such as ThreadState and CombinedContext.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package app.camera

import androidx.compose.ui.geometry.Offset
import ui.zoom.GestureTarget
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.internal.ThreadState
import photo.PhotoTask
import shot.ShotTimeoutEntry
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * 合并的二元回调，按 [kind] 选择具体行为。
 */
internal class FoldOperation(private val kind: Int) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                p1 as CameraReadSession
                val remaining = p2 as Int
                // Counts down a remaining budget: 3 returns 2, while 1 or less returns null,
                // meaning nothing is left.
                val next = remaining - 1
                return if (next <= 0) null else next
            }
            1 -> {
                val acc = p1 as Boolean
                p2 as CoroutineContext.Element
                return acc
            }
            2,
            3 -> {
                val left = p1 as CoroutineContext
                // Adding each element to the accumulated context rebuilds a context when folding
                // from empty.
                return left.plus(p2 as CoroutineContext.Element)
            }
            4 -> {
                return p1 == p2
            }
            5 -> {
                val count = p1 as Int
                p2 as CoroutineContext.Element
                // Counts elements, so a fold from 0 over a three-element context gives 3.
                return count + 1
            }
            6 -> {
                var acc = p1
                val element = p2 as CoroutineContext.Element
                if (element is ThreadContextElement<*>) {
                    // 非 Int 累加值按 1 计
                    val count = (acc as? Int) ?: 1
                    // Starting from 0, the first thread context element becomes the result itself,
                    // and later ones turn it into a count. For [A, B, C] where A and C qualify,
                    // the result goes A, then 2. The result is therefore 0, one element, or a
                    // count of at least 2.
                    acc = if (count == 0) element else count + 1
                }
                return acc
            }
            7 -> {
                var found = p1 as ThreadContextElement<*>?
                val element = p2 as CoroutineContext.Element
                // Keeps the first thread context element met in fold order and ignores later ones.
                if (found == null) {
                    found = element as? ThreadContextElement<*>
                }
                return found
            }
            8 -> {
                val state = p1 as ThreadState
                val element = p2 as CoroutineContext.Element
                if (element is ThreadContextElement<*>) {
                    @Suppress("UNCHECKED_CAST")
                    val contextElement = element as ThreadContextElement<Any?>
                    // Each thread context element is switched to state.context, and its previous
                    // value is saved at slot i with the element at the same slot, so both arrays
                    // stay paired index by index; i must stay within both arrays.
                    val oldValue = contextElement.updateThreadContext(state.context)
                    val values = state.values
                    val index = state.i
                    values[index] = oldValue
                    val elements = state.elements
                    state.i = index + 1
                    elements[index] = contextElement
                }
                return state
            }
            9 -> {
                p1 as PhotoTask
                p2 as Exception
                return Unit
            }
            10 -> {
                val acc = p1 as String
                val element = p2 as CoroutineContext.Element
                // Joins element descriptions: an empty accumulator gives "A", then "A, B".
                return if (acc.isEmpty()) {
                    element.toString()
                } else {
                    "$acc, $element"
                }
            }
            11 -> {
                val left = p1 as CoroutineContext
                val element = p2 as CoroutineContext.Element
                val key = element.key

                var result: CoroutineContext = element

                // Removing the element's key first lets the new element replace any existing one
                // with the same key.
                val leftWithoutElement = left.minusKey(key)

                // If nothing else remains, the element alone is the result.
                if (leftWithoutElement != EmptyCoroutineContext) {

                    // The continuation interceptor is moved to the last position. Left [Job,
                    // Dispatcher] plus Name gives ((Job, Name), Dispatcher), and left [Dispatcher]
                    // plus Name gives (Name, Dispatcher).
                    val interceptor =
                        leftWithoutElement[ContinuationInterceptor]

                    if (interceptor == null) {
                        result = CombinedContext(leftWithoutElement, element)

                    } else {

                        val noInterceptor =
                            leftWithoutElement.minusKey(ContinuationInterceptor)

                        result =
                            if (noInterceptor == EmptyCoroutineContext) {
                                CombinedContext(element, interceptor)
                            } else {
                                CombinedContext(
                                    CombinedContext(noInterceptor, element),
                                    interceptor
                                )
                            }
                    }
                }

                return result
            }
            12 -> {
                p1 as String
                p2 as Int
                return Unit
            }
            13 -> {
                if (p1 == null) {
                    p2 as ByteArray?
                    throw NullPointerException("authorization")
                }
                throw ClassCastException()
            }
            14 -> {
                p1 as GestureTarget
                p2 as Offset
                return Unit
            }
            else -> {
                // Negating the priority difference sorts higher priority first: 5 against 2 gives
                // -3.
                val first = p1 as ShotTimeoutEntry
                val second = p2 as ShotTimeoutEntry
                // 按 priority 降序
                return (first.priority - second.priority) * -1
            }
        }
    }
}
