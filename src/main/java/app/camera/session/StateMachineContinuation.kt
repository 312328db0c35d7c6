/*
 * Keeps the suspended state of probeBuffer between resumptions: each resume stores the incoming
 * result, marks label, then re-enters probeBuffer with this same object, so saved, ref and label
 * carry over.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.camera.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

/** Continuation of [SonyCameraManager.probeBuffer]; keeps its state between resumptions. */
internal class StateMachineContinuation(private val owner: SonyCameraManager, completion: Continuation<Any?>?) : ContinuationImpl(completion) {

    var saved: Any? = null
    var ref: Ref.ObjectRef<*>? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit is added on top of the current state number, leaving its lower bits intact.
        label = label or Int.MIN_VALUE
        return owner::probeBuffer.startCoroutineUninterceptedOrReturn(this)
    }
}
