package app.camera.session

/** Where a Lumix camera saves a new shot: its card, its RAM (read over USB) or both. */
enum class LumixTarget { CARD, RAM, BOTH }
