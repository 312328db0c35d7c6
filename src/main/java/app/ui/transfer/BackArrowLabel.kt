/*
 * Draws a bold white left-arrow glyph, and is called like a function through the object's invoke
 * operator.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Back-arrow rendering: centered "←" bold.
 */
object BackArrowLabel {
    @Composable
    operator fun invoke(content: ColumnScope) {
        // The Box fills all the space its parent allows, so Center alignment puts the arrow in the
        // middle of that area rather than at its top-left.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "←",
                fontSize = 16.sp,
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
