/*
 * Click handler that starts a reprint request in scope and wires the request's progress and
 * message callbacks into two Compose states.
 */
package app.ui.transfer

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.paimalink.api.ReprintApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReprintSubmitAction(
    private val sourceUrl: String,
    private val context: Context,
    private val scope: CoroutineScope,
    private val apiService: ReprintApiService,
    private val submittingState: MutableState<Boolean>,
    private val messageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The message is read when the coroutine starts, with null passed as an empty string;
            // invoke returns before the request finishes.
            ReprintCoroutine({ submittingState.value = it }, context, sourceUrl, { messageState.value = it }, messageState.value.orEmpty(), apiService).reprintRequest()
        }
    }
}
