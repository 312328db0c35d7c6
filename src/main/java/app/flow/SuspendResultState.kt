@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import app.transfer.MultiCollector
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

/**
 * Holds the state of FlowOperations.collectSources across suspensions. On resume, invokeSuspend
 * stores the result, sets the sign bit of label, and calls collectSources again with null
 * arguments and this state.
 */
internal class SuspendResultState(completion: Continuation<Any?>?) : ContinuationImpl(
    completion
) {
    var sharedRef: Ref.ObjectRef<Any?>? = null
    var flowSource: MultiCollector? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return FlowOperations.collectSources(null, null, this)
    }
}
