package app.transfer2

import app.camera.session.LumixCameraSession
import kotlinx.coroutines.CompletableDeferred

/** A stream run on a Lumix session by launchTask; it completes [ready] once it has started. */
fun interface StreamTarget {
    suspend fun run(session: LumixCameraSession, ready: CompletableDeferred<Unit>)
}
