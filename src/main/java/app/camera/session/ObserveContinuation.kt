package app.camera.session

import androidx.lifecycle.o0_2
import app.camera.cache.GridPhotoItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Handles a grid item (kind 0) or a capture (other kinds) for the state holder. */
class ObserveContinuation(private val kind: Int, private val owner: StateHolder) {

    suspend operator fun invoke(arg: Any?) {
        when (kind) {
            0 -> {
                // Kind 0 needs a GridPhotoItem argument, or the cast throws.
                val item = arg as GridPhotoItem
                withContext(owner.dispatcher, o0_2(owner, item, null, 21))
            }
            else -> {
                val capture = arg as LumixCapture
                // Wait for the first state value and hand the capture to its action
                val action = (i6.s_2(owner.state, 1).first() as ClickAction).action
                // The action gets a kind-0 continuation, so its result goes down the grid-item
                // branch.
                action.invoke(capture, ObserveContinuation(0, owner))
            }
        }
    }
}
