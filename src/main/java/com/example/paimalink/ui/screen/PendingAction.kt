package com.example.paimalink.ui.screen

import app.camera3.ScreenModel

/** Runs the model's put-off action once (it is cleared first), then [onDone]; nothing when none is pending. */
suspend fun runPendingAction(model: ScreenModel, onDone: () -> Unit) {
    val action = model.pendingAction ?: return
    model.pendingAction = null
    action()
    onDone()
}
