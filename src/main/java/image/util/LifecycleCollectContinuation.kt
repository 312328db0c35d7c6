/*
 * Holds the suspended state of AppTopBar.awaitLifecycle. On resume it stores the result, sets the
 * sign bit of state and calls awaitLifecycle again with itself.
 */
package image.util

import androidx.lifecycle.q
import app.ui.bar.AppTopBar
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.e0_2

class LifecycleCollectContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var lifecycle: q? = null
    var lifecycleRef: e0_2? = null
    var result: Any? = null
    var state: Int = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.state = this.state or Int.MIN_VALUE
        return AppTopBar.awaitLifecycle(null, this)
    }
}
