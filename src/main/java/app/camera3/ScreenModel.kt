package app.camera3

/** A screen's model: [pendingAction] is the action the screen put off until it is ready (null when none). */
class ScreenModel {
    @Volatile
    var pendingAction: (suspend () -> Unit)? = null
}
