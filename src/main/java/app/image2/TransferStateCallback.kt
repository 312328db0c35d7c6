/*
 * Acts as one function object whose behaviour depends on kind. With kind 0 it casts the argument
 * to an AsyncImagePainter state and forwards Loading, Success or Error to the first, second or
 * third callback, ignoring Empty. Otherwise it treats the argument as a set of selected ids: it
 * passes them to the first callback, then false to the second, logs the count, and finally passes
 * true to the third.
 */
package app.image2

import com.example.paimalink.util.FileLogger
import coil.compose.AsyncImagePainter

// --- 辅助类 ---
// kind 0 routes a load state to its callback; any other kind handles a storage selection
class TransferStateCallback(
    val firstCallback: ((Any?) -> Any?)?,
    val secondCallback: ((Any?) -> Any?)?,
    val thirdCallback: ((Any?) -> Any?)?,
    val kind: Int
) : (Any?) -> Any? {
    public override fun invoke(stateUnknown: Any?): Any? {
        when (kind) {
            0 -> {
                // Any argument that is not a painter state throws ClassCastException here, and a
                // null callback in this branch is skipped without error.
                val currentState = stateUnknown as AsyncImagePainter.State

                when (currentState) {
                    is AsyncImagePainter.State.Loading -> {
                        firstCallback?.invoke(currentState)
                    }
                    is AsyncImagePainter.State.Success -> {
                        secondCallback?.invoke(currentState)
                    }
                    is AsyncImagePainter.State.Error -> {
                        thirdCallback?.invoke(currentState)
                    }
                    is AsyncImagePainter.State.Empty -> {
                        // do nothing
                    }
                }
            }
            else -> {
                val selectedIds = stateUnknown as Set<*>

                // In this branch all three callbacks must be non-null, or the !! throws and the
                // later steps do not run.
                firstCallback!!.invoke(selectedIds)
                secondCallback!!.invoke(false)

                FileLogger.i("TransferActivity", "用户选择了 ${selectedIds.size} 个存储设备")

                thirdCallback!!.invoke(true)
            }
        }
        // Always returns Unit, so the callbacks' results are discarded.
        return Unit
    }

}
