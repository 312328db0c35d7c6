package app.booth

/** A template frame as fractions (0..1) of the background's width and height. */
data class FrameRect(val left: Float, val top: Float, val width: Float, val height: Float)

/** How a photo fills its frame; the compositor centre-crops it (COVER). */
enum class FitMode { COVER }

/** Pixel rectangle, right and bottom exclusive. */
data class PixelRect(val left: Int, val top: Int, val right: Int, val bottom: Int)

data class PixelSize(val width: Int, val height: Int)
