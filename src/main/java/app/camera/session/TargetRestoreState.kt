package app.camera.session

/**
 * Both original and applied are always present; previous may be null.
 */
data class LumixTargetRestore(
    val original: ObjectInfo,
    val applied: ObjectInfo,
    val previous: ObjectInfo?,
)
