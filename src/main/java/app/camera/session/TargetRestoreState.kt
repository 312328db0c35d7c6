/*
 * Groups the original, applied and optional previous LumixTarget values together.
 */
package app.camera.session

data class LumixTargetRestore(
    val original: LumixTarget,
    val applied: LumixTarget,
    val previous: LumixTarget?,
)
