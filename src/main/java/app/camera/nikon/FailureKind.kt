package app.camera.nikon

/**
 * Why a Nikon storage probe failed.
 */
enum class FailureKind {
    MISSING_DATA,
    MALFORMED_DATA,
    PROTOCOL,
    TRANSPORT,
}
