package app.diagnostics

/** Photo events the camera service counts: emitted to the event flow, and emitted with no subscriber. */
enum class PhotoEventCounter {
    EMITTED,
    ORPHAN,
}
