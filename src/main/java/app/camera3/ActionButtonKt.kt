package app.camera3

/** What the Sony buffer loop does with a photo after the RAW check. */
enum class ActionButtonKt {
    PROCESS_AS_JPEG,
    CONTINUE_LOOP,
    EXIT_LOOP,
}
