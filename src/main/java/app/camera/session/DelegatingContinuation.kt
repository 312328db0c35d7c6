package app.camera.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * [CanonCameraManager.runSuspending] 的续体：保存恢复结果并标记状态位后重新进入该方法。
 */
internal class DelegatingContinuation(
    private val mgr: CanonCameraManager,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    var arg: kotlin.jvm.internal.a0_2? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit while keeping the step number in the lower bits, then re-enters
        // runSuspending.
        this.label = this.label or Int.MIN_VALUE
        return mgr.runSuspending(this)
    }
}
