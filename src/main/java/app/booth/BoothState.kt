package app.booth

import android.graphics.Bitmap

/** A screen of the photo booth; PrivaRioRoot picks the screen by this state. */
sealed interface BoothState

/** Templates are loading. */
data object LoadingState : BoothState

/** The template picker. */
data class TemplateUiState(
    val templates: List<BoothTemplate>,
    val isOffline: Boolean,
    val offlineMessage: String?,
) : BoothState

/** Shooting: one photo per template frame, currentIndex is the frame being shot. */
data class CaptureState(
    val template: BoothTemplate,
    val currentIndex: Int,
    val captured: Set<Int>,
    val source: CameraSource,
    val selectedSlot: Int?,
    val countdown: Int?,
    val capturing: Boolean,
    val processing: Boolean,
    val error: String?,
    val isCameraReady: Boolean = false,
) : BoothState {
    val slotCount: Int get() = template.frames.size
}

/** Every frame is shot and the source is closed: the result screen. */
data class SourceReadyState(val template: BoothTemplate, val source: CameraSource) : BoothState

/** The booth cannot go on (no capture source). */
data class ErrorSourceState(val message: String) : BoothState
