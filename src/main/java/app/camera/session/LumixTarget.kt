package app.camera.session

/**
 * Where a Lumix camera saves a new shot: its card, its RAM (read over USB) or both. [code] is the
 * UINT16 value of the save-target property (card 0, RAM 1).
 */
enum class LumixTarget(val code: Int) { CARD(0), RAM(1), BOTH(2) }
