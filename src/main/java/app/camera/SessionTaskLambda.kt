package app.camera

import app.camera.session.LumixCameraSession

/** Kind 16: runs the suspend [action] on [session] (action is a suspend function seen as (session, continuation)). */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
fun SessionTaskLambda(session: LumixCameraSession, action: (Any?, Any?) -> Any?, continuation: Any?, kind: Int): suspend () -> Unit = {
    (action as suspend (LumixCameraSession) -> Any?)(session)
}
