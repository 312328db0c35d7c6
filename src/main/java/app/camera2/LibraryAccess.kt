package app.camera2

/**
 * Whether the camera's photo library can be read in the confirmed protocol mode.
 */
enum class LibraryAccess {
    AVAILABLE,
    REQUIRES_MODE_TRANSITION,
    UNAVAILABLE,
}
