package app.ui

import androidx.compose.runtime.MutableState
import app.camera3.CameraEventUseCase

/** Shows the camera events still waiting, paired with the gallery they were validated against. */
fun loadPending(useCase: CameraEventUseCase, hasValidatedGallery: MutableState<Any?>, pendingUi: MutableState<Pair<*, *>?>) {
    val pending = synchronized(useCase.pendingEvents) { useCase.pendingEvents.toList() }
    if (pending.isNotEmpty()) {
        pendingUi.value = pending to hasValidatedGallery.value
    }
}
