package app.ui.transfer

/** What the number keypad offers: copy counts, transfer only (album not verified), or a wait for the check. */
enum class KeyboardPanelMode { COPIES, TRANSFER_ONLY, LOADING }
