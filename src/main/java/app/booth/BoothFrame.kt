/*
 * Places one numbered frame in a template, with its fit mode.
 */
package app.booth

data class BoothFrame(
    val index: Int,
    val rect: FrameRect,
    val fitMode: FitMode
)
