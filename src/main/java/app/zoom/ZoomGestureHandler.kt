package app.zoom

import androidx.compose.animation.core.AnimationVector2D

/** The zoomable whose long press moves the content to the pressed point (SuspendLambdaTask kind 10). */
interface ZoomGestureHandler {
    val state: ZoomState

    interface ZoomState {
        val transform: Transform
    }

    interface Transform {
        /** The position clamped into the range the content may move in. */
        fun constrain(position: AnimationVector2D): AnimationVector2D

        suspend fun animateTo(position: AnimationVector2D, animated: Boolean)
    }
}
