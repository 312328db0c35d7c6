/*
 * Acts as the continuation for CanonCameraManager.onEventBatch, holding its saved state, result
 * and label. Each resume stores the result, sets the top bit of label and restarts onEventBatch
 * with itself. It relies on suppressed access to internal coroutine classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.camera.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation that re-enters [CanonCameraManager.onEventBatch] when it is resumed.
 */
internal class ResumeContinuation(
    private val owner: CanonCameraManager,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var stateRef: Any? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        label = label or Int.MIN_VALUE
        return owner::onEventBatch.startCoroutineUninterceptedOrReturn(this)
    }
}
