package app.ui.transfer

import androidx.compose.runtime.MutableState
import app.camera3.PhoneGalleryManager

class ValueWatchCoroutine(
    private val kind: Int,
    private val host: PhoneGalleryManager,
    private val valueState: MutableState<String?>
) {

    /**
     * Suspends, so it must run in a coroutine. Kind 0 always reloads albums; any other kind
     * branches on whether valueState holds a value.
     */
    suspend operator fun invoke() {
        when (kind) {
            0 -> {
                loadGalleries(host, valueState)
            }
            else -> {
                // With a value already set the albums are reloaded, otherwise the gallery state is fetched
                if (valueState.value != null) {
                    loadGalleries(host, valueState)
                } else {
                    host.getGalleryState()
                }
            }
        }
    }
}
