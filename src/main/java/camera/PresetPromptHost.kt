package camera

/** Receives the progress text shown while the camera's photo list is read. */
fun interface PresetPromptHost {
    fun report(message: String)
}
