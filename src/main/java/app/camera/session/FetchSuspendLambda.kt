package app.camera.session

import app.camera.sony.UsbMode
import kotlinx.coroutines.CoroutineScope

/** Suspend lambda that hands [source] to the owner's sub-mode controller. */
internal class FetchSuspendLambda(private val variant: Int, private val owner: SonyCameraManager, private val source: UsbMode) {
    /**
     * The scope argument is unused, and variant does not change what runs.
     */
    suspend operator fun invoke(scope: CoroutineScope) = owner.subModeController.beginTransition(source)
}
