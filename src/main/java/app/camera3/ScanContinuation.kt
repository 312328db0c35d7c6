@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.camera3

import app.camera.cache.GridPhotoItem
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

/** LoadBlock.refreshBatch 的状态机 Continuation，挂起时保存跨挂起点存活的局部变量。 */
internal class ScanContinuation(
    private val `this$0`: LoadBlock,
    `$completion`: Continuation<Any?>?,
) : ContinuationImpl(`$completion`) {
    var `L$0`: Any? = null
    var `L$1`: Any? = null
    var `L$2`: Any? = null
    var `L$3`: Any? = null
    var `L$4`: Any? = null
    var `L$5`: java.util.Map<*, *>? = null
    var `L$6`: Ref.ObjectRef<*>? = null
    var `L$7`: java.util.Iterator<*>? = null
    var `L$8`: GridPhotoItem? = null
    var `L$9`: String? = null
    var `I$0`: Int = 0
    var `I$1`: Int = 0
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        this.result = `$result`
        // Sets the high bit of label before re-entering. The lower bits still hold the step
        // number.
        this.label = this.label or Int.MIN_VALUE
        return `this$0`.refreshBatch(null, null, this)
    }
}
