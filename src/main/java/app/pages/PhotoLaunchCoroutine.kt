/*
 * Runs one task on the owner, chosen by kind. Kind 0 collects the settings flow and passes every
 * emission to handleEvent through a StateCollector, suspending while it collects. Kinds 1 and 4
 * initialise the camera in automatic or manual mode, kind 2 loads items, kind 3 resets the
 * session, and any other kind takes a photo.
 */
package app.pages

import app.booth.PrintIdle
import app.booth.PrintStage
import kotlinx.coroutines.flow.update

class PhotoLaunchCoroutine(
    private val owner: PrivaRioViewModel2,
    private val kind: Int = 0,
) {
    suspend operator fun invoke() {
        when (kind) {
            0 -> owner.dependencies.settings.flow.collect(
                StateCollector(owner, kind = 0)
            )

            1 -> owner.initCamera(manual = false)
            2 -> owner.loadItems()

            3 -> {
                // After withLock, the reset clears the selection and capture result, returns the
                // panel to READY with no error or filename, sets the state to PrintIdle, and then
                // replays the current settings through handleEvent.
                owner.withLock()
                owner.clearSelection()
                owner.captureResult.value = null
                owner.uiState.update { state ->
                    state.copy(
                        stage = PrintStage.READY,
                        errorMessage = null,
                        activeFilename = null,
                    )
                }
                owner.state.value = PrintIdle
                owner.handleEvent(owner.dependencies.settings.flow.value)
            }

            4 -> owner.initCamera(true)
            else -> owner.takePhoto()
        }
    }
}
