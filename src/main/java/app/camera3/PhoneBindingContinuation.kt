@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.camera3

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Keeps the claim's saved locals and resume label between suspensions of runClaim. Each resume
 * runs runClaim again with this object.
 */
internal class PhoneBindingContinuation(
    private val outer: PhoneClaimLambda,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var target: PhoneClaimLambda? = null
    var firstRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>? = null
    var secondRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>? = null
    var lock: kotlinx.coroutines.sync.Mutex? = null
    var waitMillis: Long = 0

    var result: Result<Any?>? = null
    var label: Int = 0

    // Sets the sign bit of the label so the suspend function resumes from its saved state.
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return outer::runClaim.startCoroutineUninterceptedOrReturn(0L, this)
    }
}
