package app.color

import androidx.compose.ui.graphics.Color

/** One color per student number, so badges of the same student look alike; numbers cycle. */
object ColorPalette {
    private val colors = listOf(
        Color(0xFF1E88E5), Color(0xFF43A047), Color(0xFF8E24AA), Color(0xFFF4511E),
        Color(0xFF00ACC1), Color(0xFFC0CA33), Color(0xFFD81B60), Color(0xFF6D4C41),
    )

    fun colorFor(studentNumber: Int): Color = colors[Math.floorMod(studentNumber - 1, colors.size)]
}
