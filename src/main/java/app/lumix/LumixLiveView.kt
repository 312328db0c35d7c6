package app.lumix

import kotlinx.coroutines.flow.Flow

/** A Lumix live view whose frames the booth preview collects (SuspendLambdaTask's last kind). */
interface LumixLiveView {
    val frames: Flow<Any?>
}
