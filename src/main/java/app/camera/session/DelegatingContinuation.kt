@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.camera.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

/**
 * [CanonCameraManager.onRecoveryNeeded] 的续体：保存恢复结果并标记状态位后重新进入该方法。
 */
internal class DelegatingContinuation(
    private val mgr: CanonCameraManager,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    var arg: Ref.ObjectRef<*>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit while keeping the step number in the lower bits, then re-enters
        // onRecoveryNeeded.
        this.label = this.label or Int.MIN_VALUE
        return mgr::onRecoveryNeeded.startCoroutineUninterceptedOrReturn(this)
    }
}
